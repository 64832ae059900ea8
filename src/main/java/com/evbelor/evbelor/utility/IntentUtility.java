package com.evbelor.evbelor.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.evbelor.evbelor.NewSong;
import com.evbelor.evbelor.PlaySong;
import com.evbelor.evbelor.Settings;
import com.evbelor.evbelor.data.Song;

import java.io.File;

/**
 * EvbeLor
 * 
 * Utility Class
 * Has functions which create and launch various intents.
 * 
 */
public class IntentUtility {

	/**
	 * Launches an appropriate market url depending on the type of app
	 * 
	 * @param ctx Current application context
	 */
	public static void startActivityGetPro(Context ctx){
		
		Uri uri;
		
		// When neither store check matches, nothing starts and no message shows. The catch covers
		// devices with no app for the link.
		try{
			
			//Android version
			if(VersionUtility.isAndroidMarketVersion(ctx)){
				uri = Uri.parse("market://details?id=com.evbelor.pro");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
			
			//Amazon version
			else if(VersionUtility.isAmazonMarketVersion(ctx)){
				uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.evbelor.amazon.pro");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
		}
		catch(ActivityNotFoundException e){
			Toast.makeText(ctx, "App Store unavailable.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Launches an appropriate market url depending on the type of app
	 * 
	 * @param ctx Current application context
	 */
	public static void startActivityUpdate(Context ctx){
		
		Uri uri;
		
		try{
			
			//Android version
			if(VersionUtility.isAndroidMarketVersion(ctx)){
				// Uses this app's own package name, so each build opens its own listing.
				uri = Uri.parse("market://details?id=" + ctx.getPackageName());
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
			
			//Amazon version
			else if(VersionUtility.isAmazonMarketVersion(ctx)){
				uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + ctx.getPackageName());
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
		}
		catch(ActivityNotFoundException e){
			Toast.makeText(ctx, "Update failed.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	/**
	 * Launches an appropriate market url depending on the type of app
	 * 
	 * @param ctx Current application context
	 */
	public static void startActivityInstallSoundCloud(Context ctx){
		
		Uri uri;
		
		try{
			
			//Android version
			if(VersionUtility.isAndroidMarketVersion(ctx)){
				uri = Uri.parse("market://details?id=com.soundcloud.android");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
			
			//Amazon version
			else if(VersionUtility.isAmazonMarketVersion(ctx)){
				uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.soundcloud.android");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
		}
		catch(ActivityNotFoundException e){
			Toast.makeText(ctx, "App store unavailable.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Launches activity to play a song
	 * 
	 * @param ctx
	 * @param song
	 */
	public static void startActivityPlaySong(Activity ctx, Song song) {
		// The song file lives on external storage, so storage is checked before launching.
		if(FileUtility.isExternalPrepared()){
			Intent i = new Intent(ctx, PlaySong.class);
			i.putExtra(PlaySong.KEY_FILE_PATH, song.getFile().getAbsolutePath());
			i.putExtra(PlaySong.KEY_SONG_NAME, song.getSongName());
			// Request codes 11 here and 10 in startActivityNewSong let onActivityResult tell the
			// two results apart.
			ctx.startActivityForResult(i, 11);
		}
		else{
			//Show dialog
			DialogUtility.showExternalStorageWarningDialog(ctx);
		}
	}
	
	
	/**
	 * Launches activity to create a new song
	 * 
	 * @param ctx Activity context
	 * @param beatKey	Beat to base new song off of
	 */
	public static void startActivityNewSong(Activity ctx, String beatKey){

		if(FileUtility.isExternalPrepared()){

			//Start the recording activity
			Intent toNewSong = new Intent(ctx, NewSong.class);
			toNewSong.putExtra(NewSong.KEY_PARAM_BEATID, beatKey);
			ctx.startActivityForResult(toNewSong, 10);
		}
		else{
			//Show dialog
			DialogUtility.showExternalStorageWarningDialog(ctx);
		}
	}
	
	
	/**
	 * Launches the settings activity
	 * 
	 * @param ctx
	 */
	public static void startActivitySettings(Context ctx){
		
		Intent i = new Intent(ctx, Settings.class);
		ctx.startActivity(i);
	}
	
	
	
	/**
	 * Creates Soundcloud sharing intent
	 * 
	 * @return
	 */
	public static Intent getIntentSoundCloudShare(File songFile, String title, String description){
		
        Uri uri = Uri.fromFile(songFile);
        String[] tags = {"soundcloud:created-with-client-id=YOUR_SOUNDCLOUD_CLIENT_ID"};
 
        // Only built, not started. The caller must start it and handle ActivityNotFoundException
        // when nothing answers this action.
        Intent share = new Intent("com.soundcloud.android.SHARE");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra("com.soundcloud.android.extra.title", title);
        share.putExtra("com.soundcloud.android.extra.description", description);
        // The tags extra is a String array, here with one created-with tag.
        share.putExtra("com.soundcloud.android.tags", tags);
        
        return share;
	}
	
	
	
	/**
	 * Starts the SoundCloud activity so the user can log in
	 * 
	 * @param ctx Context of activity
	 */
	public static void startActivitySoundCloudLogin(Context ctx) {
		
        PackageManager packageManager = ctx.getPackageManager();
        // Returns null when SoundCloud is not installed or has no launch activity; the toast
        // covers that case.
        Intent i = packageManager.getLaunchIntentForPackage("com.soundcloud.android");
       
        if (i != null) {
        	ctx.startActivity(i);
        } else {
        	Toast.makeText(ctx, "Tune Me could not open SoundCloud. Please open it manually.", Toast.LENGTH_LONG).show();
        }
	}
}
