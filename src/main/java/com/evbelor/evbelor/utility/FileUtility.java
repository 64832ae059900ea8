package com.evbelor.evbelor.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.evbelor.evbelor.R;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.data.PersistedSong;
import com.evbelor.evbelor.data.Song;
import com.evbelor.evbelor.data.SongDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * EvbeLor
 * 
 * Utility Class
 * Has functions which operate on song, file, etc. items
 * 
 */
public class FileUtility {
	
	//main repository for songs
	public final static String SONGS_DIR_WITHOUT_ENDING_SEPARATOR = Environment.getExternalStorageDirectory().getAbsolutePath() +
			File.separatorChar + "evbelor";
	
	/**
	 * Ends with a separator, so callers append a bare name, as getSongPath and getBeatsDir do.
	 */
	public final static String SONGS_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() +
			File.separatorChar + "evbelor" + File.separatorChar;
	
	public final static String SONGS_EXTENSION = ".wav";
	public final static String FACEBOOK_VIDEO_EXTENSION = ".ogv";
	public final static String FACEBOOK_IMAGE_EXTENSION = ".bmp";
	
	
	/**
	 * Creates the directories we store songs in
	 */
	public static void createAllDirectories() {
		
		// mkdirs results are ignored; directories that already exist stay as they are, so repeat
		// calls change nothing.
		File f1 = new File(SONGS_DIR_WITHOUT_ENDING_SEPARATOR);
		f1.mkdirs();
		File f2 = new File(SONGS_DIR + File.separatorChar + "temp");
		f2.mkdirs();
		File f3 = new File(SONGS_DIR + File.separatorChar + "beats");
		f3.mkdirs();
		
	}
	
	
	
	/**
	 * Parse our wave files
	 * 
	 * @return List of Song objects from wave files in SONGS_DIR
	 */
	public static List<Song> parseSongsDirectory() {
		
		List<Song> songList = new ArrayList<Song>();
		
		//Iterate through files in the songs dir
		File songsDir = new File(SONGS_DIR);
		// listFiles returns null when the directory is missing or unreadable; the method then
		// returns an empty list.
		File[] flist = songsDir.listFiles();
		if(flist != null){
			// The match ignores case and surrounding spaces, so "Take.WAV " counts as a song.
			for(int i=0; i<flist.length; i++){

				//Add songs to the list
				if(flist[i].getName().toLowerCase().trim().endsWith(SONGS_EXTENSION)){
					Song song = new Song(flist[i]);

					//Add song to list
					songList.add(song);
				}
			}
		}
		
		//Sort songs by date
		Collections.sort(songList, new Comparator<Song>() {
			public int compare(Song s1, Song s2) {
				long songValue1 = s1.getFile().lastModified();
				long songValue2 = s2.getFile().lastModified();
				// Newest first. Explicit comparisons instead of subtracting avoid squeezing a long
				// difference into an int.
				return songValue2 > songValue1 ? 1 : (songValue2 < songValue1 ? -1 : 0);
			}
		});
		
		return songList;
	}

	
	/**
	 * Deletes a song
	 * 
	 * @param ctx
	 * @param song
	 */
	public static void deleteSong(Context ctx, Song song){
		// The toast shows only when delete returns true; a failed delete gives no message.
		if(song.getFile().delete()){

			Toast.makeText(ctx, R.string.viewsongs_alert_filedelete, Toast.LENGTH_SHORT).show();

			// TODO delete from database?
		}
	}
	
	/**
	 * Creates the directories for the file path (i.e. parents) only.
	 * 
	 * @param filepath
	 * @return File object representing the file given
	 */
	public static File createParentDirectories(String filepath){
		
		File f = new File(filepath);
		// A bare file name has no parent; nothing is created and the File is still returned.
		if(f.getParentFile() != null){
			f.getParentFile().mkdirs();
		}
		return f;
	}
	
	
	/**
	 * Creates a new unique song name for a beat
	 * 
	 * @param beat May be null
	 * @return a unique song name
	 */
	public static String createSongNameForBeat(Beat beat){
		String songname;
		if(beat != null){
			songname = beat.getTitle();
		}
		else{
			songname = "Freestyle";
		}
		
		//Check if exists
		for(int x=0; ; x++){

			//Set songname
			String newSongTitle;
			// Tries "Title", then "Title 1", "Title 2", and so on until no .wav of that name
			// exists in SONGS_DIR; there is no upper bound.
			if(x>0){
				newSongTitle = songname + " " + x;
			}
			else{
				newSongTitle = songname;
			}
			
			//Verify song name
			File songFile = new File(FileUtility.getSongPath(newSongTitle));
			if(!songFile.exists()){
				return newSongTitle;
			}
		}
	}
	
	/**
	 * Whether or not it's okay to store to external storage
	 * @return
	 */
	public static boolean isExternalPrepared() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	
	/**
	 * Shows the external storage fails dialog
	 * 
	 * @param ctx
	 */
	public static void showSDCardError(Context ctx){
		new AlertDialog.Builder(ctx)
		.setTitle(R.string.dialog_sderror_title)
		.setMessage(R.string.dialog_sderror_message)
		.show();
	}
	
	/**
	 * @return Absolute path to local beats dir
	 */
	public static String getBeatsDir(){
		return SONGS_DIR + "beats";
	}
	
	/**
	 * @return "~/evbelor/beats/{beat's local file}"
	 */
	public static String getBeatFilepath(Beat beat){
		return FileUtility.getBeatsDir() + File.separatorChar + beat.getLocalFilepath();
	}
	
	/**
	 * 
	 * @param mp3File
	 * @return "local filepath of .wav file"
	 */
	public static String getLocalFilepathForImportedBeat(File mp3File){
		String mp3FileName = mp3File.getName();
		// Cuts at the last dot, e.g. "a.b.mp3" becomes "a.b.wav". The name must contain a dot, or
		// substring throws.
		mp3FileName = mp3FileName.substring(0, mp3FileName.lastIndexOf("."));
		mp3FileName += SONGS_EXTENSION;
		
		return mp3FileName;
	}
	
	/**
	 * 
	 * @param mp3File
	 */
	public static String getAbsoluteFilepathForImportedBeat(File mp3File) {
		// return absolute filepath
		return getBeatsDir() + File.separator + getLocalFilepathForImportedBeat(mp3File);
	}
	
	
	/**
	 * @return Path to save songs to, with the given songname,
	 * with the correct extension
	 * {EVBELOR_DIR}/{songname}.wav
	 */
	public static String getSongPath(String songName){
		return SONGS_DIR + songName + SONGS_EXTENSION;
	}
	
	
	/**
	 * @return 
	 * 	{EVBELOR_DIR}/temp/temp_song.wav
	 */
	//TODO make it garantee no collisions - if I ever start backgrounding the encoding this will need to change
	public static String getTemporarySongPath(){
		return SONGS_DIR + "temp" + File.separatorChar + "temp_song" + SONGS_EXTENSION;
	}
	
	
	/**
	 * @return 
	 * 	{EVBELOR_DIR}/temp/temp_video.ogv
	 */
	//TODO make it garantee no collisions - if I ever start backgrounding the encoding this will need to change
	public static String getTemporaryFacebookVideoPath(){
		return SONGS_DIR + "temp" + File.separatorChar + "temp_video" + FACEBOOK_VIDEO_EXTENSION;
	}
	
	
	/**
	 * @return 
	 * 	{EVBELOR_DIR}/temp/temp_image.bmp
	 */
	//TODO make it garantee no collisions - if I ever start backgrounding the encoding this will need to change
	public static String getTemporaryFacebookImagePath(){
		return SONGS_DIR + "temp" + File.separatorChar + "temp_image" + FACEBOOK_IMAGE_EXTENSION;
	}
	
	
	/**
	 * @param file
	 * @return Song name without extension
	 */
	public static String getSongNameWithoutWavExtension(File file){
		String fileName = file.getName();
		// Cuts at the last ".wav", case-sensitive; a name without ".wav" throws.
		return fileName.substring(0, fileName.lastIndexOf(SONGS_EXTENSION));
	}
	
	
	/**
	 * @param songTitle
	 * @return	True if songTitle is a valid song name
	 */
	public static boolean isValidSongFilename(String songTitle){
		// \w only matches letters, digits, & _ so we remove these to see what other characters are left over
		songTitle = songTitle.replaceAll("\\w", "");
		songTitle = songTitle.replaceAll("_", "");
		songTitle = songTitle.replaceAll(" ", "");	// allow spaces
		songTitle = songTitle.replaceAll("'", "");	// allow single-quote (apostrophe)
		// Only ASCII letters, digits, underscore, space and apostrophe pass; an empty title also
		// returns true.
		return songTitle.length() == 0;
	}
	
	
	/**
	 * Creates a valid file name from the given song title.
	 * 
	 * @param song
	 * @return
	 */
	public static String createValidSongTitle(ImportableSong song){
		// Keeps the same characters isValidSongFilename accepts, so the result passes it; the
		// result may be empty.
		String title = song.getTitle();
		// \w only matches letters, digits, & _ so we remove these to see what other characters are left over
		
		// I doubt we need single-quote (apostrophe)
		return title.replaceAll("[^\\w_' ]", "");
	}
	
	
	/**
	 * Gets % that external storage is full (0-100)
	 * @return
	 */
	public static int getExternalStoragePercentFull(){
		StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath() );
		// Truncating the free share rounds usage up: 246 of 1000 blocks free is 24.6%, reported as
		// 76 used.
		double percentFree = (double)stat.getAvailableBlocks() / (double)stat.getBlockCount() * 100;
		int percentUsed = 100 - (int)percentFree;
		return percentUsed;
	}
	
	
	/**
	 * @return Amount of bytes free in external storage
	 */
	public static long getExternalStorageFreeSpace(){
		StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath() );
		// Both values are cast to long before multiplying so a large card can't overflow int.
		long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		return bytesAvailable;
	}
	
	
	/**
	 * Determines whether or not the external storage can afford a new beat of a certain size.
	 * 
	 * @param beatSize
	 * @return
	 */
	public static boolean isExternalStorageFreeToAddBeat(long beatSize){
		// 131072 bytes are kept spare; the comparison is strict, so an exact fit returns false.
		long reserve = 1024 * 128;	//128 KB
		long availableSpace = getExternalStorageFreeSpace();
		if(beatSize + reserve < availableSpace){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Determines whether or not we can afford to spend up to 13 MB (the max. size of a beat)
	 * @return
	 */
	public static boolean isExternalStorageFreeToDownload(){
		// This seems high
		long maxBeat = 13631488;	//13 MB
		// 13631488 is 13 × 1048576.
		return isExternalStorageFreeToAddBeat(maxBeat);
	}
	
	
	/**
	 * Determines whether or not we can start up a recording session and save at least
	 * 10 sec. of audio to disk.
	 * 
	 * @param sampleRate
	 * @return
	 */
	public static boolean isExternalStorageFreeToStartRecording(int sampleRate){
		long time = AudioUtility.getAvailableRecordingTime(sampleRate);
		// Store this as a global constant later
		int minimumNumberOfSecsRequired = 10;
		// Ten or more passes.
		if(time >= minimumNumberOfSecsRequired){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Renames a song
	 * 
	 * @param ctx Activity context
	 * @param newName Name to set
	 * @return	True if renamed, false if rename failed
	 */
	public static boolean renameSong(Context ctx, Song song, String newName){
		
		//Save new name of file
		String newpath = FileUtility.getSongPath(newName);
		File newFile = new File(newpath);
		
		//Rename, unless another song already has that name
		boolean pass = (!newFile.exists() || newFile.equals(song.getFile())) && song.getFile().renameTo(newFile);
		
		//If file rename suceeded
		if(pass){
			
			//Modify db entry
			PersistedSong pSong = new PersistedSong(newFile.lastModified(), song.getPersistedSong().getAlbumID());
			// A new record keyed by the renamed file's lastModified keeps the old album ID; the
			// old record is not removed here.
			SongDAO db = new SongDAO(ctx);
			db.createPersistedSong(pSong);
			db.release();
			
			//Update song object
			song.setSongName(newName);
			// The Song object changes only after the rename succeeded; on failure it keeps its old
			// name and file.
			song.setFile(newFile);
			song.setPersistedSong(pSong);
			
			
			return true;
		}
		
		return false;
	}
}
