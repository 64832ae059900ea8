/*
 * Lets a tab activity import a device song as a Beat, with subclasses supplying the song list and
 * calling the two context-menu handlers here. Choosing "Add" runs importBeat, which checks
 * storage, free space, MIME type and the pro version before starting ImportBeatTask. The task
 * decodes the MP3 to a temporary WAV file, converts that to mono while detecting the key, and
 * reports both stages as one 0–100 progress value to a dialog and an ongoing notification. A
 * second thread, sharing the task's volatile fields, estimates time remaining until onPostExecute
 * clears mIsRunning and installs the Beat on success.
 */
package com.evbelor.evbelor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.media.WaveImporter;
import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.AudioUtility;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.BugSense;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.FormatUtility;
import com.evbelor.evbelor.utility.SupportUtility;
import com.evbelor.evbelor.utility.VersionUtility;
import com.evbelor.evbelor.view.ImportBeatDialog;
import com.evbelor.evbelor.view.MusicPreviewDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

import javazoom.jl.converter.Converter;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.OutputChannels;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;

/**
 * Base activity for importing a Beat. The song list is provided
 * by subclasses.
 */
public class ImportBeatTab extends Activity {

	private static final int CONTEXT_IMPORT 	= 0;
	private static final int CONTEXT_PREVIEW 	= 1;

	/**
	 * Kept so onPause can dismiss a preview that is still open; it stays null until the first
	 * preview.
	 */
	private DialogFragment mMusicPreviewDialog;

	@Override
	protected void onPause() {
		super.onPause();
		if (mMusicPreviewDialog != null) {
			DialogUtility.safelyDismissDialog(mMusicPreviewDialog);
		}
	}

	/**
	 * Responds to a free version being detected
	 */
	protected void handleFreeVersionDetected() {
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Upgrade to Pro")
			.setMessage("With Tune Me Pro, you can sing to any song in your phone's library.\n\nAdd any .mp3 song as a background beat in Tune Me. Click below to get started.")
			.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evbelor.pro"));
		            startActivity(i);
		            DialogUtility.safelyDismissDialog(dialog);
				}
			})
			.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DialogUtility.safelyDismissDialog(dialog);
				}
			})
			.create();

		// Runs however the dialog closes, by either button or otherwise, so the parent always
		// leaves this tab afterwards; the cast assumes this activity is hosted inside ImportBeat.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ImportBeat parent = (ImportBeat) getParent();
				parent.switchToDefaultTab();
			}
		});
		dialog.show();
	}

	/**
	 * Creates the context menu for the specified song
	 * 
	 * @param menu		Menu to be created
	 * @param song		Song to create for
	 */
	protected void handleCreateContextMenu(ContextMenu menu, ImportableSong song) {
		// The item ids are the ones handleContextItemSelected switches on, so the two methods must
		// stay in step.
		menu.add(0, CONTEXT_IMPORT, 0, "Add to Tune Me");
		menu.add(0, CONTEXT_PREVIEW, 1, "Preview");
		menu.setHeaderTitle(song.getTitle());
	}

	/**
	 * Handles a selected context item
	 * 
	 * @param item		MenuItem selected
	 * @param song		Song the menu launched from
	 */
	protected void handleContextItemSelected(MenuItem item, ImportableSong song) {
		switch (item.getItemId()) {
			case CONTEXT_IMPORT :
				importBeat(song);
				break;
			case CONTEXT_PREVIEW :
				startActivityPreviewBeat(song);
				break;
		}
	}

	/**
	 * Imports the specified song
	 * 
	 * @param song		Song to import
	 */
	private void importBeat(ImportableSong song) {

		// Check that external storage is okay
		if (!FileUtility.isExternalPrepared()) {
			DialogUtility.showExternalStorageWarningDialog(this);
			return;
		}
		
		// Check that external storage has enough free space
		long spaceForSongaEstimate = new File(song.getDataPath()).length() * 4;
		// The estimate is four times the source file's size, so a 5,000,000-byte MP3 needs room
		// for 20,000,000 bytes; a missing file has length 0 and so passes this check.
		if (!FileUtility.isExternalStorageFreeToAddBeat(spaceForSongaEstimate)) {
			DialogUtility.showNotEnoughFreeSpaceDialog(
					this,
					"You don't have enough space on your device to add that song.\n\nYou can delete some of your recorded songs to free up more space and try again.\n\nUsed Space:");
			return;
		}

		// Analytics
		Analytics.importBeatStarted(song.getMimeType());

		// Check that the mime type is appropriate
		if (!mimeTypeIsImportable(song)) {
			new AlertDialog.Builder(this)
				.setTitle("Sorry")
				.setMessage("You can only add .mp3 songs to Tune Me.\n\nPress the help button below to learn how to add other songs.")
				.setPositiveButton("Help", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_FORMATS));
						DialogUtility.safelyDismissDialog(dialog);
					}
				})
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogUtility.safelyDismissDialog(dialog);
					}
				})
				.show();
			Analytics.importBeatBadMimeType(song.getMimeType());
			return;
		}
		
		// Check that the pro app exists
		if (VersionUtility.isProVersion(this)) {
			// When isProVersion returns false the method returns with no dialog; the list tab
			// shows the upgrade prompt instead.
			new ImportBeatTask(song).execute();
		}
	}

	protected boolean mimeTypeIsImportable(ImportableSong song) {
		String mimeType = song.getMimeType();
		if (mimeType == null) {
			return false;
		}
		// Prefix matching also accepts types that carry parameters after the base type; a null
		// type counts as not importable.
		return mimeType.startsWith("audio/mpeg") || mimeType.startsWith("audio/x-mpeg");
	}

	/**
	 * Shows a dialog to preview a song.
	 * 
	 * @param song		Song to preview
	 */
	private void startActivityPreviewBeat(ImportableSong song) {

		// Display a preview dialog
		Uri uri = Uri.parse(song.getDataPath());
		// The preview is built from the song's data path parsed as a Uri, and replaces any earlier
		// reference held in mMusicPreviewDialog.
		mMusicPreviewDialog = new MusicPreviewDialog(song.getTitle(), uri);
		mMusicPreviewDialog.show(getSupportFragmentManager());
	}

	/**
	 * Decodes the MP3 to wave, converts it to mono while detecting the key,
	 * and finally installs it as a beat.
	 */
	private class ImportBeatTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Stage tags sent as the first value of each publishProgress call; onProgressUpdate maps
		 * each stage into its share of the overall bar.
		 */
		private final int PROGRESS_DECODE 		= 2;
		private final int PROGRESS_DETECT_KEY 	= 3;

		/**
		 * Chosen at random once per task and used to post, replace and cancel this import's
		 * notification.
		 */
		private final int IMPORT_NOTIFICATION 	= (int) (Math.random() * Integer.MAX_VALUE);

		private ImportableSong mSong;
		private File mMp3File;
		private ImportBeatDialog mDialog;
		/**
		 * Both are filled from the first decoded frame's header and read later when the mono file
		 * is written and when the Beat is built.
		 */
		private int totalMp3Frames;
		private int mp3SampleRate;
		private int mDetectedKey;
		private int mCurrentProgress;
		/**
		 * Volatile because UpdateTimeRemaining reads these on its own thread while the UI thread
		 * writes them.
		 */
		private volatile boolean mIsRunning;
		private long mStartTime;
		private volatile String mTimeRemaining;

		public ImportBeatTask(ImportableSong song) {
			mSong = song;
			mMp3File = new File(song.getDataPath());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mStartTime = System.currentTimeMillis();
			mTimeRemaining = "0:00";
			mIsRunning = true;
			mDialog = new ImportBeatDialog();
			mDialog.show(getSupportFragmentManager());
			// Starts the once-a-second estimator; it ends itself when onPostExecute sets
			// mIsRunning to false.
			new Thread(new UpdateTimeRemaining()).start();
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {

			try {

				// Decode MP3
				long mp3FileLength = mMp3File.length();
				Decoder.Params params = new Decoder.Params();
				params.setOutputChannels(OutputChannels.BOTH);
				Converter.ProgressListener progressListener = new Converter.ProgressListener() {

					int progressUpdateInterval;
					int lastUpdateFrame;

					@Override
					public void decodedFrame(int framesCompleted, Header header, Obuffer frames) {
						// On the first frame the total is estimated from the header and file
						// length; the interval is 1% of it, so 10,000 frames publish about every
						// 100 frames, and under 100 frames the interval is 0 and every frame
						// publishes.
						if (totalMp3Frames <= 0) {
							totalMp3Frames = header.max_number_of_frames((int) mp3FileLength);
							progressUpdateInterval = totalMp3Frames / 100;
						}
						if (mp3SampleRate <= 0) {
							mp3SampleRate = header.frequency();
						}
						if (framesCompleted >= lastUpdateFrame + progressUpdateInterval) {
							publishProgress(PROGRESS_DECODE, (int) ((double) framesCompleted / totalMp3Frames * 100));
							lastUpdateFrame = framesCompleted;
						}
					}
					@Override
					public boolean converterException(Throwable t) {
						return true;
					}
					@Override
					public void converterUpdate(int updateID, int param1, int param2) { }
					@Override
					public void parsedFrame(int nFrameNumber, Header header) { }
					@Override
					public void readFrame(int nFrameNumber, Header header) { }
				};

				String tempFilePath = FileUtility.getTemporarySongPath();
				FileUtility.createParentDirectories(tempFilePath);
				InputStream is = new BufferedInputStream(new FileInputStream(mMp3File));
				Converter mp3Converter = new Converter();
				try {
					// Decodes the whole MP3 into the temporary WAV path; the finally block closes
					// the input stream even when decoding throws.
					mp3Converter.convert(is, tempFilePath, progressListener, params);
				} finally {
					is.close();
				}
				// Forces the decode stage to a full 100, since interval-based updates may stop
				// just short of the last frame.
				publishProgress(PROGRESS_DECODE, 100);

				// Convert to mono and detect the key in the process
				WaveImporter.ProgressListener keyDetectProgress = new WaveImporter.ProgressListener() {
					@Override
					public void onProgressUpdate(int percentComplete) {
						publishProgress(PROGRESS_DETECT_KEY, percentComplete);
					}
				};
				// Reads the temporary WAV written above, writes the mono file at the imported-beat
				// path, and returns the detected key that createBeatForImportedSong may use.
				mDetectedKey = WaveImporter.convertStereoToMono(
						new File(FileUtility.getTemporarySongPath()),
						new File(FileUtility.getAbsoluteFilepathForImportedBeat(mMp3File)),
						mp3SampleRate,
						true,
						keyDetectProgress);

				return true;
			}
			catch (Exception e) {
				BugSense.log(e);
				Analytics.importBeatFailed(e);
				return false;
			}
		}

		/**
		 * Builds the Beat record from the files this task produced: length comes from the mono
		 * WAV, sample rate from the decoded MP3, and the key either from detection or from the
		 * user's choice in the import dialog.
		 */
		private void createBeatForImportedSong(ImportableSong song) {
			String beatKey = UUID.randomUUID().toString();
			String title = FileUtility.createValidSongTitle(song);
			String artist = song.getArtist();
			String description = "";
			String genre = "";
			int length = AudioUtility.getWavFileLength(new File(FileUtility.getAbsoluteFilepathForImportedBeat(mMp3File)));
			int sampleRate = mp3SampleRate;
			String localFilepath = FileUtility.getLocalFilepathForImportedBeat(mMp3File);

			int keyNote;
			int keyMode;
			// Automatic detection supplies only a note, so the mode is fixed to major; a manual
			// choice takes both note and mode from the dialog.
			if (mDialog.isDetectAutomatically()) {
				keyNote = mDetectedKey;
				keyMode = AutotalentInterface.KEY_MODE_MAJOR;
			}
			else {
				keyNote = mDialog.getSelectedKeyNote();
				keyMode = mDialog.getSelectedKeyMode();
			}

			Beat beat = new Beat(beatKey, title, artist, description, genre,
					length, keyNote, keyMode, sampleRate, localFilepath, song.getAlbumID());
			BeatManager.installImportedBeat(ImportBeatTab.this, beat);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// On success the progress notification is replaced in place by the finished one, since
			// both use the same id.
			if (success)
				updateNotificationComplete();
			else
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(IMPORT_NOTIFICATION);
			DialogUtility.safelyDismissDialog(mDialog);
			// Stops the time-remaining loop, which exits after its current one-second sleep.
			mIsRunning = false;
			if (success) {
				createBeatForImportedSong(mSong);

				// Switch back to the default tab
				ImportBeat parent = (ImportBeat) getParent();
				parent.switchToDefaultTab();

				// Analytics
				int minutesElapsed = (int) ((System.currentTimeMillis() - mStartTime) / 1000 / 60);
				Analytics.importBeatSucceeded(minutesElapsed);
			}
			else if (!isFinishing()) {
				DialogUtility.showMessage(ImportBeatTab.this, "Sorry", 
						"Something went wrong and this song couldn't be added to Tune Me. If you haven't already, try adding it again.\n\n" +
						"We've been notified of the problem and are working hard to fix it.", "Ok");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			int progressType = progress[0];
			int progressValue = progress[1];
			switch (progressType) {
				case PROGRESS_DECODE :
					// Decode fills 0–80 and key detection fills 80–100: decode at 50 gives 40,
					// detection at 50 gives 90.
					mCurrentProgress = (int) (progressValue * 0.8);
					break;
				case PROGRESS_DETECT_KEY :
					mCurrentProgress = (int) (progressValue * 0.2) + 80;
					break;
				default :
					mCurrentProgress = progressValue;
			}
			// The text shown is whatever UpdateTimeRemaining last computed, so it can lag the bar
			// by up to a second.
			mDialog.setProgress(mCurrentProgress, mTimeRemaining);
			updateNotification(mCurrentProgress, false);
		}

		private class UpdateTimeRemaining implements Runnable {
			@Override
			public void run() {
				while (mIsRunning) {
					SystemClock.sleep(1000);
					// At 0 there is no rate to scale from, and at 100 nothing is left, so both
					// show zero.
					if (mCurrentProgress == 0 || mCurrentProgress == 100) {
						mTimeRemaining = "0:00";
					}
					else {
						// Elapsed seconds per percent times the percent left: 30 seconds at 40%
						// gives 0.75 per percent, so 60 × 0.75 = 45 seconds remain.
						int timePassed = (int) (System.currentTimeMillis() - mStartTime) / 1000;
						double ratio = (double) timePassed / mCurrentProgress;
						int timeLeft = (int) ((100 - mCurrentProgress) * ratio);
						mTimeRemaining = FormatUtility.getFormattedTime(timeLeft);
					}
				}
			}
		}

		private void updateNotification(int progress, boolean indeterminate) {
			RemoteViews content = new RemoteViews(getPackageName(), R.layout.import_beat_notification);
			content.setTextViewText(R.id.importnotification_songname, mSong.getTitle());
			content.setTextViewText(R.id.importnotification_progress_text, mTimeRemaining);
			content.setProgressBar(R.id.importnotification_progress_bar, 100, progress, indeterminate);
			Notification notification = new Notification(R.drawable.icon, "Tune Me", System.currentTimeMillis());
			notification.contentIntent = createNotificationIntent();
			notification.contentView = content;
			// Ongoing and not clearable, so the user cannot swipe it away while the import runs.
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(IMPORT_NOTIFICATION, notification);
		}

		private void updateNotificationComplete() {
			Notification notification = new Notification(R.drawable.icon, "Song Ready", System.currentTimeMillis());
			PendingIntent intent = createNotificationIntent();
			notification.setLatestEventInfo(ImportBeatTab.this, mSong.getTitle(), "Your song is ready.", intent);
			// Auto-cancel removes the finished notification once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(IMPORT_NOTIFICATION, notification);
		}

		private PendingIntent createNotificationIntent() {
			Intent intent = new Intent(ImportBeatTab.this, ImportBeat.class);
			// Brings an existing ImportBeat to the top instead of stacking a new one, clearing
			// activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return PendingIntent.getActivity(ImportBeatTab.this, 0, intent, 0);
		}
	}
}
