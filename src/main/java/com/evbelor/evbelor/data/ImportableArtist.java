/*
 * Value holder for one artist found in the device's media store, with a flag for whether it came
 * from external storage.
 */
package com.evbelor.evbelor.data;

import android.net.Uri;
import android.provider.MediaStore;

public class ImportableArtist {
	
	private String mArtistName;
	private int mArtistID;
	private boolean mIsExternal;
	
	public ImportableArtist(int artistID, String artistName, Uri dataSource) {
		mArtistID = artistID;
		mArtistName = artistName;
		// This compares references, so it is true only when the caller passes the MediaStore
		// external constant itself.
		mIsExternal = (dataSource == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}
	
	public int getArtistID() {
		return mArtistID;
	}
	
	public String getName() {
		return mArtistName;
	}
	
	public boolean isExternal() {
		return mIsExternal;
	}
}
