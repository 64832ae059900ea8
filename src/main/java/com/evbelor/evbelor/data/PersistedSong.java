/*
 * Holds a song's stored creation time and album ID; the no-argument constructor sets them to 0 and
 * -1.
 */
package com.evbelor.evbelor.data;

public class PersistedSong {

	private long mCreationTime;
	
	private int mAlbumID;
	
	public PersistedSong() {
		mCreationTime = 0;
		mAlbumID = -1;
	}
	
	public PersistedSong(long creationTime, int albumID) {
		mCreationTime = creationTime;
		mAlbumID = albumID;
	}
	
	public long getCreationTime() {
		return mCreationTime;
	}

	public int getAlbumID() {
		return mAlbumID;
	}
	
}
