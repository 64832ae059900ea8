/*
 * Value holder for one audio track offered for import, with its media-store IDs, metadata and data
 * path. AlbumArtCache reads its album ID to cache artwork. Only the already-added flag can change,
 * and it starts as false.
 */
package com.evbelor.evbelor.data;

import android.net.Uri;
import android.provider.MediaStore;

public class ImportableSong {

	private String mArtist;
	private String mTitle;
	private String mDataPath;
	private String mMimeType;
	private int mArtistID;
	private int mAlbumID;
	private boolean mIsExternal;
	private boolean mIsAlreadyAdded;
	
	public ImportableSong(int artistID, int albumID, String artist, String title, String mimeType, String dataPath, Uri dataSource) {
		mArtistID = artistID;
		mAlbumID = albumID;
		mArtist = artist;
		mTitle = title;
		mMimeType = mimeType;
		mDataPath = dataPath;
		// This is a reference comparison, so it is true only when the caller passes the MediaStore
		// external constant itself and not an equal Uri.
		mIsExternal = (dataSource == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}
	
	public int getArtistID() {
		return mArtistID;
	}
	
	public int getAlbumID() {
		return mAlbumID;
	}
	
	public String getArtist() {
		return mArtist;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public String getDataPath() {
		return mDataPath;
	}
	
	public boolean isStoredOnExternal() {
		return mIsExternal;
	}
	
	public boolean isAlreadyAdded() {
		return mIsAlreadyAdded;
	}
	
	public void setAlreadyAdded(boolean isAlreadyAdded) {
		mIsAlreadyAdded = isAlreadyAdded;
	}
}
