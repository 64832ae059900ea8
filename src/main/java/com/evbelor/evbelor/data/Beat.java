/*
 * Serializable record for one beat, built in one of two ways: from a remote JSON object, or from
 * local values for a track imported from the device. The JSON form starts with no local file and
 * album ID -1. The imported form uses its file path as both the local path and the preview URL,
 * and it gets fixed defaults for the remote-only fields. Only the local file path and the album ID
 * can change after construction.
 */
package com.evbelor.evbelor.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Beat implements Serializable {

	private static final long serialVersionUID = -5507288014051056520L;
	
	//
	// Remote properties.
	//
	
	private String mBeatKey;
	private String mTitle;
	private String mArtist;
	private String mDescription;
	private String mGenre;
	private int mLength;
	private int mKeyNote;
	private int mKeyMode;
	private int mSampleRate;
	private boolean mIsPaid;
	private double mPrice;
	private String mCompressionType;
	private String mPreviewURL;
	private boolean mPontiflexRequired;
	private int mVersion;
	
	//
	//	Local properties.
	//
	
	private String mLocalFilepath;
	private boolean mIsImported;
	private int mAlbumID;
	
	//
	// Initialization.
	//
	
	public Beat(JSONObject dictionary) throws JSONException {
		// Every key is read with a strict getter, so a missing or wrongly typed field throws
		// JSONException and no Beat is made. Keys are case sensitive; for example, the preview key
		// is PreviewUrl, with a lower-case rl.
		mBeatKey 	= dictionary.getString("BeatKey");
		mTitle 		= dictionary.getString("Title");
		mArtist 	= dictionary.getString("Artist");
		mDescription = dictionary.getString("Description");
		mGenre 		= dictionary.getString("Genre");
		mIsPaid 	= dictionary.getBoolean("IsPaid");
		mPrice 		= dictionary.getDouble("Price");
		mLength 	= dictionary.getInt("Length");
		mKeyNote 	= dictionary.getInt("KeyNote");
		mKeyMode 	= dictionary.getInt("KeyMode");
		mSampleRate = dictionary.getInt("SampleRate");
		mCompressionType = dictionary.getString("CompressionType");
		mPreviewURL = dictionary.getString("PreviewUrl");
		mPontiflexRequired = dictionary.getBoolean("PontiflexRequired");
		mVersion = dictionary.getInt("Version");
		mIsImported = false;
		// The local file path stays null until setLocalFilepath is called.
		mAlbumID = -1;
	}
	
	/**
	 * Imported beats are free and uncompressed, have version 1 and have PontiflexRequired set to
	 * false.
	 */
	public Beat(String beatKey, String title, String artist, String description, String genre, int length, int keyNote, int keyMode, int sampleRate, String filepath, int albumID) {
		mBeatKey = beatKey;
		mTitle = title;
		mArtist = artist;
		mDescription = description;
		mGenre = genre;
		mLength = length;
		mKeyNote = keyNote;
		mKeyMode = keyMode;
		mSampleRate = sampleRate;
		mIsPaid = false;
		mPrice = 0.0f;
		mCompressionType = "none";
		// getPreviewURL and getLocalFilepath return the same path until setLocalFilepath changes
		// the local one.
		mPreviewURL = filepath;
		mPontiflexRequired = false;
		mVersion = 1;
		mLocalFilepath  = filepath;
		mIsImported = true;
		mAlbumID = albumID;
	}
	
	//
	// Getters.
	//
	
	public String getBeatKey() {
		return mBeatKey;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getArtist() {
		return mArtist;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getGenre() {
		return mGenre;
	}
	
	public boolean isPaid() {
		return mIsPaid;
	}
	
	public double getPrice() {
		return mPrice;
	}
	
	public int getLength() {
		return mLength;
	}
	
	public int getKeyNote() {
		return mKeyNote;
	}
	
	public int getKeyMode() {
		return mKeyMode;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	public String getCompressionType() {
		return mCompressionType;
	}
	
	public String getPreviewURL() {
		return mPreviewURL;
	}
	
	public String getLocalFilepath() {
		return mLocalFilepath;
	}
	
	public boolean isPontiflexRequired() {
		return mPontiflexRequired;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public boolean isImported() {
		return mIsImported;
	}
	
	public int getAlbumID() {
		return mAlbumID;
	}
	
	//
	// Setters.
	//
	
	public void setLocalFilepath(String localFilepath) {
		mLocalFilepath = localFilepath;
	}
	
	public void setAlbumID(int albumID) {
		mAlbumID = albumID;
	}
}
