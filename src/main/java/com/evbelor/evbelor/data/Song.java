/*
 * Wraps a song's file with a name and a length, both computed once in the constructor from that
 * file through FileUtility and AudioUtility, plus an optional PersistedSong record. setFile and
 * setSongName replace those fields but leave the length as it was computed from the first file.
 */
package com.evbelor.evbelor.data;

import com.evbelor.evbelor.utility.AudioUtility;
import com.evbelor.evbelor.utility.FileUtility;

import java.io.File;

public class Song {

	private File mSongFile;
	
	private String mName;
	
	private int mLength;
	
	private PersistedSong mPersistedSong;
	
	public Song(File songData) {
		mSongFile = songData;
		mName = FileUtility.getSongNameWithoutWavExtension(mSongFile);
		mLength = AudioUtility.getWavFileLength(mSongFile);
	}
	
	public File getFile() {
		return mSongFile;
	}
	
	public String getSongName() {
		return mName;
	}

	public int getLength() {
		return mLength;
	}

	public PersistedSong getPersistedSong() {
		return mPersistedSong;
	}

	public void setPersistedSong(PersistedSong persistedSong) {
		this.mPersistedSong = persistedSong;
	}

	public void setFile(File file) {
		this.mSongFile = file;
	}

	public void setSongName(String songName) {
		this.mName = songName;
	}
	
}
