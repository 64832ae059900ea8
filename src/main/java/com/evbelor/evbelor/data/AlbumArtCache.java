/*
 * Keeps a process-wide, size-bounded memory cache of album artwork bitmaps keyed by album ID.
 * initCache must run first, because it creates the cache and converts the 60 dip thumbnail size to
 * pixels, and both getAlbumArt and the background task use that static state. The two cacheArtwork
 * methods turn song lists into album IDs. They then start a background task that reads each
 * album's art from the media store, decodes it scaled down, stores it and finally signals the
 * given handler.
 */
package com.evbelor.evbelor.data;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AlbumArtCache {
	
	private static int mAlbumArtHeightPixels;
	private static int mAlbumArtWidthPixels;
	private static LruCache<Integer, Bitmap> mCache;
	
	private static final int AlbumArtWidthDip = 60;
	private static final int AlbumArtHeightDip = 60;
	
	
	public static void initCache(Context context) {
		// Only the first call sets things up; later calls change nothing, even with another
		// context.
		if (mCache == null) {
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// The budget is a quarter of the per-app memory class, in bytes; a 64 MB class gives
			// 16,777,216 bytes.
			int maxSizeInBytes = (1024 * 1024) * memClass;
			int cacheSize = maxSizeInBytes / 4;
			
			mCache = new LruCache<Integer, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(Integer key, Bitmap bitmap) {
					// Entries are weighed in bytes so that they match the byte budget above.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
			
			Resources resources = context.getResources();
			mAlbumArtWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AlbumArtWidthDip, resources.getDisplayMetrics());
			mAlbumArtHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AlbumArtHeightDip, resources.getDisplayMetrics());
		}
	}
	
	public static Bitmap getAlbumArt(int albumID) {
		// Returns null when the art was never cached or has been evicted.
		return mCache.get(albumID);
	}
	
	public static void cacheArtworkForImportableSongs(Context context, List<ImportableSong> importableSongs, Handler completionHandler) {
		List<Integer> albumIds = new ArrayList<Integer>();
		for (ImportableSong importableSong : importableSongs) {
			albumIds.add(importableSong.getAlbumID());
		}
		
		CacheArtworkTask task = new CacheArtworkTask(context, albumIds, completionHandler);
		task.execute();
	}
	
	public static void cacheArtworkForSongs(Context context, List<Song> songs, Handler completionHandler) {
		List<Integer> albumIds = new ArrayList<Integer>();
		for (Song song : songs) {
			albumIds.add(song.getPersistedSong().getAlbumID());
		}
		
		CacheArtworkTask task = new CacheArtworkTask(context, albumIds, completionHandler);
		task.execute();
	}
	
	private static class CacheArtworkTask extends AsyncTask<Void, Void, Void> {
		
		private List<Integer> mAlbumIds;
		private Context mContext;
		private Handler mHandler;
		
		public CacheArtworkTask(Context context, List<Integer> albumIds, Handler completionHandler) {
			mContext = context;
			mAlbumIds = albumIds;
			mHandler = completionHandler;
		}
		
		@Override
		protected Void doInBackground(Void... empty) {
			for (Integer albumID : mAlbumIds) {
				// Negative album IDs are skipped without any lookup.
				if (albumID >= 0) {
					
					Bitmap albumArt;
					try {
						Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
						Uri albumArtUri = ContentUris.withAppendedId(artworkUri, albumID);
						
						// First decode with inJustDecodeBounds=true to check dimensions
						ContentResolver resolver = mContext.getContentResolver();
						// The stream is opened twice because the bounds-only decode consumes it;
						// the second stream feeds the real decode.
						InputStream istr = resolver.openInputStream(albumArtUri);
						int inSampleSize = calculateInSampleSize(
								istr,
								mAlbumArtWidthPixels, 
								mAlbumArtHeightPixels);
						istr.close();

						istr = resolver.openInputStream(albumArtUri);
						albumArt = decodeScaledBitmapFromStream(
								istr,
								inSampleSize);
						istr.close();
					} catch (Exception ex) {
						// Any exception while opening or decoding just leaves this album out of
						// the cache.
						albumArt = null;
					}
					
					if (albumArt != null) {
						// A repeated album ID is decoded again and replaces the earlier entry.
						mCache.put(albumID, albumArt);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void empty) {
			super.onPostExecute(empty);
			
			if (mHandler != null) {
				// onPostExecute runs on the UI thread after every ID has been tried, so empty
				// message 0 means the whole batch is done, even when nothing was cached.
				mHandler.sendEmptyMessage(0);
			}
		}
	}
	
	// Decodes a bitmap of appropriate size to fit in memory.
	public static Bitmap decodeScaledBitmapFromStream(InputStream is, int inSampleSize) {
	    // Decode bitmap with inSampleSize set
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = false;
	    options.inSampleSize = inSampleSize;
	    // Returns null if the stream cannot be decoded.
	    return BitmapFactory.decodeStream(is, null, options);
	}

	// Calculates the inSampleSize for scaling a bitmap before loading it so that it takes less memory.
	public static int calculateInSampleSize(InputStream is, int reqWidthPixels, int reqHeightPixels) {
	    // First decode with inJustDecodeBounds = true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(is, null, options);

	    final int originalHeight = options.outHeight;
	    final int originalWidth = options.outWidth;
	    
	    int inSampleSize = 1;
	    
	    // An image that already fits within the target on both sides keeps a factor of 1.
	    if (originalHeight > reqHeightPixels || originalWidth > reqWidthPixels) {
	        if (originalWidth > originalHeight) {
	            // The factor comes from the shorter side; for example, a 600x400 image with a
	            // 60x60 target gives round(400 / 60) = 7.
	            inSampleSize = Math.round((float) originalHeight / reqHeightPixels);
	        } else {
	            inSampleSize = Math.round((float) originalWidth / reqWidthPixels);
	        }
	    }
	    
	    return inSampleSize;
	}

}
