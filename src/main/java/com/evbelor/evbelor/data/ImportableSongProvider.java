/*
 * Queries the Android media store on the internal and external volumes for MP3 music tracks and
 * for artists, and turns each cursor row into an ImportableSong or ImportableArtist. getAllSongs
 * and getAllArtists call the per-volume getters, join the two lists and sort the result again
 * ignoring case, because each query is ordered only within its own volume. getSongs also flags
 * songs whose file name matches an installed beat, which it finds through BeatManager.
 * getSongsByArtist filters a list that is already loaded, so it runs no query.
 */
package com.evbelor.evbelor.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;

import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.FormatUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImportableSongProvider {

    public static List<ImportableSong> getAllSongs(Context ctx, ContentResolver resolver)
    {
        List<ImportableSong> songsInternal = getSongs(ctx, resolver, Media.INTERNAL_CONTENT_URI);
        List<ImportableSong> songsExternal = getSongs(ctx, resolver, Media.EXTERNAL_CONTENT_URI);

        songsInternal.addAll(songsExternal);
        // Each volume's rows arrive in TITLE_KEY order, but joining the lists breaks that order,
        // so the merged list is sorted by title ignoring case.
        Collections.sort(songsInternal, new Comparator<ImportableSong>() {
            @Override
            public int compare(ImportableSong lhs, ImportableSong rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });

        return songsInternal;
    }
    
    public static List<ImportableArtist> getAllArtists(ContentResolver r)
    {
    	List<ImportableArtist> artistsInternal = getArtists(r, Artists.INTERNAL_CONTENT_URI);
    	List<ImportableArtist> artistsExternal = getArtists(r, Artists.EXTERNAL_CONTENT_URI);
    	
    	artistsInternal.addAll(artistsExternal);
        Collections.sort(artistsInternal, new Comparator<ImportableArtist>() {
			@Override
			public int compare(ImportableArtist lhs, ImportableArtist rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

        return artistsInternal;
    }

	/**
	 * A null cursor gives an empty list and skips the already-imported check; otherwise rows keep
	 * TITLE_KEY order.
	 */
	public static List<ImportableSong> getSongs(Context ctx, ContentResolver resolver, final Uri mediaSource) {
        List<ImportableSong> songs = new ArrayList<ImportableSong>();

        String[] columns = {
                Audio.Media.ARTIST_ID,
                Audio.Media.ALBUM_ID,
                Audio.Media.ARTIST,
                Audio.Media.TITLE,
                Audio.Media.MIME_TYPE,
                Audio.Media.DATA
        };
        
        String orderBy = Audio.Media.TITLE_KEY + " ASC";
        // Keeps only rows flagged as music and not as alarm, notification or ringtone, with a MIME
        // type that begins audio/mpeg or audio/x-mpeg.
        String where = Audio.Media.IS_MUSIC + " != 0 "
        			+ "AND " + Audio.Media.IS_ALARM + " = 0 "
        			+ "AND " + Audio.Media.IS_NOTIFICATION + " = 0 "
        			+ "AND " + Audio.Media.IS_RINGTONE + " = 0 "
        			+ "AND (" + Audio.Media.MIME_TYPE + " LIKE 'audio/mpeg%' OR " + Audio.Media.MIME_TYPE + " LIKE 'audio/x-mpeg%')";

    	Cursor songsCursor = resolver.query(mediaSource, columns, where, null, orderBy);
    	
        if(songsCursor != null)
        {
            int idxArtistID = songsCursor.getColumnIndex(Audio.Media.ARTIST_ID);
            int idxAlbumID = songsCursor.getColumnIndex(Audio.Media.ALBUM_ID);
            int idxArtist = songsCursor.getColumnIndex(Audio.Media.ARTIST);
            int idxTitle = songsCursor.getColumnIndex(Audio.Media.TITLE);
            int idxMimeType = songsCursor.getColumnIndex(Audio.Media.MIME_TYPE);
            int idxDataPath = songsCursor.getColumnIndex(Audio.Media.DATA);
            
            String artist, title, mimeType, dataPath;
            
            if (songsCursor.moveToFirst()) {
                do{
                    // Get the field values
                    int artistID = songsCursor.getInt(idxArtistID);
                    int albumID = songsCursor.getInt(idxAlbumID);
                    // Reset on each row so a null column gives an empty string rather than the
                    // previous row's value.
                    artist = title = mimeType = "";
                    
                    if (!songsCursor.isNull(idxArtist))
                    	artist = songsCursor.getString(idxArtist);
                    
                    if (!songsCursor.isNull(idxTitle))
                    	title = songsCursor.getString(idxTitle);
                    
                    if (!songsCursor.isNull(idxMimeType))
                    	mimeType = songsCursor.getString(idxMimeType);
                    
                    dataPath = songsCursor.getString(idxDataPath);
                    
                    // Paths that begin with /system after trimming are dropped, so the list holds
                    // only tracks outside the system partition.
                    if (!isSystemFile(dataPath))
                    	songs.add(new ImportableSong(artistID, albumID, artist, title, mimeType, dataPath, mediaSource));
                    
                }while(songsCursor.moveToNext());
            }
            songsCursor.close();
            
            // Runs after the cursor is closed and covers only this volume's list; it loads the
            // installed beats once per call.
            markSongsAsAlreadyImported(ctx, songs);
        }

        return songs;
	}

	private static boolean isSystemFile(String dataPath) {
		return dataPath.trim().startsWith("/system");
	}

	public static List<ImportableArtist> getArtists(ContentResolver r, final Uri mediaSource)
	{
		List<ImportableArtist> artists = new ArrayList<ImportableArtist>();

        String[] columns = {
                Artists._ID,
                Audio.Media.ARTIST
        };
        
        String orderBy = Audio.Media.ARTIST_KEY + " ASC";

    	// With no selection, every artist row on the volume is returned, in ARTIST_KEY order.
    	Cursor c = r.query(mediaSource, columns, null, null, orderBy);
    	// An unavailable volume answers with no cursor, as in getSongs
    	if (c == null)
    		return artists;
   
        int idxArtistID = c.getColumnIndex(Artists._ID);
        int idxArtistName = c.getColumnIndex(Audio.Media.ARTIST);
        String name;
        
        if (c.moveToFirst()) {
            do{
                int artistID = c.getInt(idxArtistID);
                name = "";
                
                if (!c.isNull(idxArtistName))
                	name = c.getString(idxArtistName);
                
                // Rows are not merged across volumes, so the same name can appear once per volume
                // in getAllArtists.
                artists.add(new ImportableArtist(artistID, name, mediaSource));
                
            }while(c.moveToNext());
        }
        c.close();
		
		return artists;
	}
	
	/**
	 * Matches on artist ID alone and ignores the media source; results keep the input list's
	 * order.
	 */
	public static List<ImportableSong> getSongsByArtist(List<ImportableSong> songs,
			ImportableArtist artist)
	{
		List<ImportableSong> result = new ArrayList<ImportableSong>();
		
		for(ImportableSong song : songs)
			if (song.getArtistID() == artist.getArtistID())
				result.add(song);
		
		return result;
	}
	
	private static void markSongsAsAlreadyImported(Context ctx, List<ImportableSong> songs)
	{
		// Compares every song with every beat, so n songs and m beats cost n×m name extractions. A
		// match only sets the flag, and a later beat never clears it. Names are trimmed and
		// compared ignoring case, so names that differ only in case or surrounding spaces still
		// count as imported.
		List<Beat> existingBeats = BeatManager.getInstalledBeats(ctx);
		
		for (ImportableSong song : songs)
			for (Beat beat : existingBeats)
			{
				String beatFileName = FormatUtility.getFileNameWithoutExtension(beat.getLocalFilepath());
                String songFileName = FormatUtility.getFileNameWithoutExtension(song.getDataPath());
                
				if (beatFileName.trim().equalsIgnoreCase(songFileName.trim()))
					song.setAlreadyAdded(true);
			}
		
	}
	
}
