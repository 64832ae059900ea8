/*
 * Plays one recorded song file whose path and display name arrive as intent extras, and offers
 * delete, email share, ringtone, notification and SoundCloud share actions from the menu. onCreate
 * prepares a MediaPlayer, starts playback, attaches a waveform visualizer if the device supports
 * one, and starts a background task that refreshes the seek bar until onDestroy ends it. mPlayer
 * stays null when preparation fails and becomes null again after release, so every helper that
 * touches it checks for null first. Play, pause, seeking and completion all pass through
 * startMediaPlayer and stopMediaPlayer, which keep the play icon, seek bar and big pause icon in
 * step with the player.
 */
package com.evbelor.evbelor;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.base.BaseActivity;
import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.BugSense;
import com.evbelor.evbelor.utility.ConfigurationUtility;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.IntentUtility;
import com.evbelor.evbelor.utility.Preferences;
import com.evbelor.evbelor.utility.VersionUtility;
import com.evbelor.evbelor.view.VisualizerView;

import java.io.File;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class PlaySong extends BaseActivity {
	/**
	 * Both extras are read in onCreate with no defaults, so a caller must put the file path and
	 * song name under these keys.
	 */
	public static final String KEY_FILE_PATH = "key_file_path";
	public static final String KEY_SONG_NAME = "key_song_name";
	public static final int REQUEST_FACEBOOK = 10;
	/**
	 * startActivityForResult uses this code, and onActivityResult checks for it to handle a failed
	 * SoundCloud upload.
	 */
	public static final int REQUEST_SOUNDCLOUD_SHARE = 11;
	
	/**
	 * Null when preparation failed or after destroyMediaPlayer has run.
	 */
	private MediaPlayer mPlayer;
	private SeekBar mSeekBar;
	private ImageButton mButtonPlay;
	private String mSongName;
	private String mFilePath;
	private FrameLayout mVisualizerFrame;
	private VisualizerView mVisualizer;
	/**
	 * Loop flag for SeekBarUpdateTask; only onDestroy sets it, which stops the polling loop.
	 */
	private boolean mSeekFinished = false;
	/**
	 * True while the user drags the seek bar, so that periodic updates do not move the thumb out
	 * from under their finger.
	 */
	private boolean mUserIsSeeking = false;
	private ImageView mNoVisualizerBackground;
	private ImageView mBigPauseButton;
	/**
	 * Decides whether the plain background replaces the visualizer and whether the big pause icon
	 * may appear.
	 */
	private boolean mVisualizerAvailable = false;

	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_song);
		
		Analytics.playSong();
		
		// Get any parameters sent into this activity.
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so opening this screen without
		// them fails here.
		mFilePath = extras.getString(KEY_FILE_PATH);
		mSongName = extras.getString(KEY_SONG_NAME);
		
		TextView labelSongName = (TextView)findViewById(R.id.playsong_text_main);
		labelSongName.setText(mSongName);
		
		mVisualizerFrame = (FrameLayout)findViewById(R.id.playsong_visualizer_container);
		mButtonPlay = (ImageButton)findViewById(R.id.playsong_button_play);
		mNoVisualizerBackground = (ImageView)findViewById(R.id.playsong_novisualizer_background);
		mBigPauseButton = (ImageView)findViewById(R.id.playsong_big_pause_icon);
		
		setupPlayButtonListener(mButtonPlay);
		
		mSeekBar = (SeekBar)findViewById(R.id.playsong_seekbar);
		setupSeekBarListener(mSeekBar);
		
		// Start playing song.
		mPlayer = null;
		// The player must be prepared before getDuration is called; the seek bar's maximum is then
		// the song length in milliseconds, the same unit as getCurrentPosition and seekTo.
		try {
			mPlayer = new MediaPlayer();
			// The completion listener is registered before playback starts, so reaching the end of
			// even a very short file resets the controls.
			setupPlayerFinishedListener(mPlayer);
			mPlayer.setDataSource(mFilePath);
			mPlayer.prepare();
			mSeekBar.setMax(mPlayer.getDuration());
			startMediaPlayer();
		} catch (Exception e) {
			BugSense.log(e);
			Analytics.playSongFailed(e);
			destroyMediaPlayer();
			Toast.makeText(this, R.string.playsong_alert_invalidsong, Toast.LENGTH_SHORT).show();
		}
		
		// Adorn view with waveform visualizer
		try {
			mVisualizer = new VisualizerView(this, 16);
			if (mVisualizer.attach(mPlayer)) {
				mVisualizerFrame.addView(mVisualizer, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				mVisualizerAvailable = true;
			}
			else {
				mVisualizerAvailable = false;
			}
		} catch (NoClassDefFoundError e) {
			// Older OSes don't support visualizer.
			mVisualizerAvailable = false;
		}
		if (!mVisualizerAvailable) {
			mNoVisualizerBackground.setVisibility(View.VISIBLE);
		}
		
		// Start scrubber listening.
		new SeekBarUpdateTask().execute((Void[])null);
		
		// Check version
		checkForUpdate();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Pausing instead of releasing keeps the playback position, so the play button can resume
		// from the same point.
		stopMediaPlayer(true);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyMediaPlayer();
		// Ends the polling loop, which sees the flag after at most one more 500 ms sleep.
		mSeekFinished = true;
		if (mVisualizer != null) {
			mVisualizer.cleanup();
			mVisualizer = null;
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.play_song_activity, menu);
		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items handled here; only unknown items take the superclass result.
		boolean success = true;
		int id = item.getItemId();
		if (id == R.id.menu_playsong_delete) {
			deleteSongAndQuit();
		}
		else if (id == R.id.menu_playsong_share) {
			Analytics.playSongShareByEmail();
			startActivityShare();
		}
		else if (id == R.id.menu_playsong_set_ringtone) {
			Analytics.playSongSetAsRingtone();
			setSongAsRingtone(true, false);
		}
		else if (id == R.id.menu_playsong_set_notification) {
			Analytics.playSongSetAsNotification();
			setSongAsRingtone(false, true);
		}
		else if (id == R.id.menu_playsong_facebook_share) {
			shareSongToFacebook();
		}
		else {
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SOUNDCLOUD_SHARE:
				// If the SoundCloud share did not succeed while the SoundCloud app is
				// installed, assume the SoundCloud client is not logged in and prompt
				// the user to log in.
				if ((resultCode != RESULT_OK) && isSoundCloudInstalled()) {
					new AlertDialog.Builder(this)
						.setTitle(R.string.soundcloud_login_title)
						.setMessage(R.string.soundcloud_login_message)
						.setPositiveButton(
								R.string.soundcloud_login_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										IntentUtility.startActivitySoundCloudLogin(PlaySong.this);
									} })
						.show();
				}
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	
	
	private void startMediaPlayer() {
		if (mPlayer != null) {
			mPlayer.start();
			updatePlayButton();
			updateSeekBar();
		}
		// The big pause icon is hidden even when there is no player.
		mBigPauseButton.setVisibility(View.GONE);
	}
	
	
	
	private void stopMediaPlayer(boolean showBigPauseButton) {
		if (mPlayer != null) {
			mPlayer.pause();
			updatePlayButton();
			updateSeekBar();
		}
		// The big pause icon appears only when showBigPauseButton is true and a visualizer was
		// attached; seeking passes false so the icon does not flash during a drag.
		if (showBigPauseButton && mVisualizerAvailable) {
			mBigPauseButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	private void destroyMediaPlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	
	
	private void updatePlayButton() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mButtonPlay.setImageResource(R.drawable.playsong_pause);
		} else {
			
			mButtonPlay.setImageResource(R.drawable.playsong_play);
		}
	}
	
	
	
	private void updateSeekBar() {
		// Skipped while the user is dragging, so the bar keeps the dragged position.
		if (mSeekBar != null && mPlayer != null && !mUserIsSeeking) {
			mSeekBar.setProgress(mPlayer.getCurrentPosition());
		}
	}
	
	
	
	private void setupPlayButtonListener(ImageButton button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopMediaPlayer(true);
					} else {
						startMediaPlayer();
					}
				}
			}
		});
	}
	
	
	
	private void setupSeekBarListener(SeekBar seekBar) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mUserIsSeeking = true;
				stopMediaPlayer(false);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignore.
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mPlayer != null) {
					// The progress value is in milliseconds, matching the maximum set from
					// getDuration.
					mPlayer.seekTo(seekBar.getProgress());
					startMediaPlayer();
					// Cleared only after startMediaPlayer, whose seek bar refresh is therefore
					// skipped and cannot pull the thumb back to the old position.
					mUserIsSeeking = false;					
				}
			}
		});
	}
	
	
	
	private void setupPlayerFinishedListener(MediaPlayer mp) {
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion the controls show the paused state, with the big pause icon where
				// a visualizer exists.
				stopMediaPlayer(true);
			}
		});
	}
	
	
	
	private void startActivityShare() {
		try {
			// Create the intent for the song.
			File file = new File(mFilePath);
			// The file URI goes out as EXTRA_STREAM with type audio/wav, so the chooser offers
			// apps that accept audio attachments.
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("audio/wav");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			
			// The Amazon store version of the app uses a different email body.
			int emailBodyString;
			// A store-specific build check chooses which email body string to use.
			if (VersionUtility.isAmazonMarketVersion(this)) {
				emailBodyString = R.string.email_default_body_amazon;
			} else {
				emailBodyString = R.string.email_default_body;
			}
			
			// Add additional fields to the intent.
			String subject = mSongName + " - " + getResources().getString(R.string.email_default_subject);
			// Both the subject and the body start with the song name, for example "My Song - "
			// followed by the resource text.
			String body = mSongName + " - " + getResources().getString(emailBodyString);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			
			// Send off the intent to get the user to share it.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			BugSense.log(e);
			DialogUtility.showMessage(
					this,
					"Sorry",
					"Your phone won't let Tune Me share this song.",
					"Ok");
			Analytics.playSongShareFailed(e);
		}
	}
	
	
	
	private void setSongAsRingtone(boolean setRingtone, boolean setNotification) {
		// Make sure the file has all the correct flags set for it to be a ringtone.
		File file = new File(mFilePath);
		String title;
		// Each role uses one fixed title, so the delete below finds an entry made by an earlier
		// call for the same role.
		if (setRingtone) {
		    title = "Tune Me Ringtone";
		} else {
			title = "Tune Me Notification";
		}
		
		// Set the flags in the database for this file.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, setRingtone);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, setNotification);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Replace any existing media entry with the same title by a new one for this file.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// Deleting the rows with this title before inserting means that setting a second song as
		// the ringtone replaces the earlier entry instead of adding to it.
		getContentResolver().delete(
				uri,
				MediaStore.MediaColumns.TITLE + "=\"" + title + "\"",
				null);
		Uri newUri = getContentResolver().insert(uri, values);

		// Now tell the system to use this file.
		if (setRingtone) {
			// The newly inserted row's URI becomes the system default for the chosen type.
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
			Toast.makeText(this, R.string.playsong_alert_ringtoneset, Toast.LENGTH_SHORT).show();
		}
		if (setNotification) {
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
			Toast.makeText(this, R.string.playsong_alert_notificationset, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	private void deleteSongAndQuit() {
		// Deleting needs external storage to be ready; otherwise the storage error is shown and
		// nothing is deleted.
		if (FileUtility.isExternalPrepared()) {
			// Show a confirmation dialog to the user.
			new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_confirmdelete_single_title)
				.setMessage(R.string.dialog_confirmdelete_single_message)
				.setPositiveButton(
						R.string.dialog_confirmdelete_yes, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DialogUtility.safelyDismissDialog(dialog);
								// Delete the file and quit the screen.
								File f = new File(mFilePath);
								if (f.delete()) {
									Toast.makeText(
											PlaySong.this,
											R.string.playsong_alert_filedelete,
											Toast.LENGTH_SHORT).show();
								}
								// The screen finishes whether or not the delete worked; the toast
								// appears only when File.delete returned true.
								PlaySong.this.finish();
							} })
				.setNegativeButton(
						R.string.dialog_confirmdelete_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DialogUtility.safelyDismissDialog(dialog);
							} })
				.show();
		} else {
			FileUtility.showSDCardError(this);
		}
	}
	
	
	
	private void checkForUpdate() {
		int marketVersion;
		int thisVersion;
		try {
			marketVersion = ConfigurationUtility.getCurrentVersion();
			thisVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// The installed versionCode is compared with a version from ConfigurationUtility. For
			// example, installed 40 against 42 prompts once, and a later 43 prompts again.
			if (thisVersion < marketVersion) {
				// The current version of the app is out of date.
				// First, make sure we only show this message once.
				if (!Preferences.isUpdateMessageShown(this, marketVersion)) {
					// Prompt the user to download the latest version.
					new AlertDialog.Builder(this)
					.setTitle("Update Available")
					.setMessage("A new version of Tune Me is out - download now to get the latest features.")
					.setPositiveButton("Update",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivityUpdate();
									DialogUtility.safelyDismissDialog(dialog);
								}
							})
					.setNegativeButton("Not Now",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DialogUtility.safelyDismissDialog(dialog);
								}
							})
					.show();
					// Recorded right after the dialog is shown, whatever the user chooses, so each
					// newer version prompts at most once.
					Preferences.setUpdateMessageShown(this, marketVersion);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore.
		}
	}
	
	
	
	private void startActivityUpdate() {
		IntentUtility.startActivityUpdate(this);
	}
	
	
	
	private void shareSongToFacebook() {
		Analytics.playSongShareToFacebook();
		// Playback is paused before the license agreement and the SoundCloud share take the user
		// away from the screen.
		stopMediaPlayer(true);
		// The Facebook menu item leads to a SoundCloud upload, which starts only once the license
		// agreement has been accepted.
		Preferences.ensureFacebookLicenseAgreement(this, new Preferences.FacebookLicenseAgreementListener() {
			@Override
			public void onFacebookLicenseAgreementAccepted() {
				shareSongToSoundCloud();
			}
		});
	}
	
	
	
	private void shareSongToSoundCloud() {
		File songFile = new File(mFilePath);
		String title = mSongName;
		String description = title + " - " + getResources().getString(R.string.facebook_default_description);
		try {
			Intent intent = IntentUtility.getIntentSoundCloudShare(songFile, title, description);
			// The result comes back to onActivityResult with REQUEST_SOUNDCLOUD_SHARE.
			startActivityForResult(intent, REQUEST_SOUNDCLOUD_SHARE);
			Analytics.playSongShareToSoundCloud();
		} catch (ActivityNotFoundException e) {
			// If no app can handle the share intent, the user is offered an installation instead.
			showSoundCloudInstallationPrompt();
		}
	}
	
	
	
	private void showSoundCloudInstallationPrompt() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.soundcloud_install_title)
			.setMessage(R.string.soundcloud_install_message)
			.setPositiveButton(
					R.string.soundcloud_install_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Analytics.playSongInstallSoundCloud();
							installSoundCloud();
						} })
			.setIcon(R.drawable.action_bar_share_facebook)
			.show();
	}
	
	
	
	private void installSoundCloud() {
		try {
			// If no app can open the install request, an unavailable message is shown.
			IntentUtility.startActivityInstallSoundCloud(this);
		} catch (ActivityNotFoundException e) {
			DialogUtility.showMessage(
					this,
					R.string.soundcloud_unavailable_title,
					R.string.soundcloud_unavailable_message,
					R.string.ok);
		}
	}
	
	
	
	private boolean isSoundCloudInstalled() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.soundcloud.android", PackageManager.GET_META_DATA);
			// A SoundCloud app with versionCode below 22 counts as not installed.
			return (info != null && info.versionCode >= 22);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	
	
	/**
	 * Polls on a background thread and posts each refresh to the UI thread, since views may only
	 * be touched there; it runs until mSeekFinished is true.
	 */
	private class SeekBarUpdateTask extends AsyncTask<Void, Void, Void> {
		private static final int UPDATE_INTERVAL = 500;
		
		@Override
		protected Void doInBackground(Void... params) {
			while (!mSeekFinished) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSeekBar();			
					} });
				SystemClock.sleep(UPDATE_INTERVAL);
			}
			return null;
		}
	}
}
