/*
 * Records a vocal take, optionally over a chosen background beat, and turns it into a saved song
 * file that is returned to the caller as an activity result. Choosing a beat in the spinner
 * prepares a MediaPlayer and sets the key spinners. The record button starts a WaveRecorder
 * writing to a temporary file, starts the beat, and starts a thread that watches free space. While
 * recording, a position listener records drift between wall-clock time and recorded audio in
 * mDelayInfo. When the recorder reports through mHandler, AutotalentTask reads the temporary take
 * and the beat, applies the drift corrections, optional pitch correction and the mix, writes the
 * song to mFilePath, stores a database row, sets the result and finishes.
 */
package com.evbelor.evbelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.base.BaseActivity;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.data.PersistedSong;
import com.evbelor.evbelor.data.SongDAO;
import com.evbelor.evbelor.media.WaveIn;
import com.evbelor.evbelor.media.WaveOut;
import com.evbelor.evbelor.media.WaveRecorder;
import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.AudioUtility;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.BugSense;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.IntentUtility;
import com.evbelor.evbelor.utility.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.robotmedia.billing.BillingController;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;

public class NewSong extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Samples per mixing chunk, and also the recorder's notification period, so each drift
	 * notification covers one chunk; DelayInfo frame locations are therefore multiples of this
	 * value, which lets the mixing loop find them with an exact equality test.
	 */
	private static final int MIXING_BUFFER_SIZE = 8192;

	/**
	 * Result codes passed to setResult; RESULT_SUCCESS is the only one that comes with an intent,
	 * carrying RESULT_FILE_PATH.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILURE_IO = 2;
	public static final int RESULT_FAILURE_AUDIO = 3;
	public static final int RESULT_CANCELLED = 4;
	public static final int RESULT_OUT_OF_SPACE = 5;
	public static final int RESULT_REROUTE_GET_MORE_BEATS = 6;

	public static final String RESULT_FILE_PATH = "result_file_path";
	/**
	 * Intent extra holding a beat key; a matching installed beat is preselected when the screen
	 * opens.
	 */
	public static final String KEY_PARAM_BEATID = "key_beat_id";

	/**
	 * Target of the final mix, built from the song name when recording starts; it is deleted if
	 * recording or mixing fails.
	 */
	private String mFilePath;

	/**
	 * Decides whether the record button and the Back key start or stop a take.
	 */
	private boolean mStateRecording = false;
	private WaveRecorder mRecorder;
	/**
	 * True from the moment the beat starts during recording until the player's completion
	 * callback; the volume warning is shown only while it is set.
	 */
	private boolean mBackgroundBeatPlaying = false;

	private View mVolumeWarning;
	private ProgressDialog mProgressDialog;
	private Button mButtonRecord;
	private ImageView mButtonRecordImage;
	private Spinner mSpinnerBeat;
	private Spinner mSpinnerKeyNote;
	private Spinner mSpinnerKeyMode;
	private EditText mTextCenter;
	private CompoundButton mTogglePitchCorrection;
	private Handler mHandler;
	private MediaPlayer mPlayer;
	private String mBeatFilepath;
	private long mRecordStartTime;
	/**
	 * Drift corrections in the order they were found; the mixing loop consumes them front to back
	 * by frame location.
	 */
	private ArrayList<DelayInfo> mDelayInfo;
	private List<Beat> mBeatInfo;
	private Beat mSelectedBeat;

	/**
	 * Kept current by HeadsetActionReceiver; with headphones in, no volume warning is shown.
	 */
	private boolean mHeadphonesPluggedIn = false;
	private HeadsetActionReceiver mHeadsetActionReceiver;

	private RecordingSpaceCheckerThread mRecordingSpaceCheckerThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_song);

		View layoutBackground = findViewById(R.id.newsong_background);

		mSpinnerKeyNote = (Spinner) findViewById(R.id.newsong_spinner_keynote);
		mSpinnerKeyMode = (Spinner) findViewById(R.id.newsong_spinner_keymode);
		mSpinnerBeat = (Spinner) findViewById(R.id.newsong_spinner_beat);
		mTextCenter = (EditText) findViewById(R.id.newsong_text_main);
		mButtonRecord = (Button) findViewById(R.id.newsong_button_record);
		mButtonRecordImage = (ImageView) findViewById(R.id.newsong_button_record_image);
		mTogglePitchCorrection = (CompoundButton) findViewById(R.id.newsong_toggle_pitch_correction);
		mVolumeWarning = findViewById(R.id.volume_warning);

		// Freestyle starts with the user's default key; choosing a beat later overrides this with
		// the beat's key.
		mSpinnerKeyNote.setSelection(Preferences.getDefaultKeyNote(this));
		mSpinnerKeyMode.setSelection(Preferences.getDefaultKeyMode(this));

		// Touching anywhere outside the song name field takes focus away from it (see onTouch).
		layoutBackground.setOnTouchListener(this);
		mSpinnerBeat.setOnTouchListener(this);
		mSpinnerKeyNote.setOnTouchListener(this);
		mSpinnerKeyMode.setOnTouchListener(this);
		mSpinnerBeat.setOnItemSelectedListener(this);
		mButtonRecord.setOnClickListener(this);

		// messages sent by the wave recorder
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WaveRecorder.MESSAGE_SUCCESS: {
					onRecordingFinished();
					break;
				}
				case WaveRecorder.MESSAGE_FAILURE_IO: {
					onErrorIO();
					break;
				}
				case WaveRecorder.MESSAGE_FAILURE_AUDIO: {
					onErrorAudio();
					break;
				}
				default: {
					break;
				}
				}
			}
		};

		// Also reads the intent extras, so a beat key passed by the caller is applied here.
		fillDataBackgroundBeats();

		mHeadsetActionReceiver = new HeadsetActionReceiver();
		// The headset intent is sticky, so registering delivers the current plug state right away.
		this.registerReceiver(mHeadsetActionReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		Preferences.doPreRecordMessage(this);
		
		// track usage
		Analytics.newSong();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// recorder step 4: make sure to release any resources
		this.unregisterReceiver(mHeadsetActionReceiver);

		if (mRecorder != null) {
			mRecorder.cleanup();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		// delete the temporary recording file
		File fileTemp = new File(FileUtility.getTemporarySongPath());
		fileTemp.delete();

		if (mRecordingSpaceCheckerThread != null) {
			mRecordingSpaceCheckerThread.cleanup();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back during recording stops the recorder and the beat instead of leaving, so the
			// finish path still mixes and saves the take.
			if (!mStateRecording) {
				setResult(RESULT_CANCELLED);
				finish();
			} else if (mRecorder != null) {
				mRecorder.stopRecording();
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
				}
			}

			ret = true;
			break;
		}
		// The warning check runs before the key is passed to super.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			checkVolumeLevel(false);
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		default: {
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		}

		return ret;
	}

	/**
	 * Spinner entries are Freestyle at index 0, installed beats at 1..n and "Get More Beats..."
	 * last, so position p maps to mBeatInfo.get(p - 1); with 3 beats there are 5 entries,
	 * positions 1 to 3 are beats and 4 reroutes.
	 */
	private void fillDataBackgroundBeats() {
		mBeatInfo = BeatManager.getInstalledBeats(this);

		String[] list = new String[mBeatInfo.size() + 2];

		list[0] = "Freestyle";
		list[list.length - 1] = "Get More Beats...";
		for (int i = 0; i < mBeatInfo.size(); i++) {
			list[i + 1] = mBeatInfo.get(i).getTitle();
		}

		String[] from = { "text" };
		int[] to = { android.R.id.text1 };

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		for (String s : list) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("text", s);
			data.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.simple_spinner_item, from,
				to);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mSpinnerBeat.setAdapter(adapter);
		mSpinnerBeat.setSelection(0);

		Bundle extras = getIntent().getExtras();
		// There is no break, so if several beats share the key the last match is selected.
		String beatKeyLoadOnStart = extras.getString(KEY_PARAM_BEATID);
		if (beatKeyLoadOnStart != null) {
			int idx = 0;
			for (Beat b : mBeatInfo) {
				if (b.getBeatKey().equals(beatKeyLoadOnStart)) {
					mSpinnerBeat.setSelection(idx + 1);
				}
				idx++;
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (view != mTextCenter) {
			mTextCenter.clearFocus();
		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// The last entry is always "Get More Beats...", whatever the number of beats.
		int lastItem = adapterView.getCount() - 1;

		// Freestyle drops the player and beat path, so recording and mixing use the preference
		// sample rate and no beat.
		if (position == 0) {
			// free style
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = null;
			mBeatFilepath = null;
			mSelectedBeat = null;
			mSpinnerKeyNote.setEnabled(true);
			mSpinnerKeyMode.setEnabled(true);
			mSpinnerKeyNote.setSelection(Preferences.getDefaultKeyNote(this));
			mSpinnerKeyMode.setSelection(Preferences.getDefaultKeyMode(this));
			updateSongName(null);
		} else if (position == lastItem) {
			// get more beats
			setResult(RESULT_REROUTE_GET_MORE_BEATS);
			finish();
		} else if (!FileUtility.isExternalPrepared()) {
			DialogUtility.showExternalStorageWarningDialog(this);
			selectFreestyle();
		} else {
			Beat selected = mBeatInfo.get(position - 1);

			// update beats
			mBeatFilepath = FileUtility.getBeatFilepath(selected);
			mSelectedBeat = selected;

			// Refund is checked before purchase state, and both before the file check; any failure
			// resets to Freestyle and shows a message.
			if (selected.isPaid() && BeatManager.isRefundedOrCancelled(this, selected)) {
				selectFreestyle();

				DialogUtility.showMessage(this, "Beat Refunded",
						"We cancelled or refunded your order for that beat.", "Ok");
			} else if (selected.isPaid() && !BillingController.isPurchasedNet(this, selected.getBeatKey())) {
				selectFreestyle();

				DialogUtility
						.showMessage(
								this,
								"Not Purchased",
								"Our records show that you haven't purchased that beat yet. Try going back to the My Beats page and reinstalling it.",
								"Ok");
			} else if (!BeatManager.isValidBeatFile(this, selected, mBeatFilepath)) {
				selectFreestyle();

				DialogUtility.showMessage(this, R.string.dialog_badbeat_title, R.string.dialog_badbeat_message, R.string.ok);
			} else {
				// If preparing fails, mPlayer ends up null, so no beat plays while recording, yet
				// mBeatFilepath stays set and the mixer still reads the beat file.
				try {
					if (mPlayer != null) {
						mPlayer.release();
					}
					mPlayer = new MediaPlayer();
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mBackgroundBeatPlaying = false;
							checkVolumeLevel(false);
						}
					});
					mPlayer.setDataSource(mBeatFilepath);
					mPlayer.prepare();
				} catch (Exception e) {
					BugSense.log(e);
					Analytics.newSongRecordingFailed(e);
					
					if (mPlayer != null) {
						mPlayer.release();
					}
					mPlayer = null;
				}

				mSpinnerKeyNote.setSelection(mBeatInfo.get(position - 1).getKeyNote());
				mSpinnerKeyMode.setSelection(mBeatInfo.get(position - 1).getKeyMode());

				// Key spinners stay editable only for imported beats; other beats lock the key
				// they carry.
				boolean enabled = selected.isImported();
				mSpinnerKeyNote.setEnabled(enabled);
				mSpinnerKeyMode.setEnabled(enabled);

				updateSongName(selected);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	/**
	 * HoloEverywhere's Spinner reports a selection from inside its layout pass, which drops a new
	 * selection made by the listener; made after that pass, the reset to Freestyle sticks.
	 */
	private void selectFreestyle() {
		mSpinnerBeat.post(new Runnable() {
			@Override
			public void run() {
				mSpinnerBeat.setSelection(0);
			}
		});
	}

	private void updateSongName(Beat beat) {
		mTextCenter.setText(FileUtility.createSongNameForBeat(beat));
	}

	/**
	 * Recording, the space check and mixing all call this, so the take and the beat are handled at
	 * the same rate.
	 */
	private int getSampleRateForBeat(Beat beat) {
		return beat != null ? beat.getSampleRate() : Preferences.getSelectedSampleRate(this);
	}

	@Override
	public void onClick(View view) {
		if (view == mButtonRecord) {
			mTextCenter.clearFocus();

			if (!mStateRecording) {
				int sampleRate = getSampleRateForBeat(mSelectedBeat);

				if (!FileUtility.isExternalPrepared()) {
					DialogUtility.showExternalStorageWarningDialog(this);
				} else if (!FileUtility.isExternalStorageFreeToStartRecording(sampleRate)) {
					DialogUtility
							.showNotEnoughFreeSpaceDialog(
									this,
									"You don't have enough space on your device to record new songs.\n\nYou can delete some of your recorded songs to free up more space and try again.\n\nUsed Space:");
				} else {
					// Concatenating with an empty string turns the editable text into a String.
					String sanitizedFileName = mTextCenter.getText() + "";
					if (!FileUtility.isValidSongFilename(sanitizedFileName)) {
						DialogUtility.showMessage(this, "Hold On",
								"You can only use letters and numbers in your song names.", "Ok");
					} else {
						// prepare

						mFilePath = FileUtility.getSongPath(sanitizedFileName);
						mSpinnerBeat.setEnabled(false);
						mSpinnerKeyNote.setEnabled(false);
						mSpinnerKeyMode.setEnabled(false);
						mTogglePitchCorrection.setEnabled(false);

						// reset the recording text area
						int color = mTextCenter.getTextColors().getDefaultColor();
						mTextCenter.setText(R.string.newsong_text_recording);
						mTextCenter.setEnabled(false);
						mTextCenter.clearFocus();
						mTextCenter.setTextColor(color);

						// update the button
						mButtonRecord.setText(R.string.newsong_button_record_stop);
						mButtonRecordImage.setImageResource(R.drawable.record_button_on);
						mStateRecording = true;

						// start all the background threads/processes
						try {
							// Stops the recorder when free space is about to run out; see
							// isOutOfSpace in onPostExecute.
							mRecordingSpaceCheckerThread = new RecordingSpaceCheckerThread(
									sampleRate);
							mRecordingSpaceCheckerThread.start();
							// recorder step 1: create the recorder (don't
							// forget the proper parameters!)
							mDelayInfo = new ArrayList<DelayInfo>(10);
							mRecorder = createWaveRecorder(sampleRate);

							// Taken before the recorder and the beat start; the drift listener
							// measures wall-clock time from this point.
							mRecordStartTime = System.currentTimeMillis();

							// recorder step 2: start recording!
							mRecorder.startRecording();

							if (mPlayer != null) {
								mPlayer.start();
								mBackgroundBeatPlaying = true;
							}
							
							if (mSelectedBeat != null) {
								Analytics.newSongRecordingStarted(mSelectedBeat.getBeatKey());
							}
						} catch (IOException ex) {
							BugSense.log(ex);
							Analytics.newSongRecordingFailed(ex);
							
							// delete any corrupted files
							exitFromRecordingError(RESULT_FAILURE_AUDIO);
						}

						// force is true here, so if the beat is playing through the speaker the
						// volume is lowered instead of only warning.
						checkVolumeLevel(true);
					}
				}
			} else {
				// The button stays disabled; when the recorder reports success,
				// onRecordingFinished starts mixing.
				mButtonRecord.setEnabled(false);
				mButtonRecordImage.setEnabled(false);
				mButtonRecordImage.setImageResource(R.drawable.record_button_off);
				mStateRecording = false;

				// recorder step 3: stop recording!
				if (mRecorder != null) {
					mRecorder.stopRecording();
				}

				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.new_song_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result;

		if (id == R.id.menu_newsong_settings) {
			IntentUtility.startActivitySettings(this);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void checkVolumeLevel(boolean force) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxDeviceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A third of the device maximum, truncated; with a maximum of 15 this is 5.
		int bestMaxVolume = (int) (maxDeviceVolume / 3.0);

		// Too loud means the beat plays through the speaker at more than bestMaxVolume; otherwise
		// a visible warning fades out.
		if (mBackgroundBeatPlaying && !mHeadphonesPluggedIn && (currentVolume > bestMaxVolume)) {
			if (force) {
				Toast.makeText(this, "Lowering volume to avoid static", Toast.LENGTH_LONG)
						.show();
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, bestMaxVolume,
						AudioManager.FLAG_SHOW_UI);
			} else if (mVolumeWarning.getVisibility() == View.GONE) {
				mVolumeWarning.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));

				mVolumeWarning.setVisibility(View.VISIBLE);
			}
		} else if (mVolumeWarning.getVisibility() == View.VISIBLE) {
			mVolumeWarning.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			mVolumeWarning.setVisibility(View.GONE);
		}
	}

	/**
	 * Records into the temporary path; the position listener compares elapsed wall-clock time with
	 * the amount of audio recorded.
	 */
	private WaveRecorder createWaveRecorder(final int sampleRate) throws IOException {
		WaveRecorder waveRecorder = new WaveRecorder(mHandler,
				FileUtility.getTemporarySongPath(), sampleRate);

		waveRecorder.getAudioRecord().setPositionNotificationPeriod(MIXING_BUFFER_SIZE);
		waveRecorder.getAudioRecord().setRecordPositionUpdateListener(
				new AudioRecord.OnRecordPositionUpdateListener() {

					// Frames recorded so far, counted one notification period at a time.
					int currentFrame = 0;
					int sumAdjustments = 0;
					int initAdjustmentMetric = 0;
					int initAdjustmentMetricCount = 0;
					private boolean initAdjustmentMade = false;

					// tracks drift between the recording and the beat playback
					@Override
					public void onPeriodicNotification(AudioRecord recorder) {
						if (mBeatFilepath != null) {
							// Milliseconds since mRecordStartTime, taken as the beat's playback
							// position.
							int playerPosition = (int) (System.currentTimeMillis() - mRecordStartTime);

							currentFrame += MIXING_BUFFER_SIZE;

							// At 44100 Hz the first notification gives 8192 frames, so 1000 * 8192
							// / 44100 = 185 ms.
							int currentMillisecond = (int) (1000 * ((double) currentFrame / (double) sampleRate));

							// Positive when wall-clock time runs ahead of the recorded audio,
							// after subtracting corrections already counted.
							int delay = playerPosition - currentMillisecond - sumAdjustments;

							// During the first 3000 ms the delays are only summed, and at the
							// first period past that point its delay joins them and their average
							// is applied once as a baseline offset.
							if (currentMillisecond < 3000) {
								initAdjustmentMetric += delay;
								initAdjustmentMetricCount++;
							} else if (!initAdjustmentMade) {
								initAdjustmentMetric += delay;
								initAdjustmentMetricCount++;
								sumAdjustments += (int) ((double) initAdjustmentMetric / initAdjustmentMetricCount);
								initAdjustmentMade = true;
							} else if (delay > 200 || delay < -200) {
								sumAdjustments += delay;

								mDelayInfo.add(new DelayInfo(currentFrame, delay, sampleRate));
							}
						}
					}

					@Override
					public void onMarkerReached(AudioRecord recorder) {
					}
				});

		return waveRecorder;
	}

	/**
	 * Runs when the recorder reports success, after either the button, Back or the space checker
	 * stopped it.
	 */
	private void onRecordingFinished() {
		if (mRecordingSpaceCheckerThread != null) {
			mRecordingSpaceCheckerThread.cleanup();
		}

		if (mRecorder != null) {
			// recorder step 4: make sure to release any resources
			mRecorder.cleanup();
			mRecorder = null;
		}

		new AutotalentTask().execute(mFilePath);
	}

	private void onErrorIO() {
		exitFromRecordingError(RESULT_FAILURE_IO);
	}

	private void onErrorAudio() {
		exitFromRecordingError(RESULT_FAILURE_AUDIO);
	}

	/**
	 * Deletes the song file, releases the recorder and finishes with the given code; the temporary
	 * take is left for onDestroy.
	 */
	private void exitFromRecordingError(int resultCode) {
		// delete any corrupted files
		File fileBad = new File(mFilePath);
		fileBad.delete();

		if (mRecorder != null) {
			// recorder step 4: make sure to release any resources
			mRecorder.cleanup();
		}

		setResult(resultCode);
		finish();
	}

	/**
	 * Polls about once a second and stops the recorder when the elapsed time comes within a
	 * 10-unit margin of the available recording time.
	 */
	public class RecordingSpaceCheckerThread extends Thread {
		private int mSampleRate;
		private boolean mIsAlive;
		private boolean mOutOfSpace;

		public RecordingSpaceCheckerThread(int sampleRate) {
			mSampleRate = sampleRate;
			mIsAlive = true;
			mOutOfSpace = false;
		}

		@Override
		public void run() {
			// elapsedTime counts one-second sleeps, so availableTime is compared as a count of
			// seconds.
			long availableTime = AudioUtility.getAvailableRecordingTime(mSampleRate);
			long elapsedTime = 0;

			while (mIsAlive) {
				long elapsedTimeWithBuffer = elapsedTime + 10;
				if (elapsedTimeWithBuffer > availableTime) {
					// While mRecorder is null the loop keeps running and does not flag out of
					// space.
					if (mRecorder != null) {
						mRecorder.stopRecording();
						mOutOfSpace = true;
						mIsAlive = false;
					}
				}

				SystemClock.sleep(1000);
				elapsedTime++;
			}
		}

		public void cleanup() {
			mIsAlive = false;
		}

		/**
		 * Read by onPostExecute, where out of space takes precedence over the mixing result.
		 */
		public boolean isOutOfSpace() {
			return mOutOfSpace;
		}
	}

	/**
	 * One drift correction: where it applies in recorded frames, and its size turned from
	 * milliseconds into frames.
	 */
	private class DelayInfo {
		private int mFrameLocation;
		private int mDelayInFrames;

		public DelayInfo(int start, int delayInMilliseconds, int sampleRate) {
			mFrameLocation = start;
			// At 44100 Hz, 250 ms becomes 250 * 44100 / 1000 = 11025 frames; negative delays keep
			// their sign.
			mDelayInFrames = (int) ((double) delayInMilliseconds * sampleRate / 1000.);
		}

		public int getFrameLocation() {
			return mFrameLocation;
		}

		public int getDelayInFrames() {
			return mDelayInFrames;
		}
	}

	/**
	 * Mixes the take and beat off the UI thread, reports percent done to the dialog, then sets the
	 * activity result and finishes.
	 */
	private class AutotalentTask extends AsyncTask<String, Integer, Void> {
		// RESULT_FAILURE_IO or RESULT_FAILURE_AUDIO when mixing fails
		private int mMixingResult = RESULT_SUCCESS;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(NewSong.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (isPitchCorrectionEnabled()) {
				mProgressDialog.setTitle(R.string.dialog_pitchcorrect_title);
				mProgressDialog.setMessage(getResources().getString(
						R.string.dialog_pitchcorrect_message));
			} else {
				mProgressDialog.setTitle(R.string.dialog_pitchcorrect_disabled_title);
				mProgressDialog.setMessage(getResources().getString(
						R.string.dialog_pitchcorrect_disabled_message));
			}
			// The dialog cannot be cancelled, so it stays up until onPostExecute.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// setup all of the different files required for mixing/transcoding
			// (does not actually read anything into memory!)
			String wavFullTempPath = FileUtility.getTemporarySongPath();
			String wavBeatPath = mBeatFilepath;
			String wavOutPath = params[0];

			WaveIn waveInCircular = null;
			WaveIn waveInLinear = null;
			WaveOut waveOutTarget = null;
			int availSamples, sampleRate;
			int currentFrame, i;

			try {
				sampleRate = getSampleRateForBeat(mSelectedBeat);

				FileUtility.createParentDirectories(wavOutPath);

				waveOutTarget = new WaveOut(wavOutPath, sampleRate);
				waveInCircular = new WaveIn(wavFullTempPath, sampleRate);
				if (wavBeatPath != null) {
					waveInLinear = new WaveIn(wavBeatPath, sampleRate);
				}

				// Total recorded samples, used only for the progress percentage.
				availSamples = waveInCircular.getNumSamples();

				if (isPitchCorrectionEnabled()) {
					AutotalentInterface.init(sampleRate,
							mSpinnerKeyNote.getSelectedItemPosition(),
							mSpinnerKeyMode.getSelectedItemPosition());
				}

				short[] samplesFullChannel = new short[MIXING_BUFFER_SIZE];
				short[] samplesBGMChannel = new short[MIXING_BUFFER_SIZE];
				int samplesRead = 0;
				int samplesReadTotal = 0;
				int samplesBeatDelayNum = 0;
				int samplesNum = mDelayInfo.size();
				currentFrame = 0;

				int volumeIndex = Preferences.getRecordVolume(NewSong.this);
				// The volume preference is an index into VOICE_VOLUME_MULTIPLIERS; it scales the
				// voice only where beat samples are mixed in.
				double multiplier = VOICE_VOLUME_MULTIPLIERS[volumeIndex];

				do {
					// check if we need to add in a delay
					if (mBeatFilepath != null && samplesBeatDelayNum < samplesNum) {
						DelayInfo delayInfo = mDelayInfo.get(samplesBeatDelayNum);

						if (delayInfo.getFrameLocation() == currentFrame) {
							int delay = delayInfo.getDelayInFrames();

							// Positive delay: that many beat frames go straight to the output with
							// no voice, padded with silence if the beat runs short, so the beat
							// moves ahead of the voice.
							if (delay > 0) {
								short[] delayFrames = new short[delay];
								int readFrameCount = waveInLinear.readData(delayFrames, delay);
								if (readFrameCount >= 0) {
									waveOutTarget.writeData(delayFrames, readFrameCount);
									waveOutTarget.writeData(
											new short[delay - readFrameCount], delay
													- readFrameCount);
								} else {
									waveOutTarget.writeData(new short[delay], delay);
								}
							} else {
								// Negative delay: that many recorded voice frames are read and
								// discarded, so the voice moves ahead of the beat.
								delay *= -1;
								delay = Math.max(0, delay);

								// take out the delay from the recording
								short[] waste = new short[delay];
								waveInCircular.readData(waste, delay);
							}

							samplesBeatDelayNum++;
						}
					}

					// currentFrame counts chunks, not samples actually read, matching how the
					// listener counted frames.
					currentFrame += MIXING_BUFFER_SIZE;

					samplesRead = waveInCircular.readData(samplesFullChannel, MIXING_BUFFER_SIZE);

					if (isPitchCorrectionEnabled()) {
						// Pitch correction works in place on the voice chunk before any mixing.
						AutotalentInterface.run(samplesFullChannel, samplesRead, true);
					}

					if (mBeatFilepath != null) {
						int samplesReadBGM = waveInLinear.readData(samplesBGMChannel, samplesRead);
						// Past the end of the beat only the overlapping samples are mixed; the
						// rest of the voice is written without the multiplier.
						int minReadSamples = Math.min(samplesRead, samplesReadBGM);

						for (i = 0; i < minReadSamples; i++) {
							// do a very simple weighted average of the two samples
							samplesFullChannel[i] = (short) (0.75f * samplesFullChannel[i]
									* multiplier + 0.25f * samplesBGMChannel[i]);
						}
					}

					waveOutTarget.writeData(samplesFullChannel, samplesRead);

					samplesReadTotal += samplesRead;

					// After 22050 of 88200 samples the dialog shows 25.
					publishProgress((int) (((double) samplesReadTotal / (double) availSamples) * 100));
				} while (samplesRead > 0);

				if (isPitchCorrectionEnabled()) {
					AutotalentInterface.destroy();
				}

				waveOutTarget.writeHeaderAndClose();

				File song = new File(wavOutPath);
				// Runs after the header is written, so the file's modified time is used as the
				// recorded timestamp.
				persistSongData(song, mSelectedBeat);
			} catch (IOException ex) {
				BugSense.log(ex);
				Analytics.newSongAutotalentFailed(ex);
				mMixingResult = RESULT_FAILURE_IO;
			} catch (Exception ex) {
				BugSense.log(ex);
				Analytics.newSongAutotalentFailed(ex);
				mMixingResult = RESULT_FAILURE_AUDIO;
			} finally {

				try {
					if (waveInCircular != null) {
						// recorder step 4: make sure to close the file
						waveInCircular.close();
					}
				} catch (IOException ex) {
				}

				try {
					if (waveInLinear != null) {
						// recorder step 4: make sure to close the file
						waveInLinear.close();
					}
				} catch (IOException ex) {
				}

				if (waveOutTarget != null) {
					waveOutTarget.close();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed only while the activity is not already finishing.
			if (!isFinishing()) {
				DialogUtility.safelyDismissDialog(mProgressDialog);
			}

			// Out of space wins even when mixing succeeded, so no file path is returned in that
			// case.
			if (mRecordingSpaceCheckerThread != null && mRecordingSpaceCheckerThread.isOutOfSpace()) {
				setResult(RESULT_OUT_OF_SPACE);
			} else if (mMixingResult != RESULT_SUCCESS) {
				// the song could not be mixed, so its broken file is dropped
				new File(mFilePath).delete();
				setResult(mMixingResult);
			} else {
				// prepare the result that will be returned
				Intent resultIntent = new Intent();
				resultIntent.putExtra(RESULT_FILE_PATH, mFilePath);

				setResult(RESULT_SUCCESS, resultIntent);
			}

			finish();
		}

		private void persistSongData(File song, Beat beat) {
			// recorded date and album id
			long recordedTimestamp = song.lastModified();
			// Freestyle songs are stored with album id -1.
			int recordedAlbumId = beat != null ? beat.getAlbumID() : -1;

			PersistedSong persistedSong = new PersistedSong(recordedTimestamp, recordedAlbumId);

			// persist into db
			SongDAO dao = new SongDAO(NewSong.this);
			dao.createPersistedSong(persistedSong);
			dao.release();
		}
	}

	private boolean isPitchCorrectionEnabled() {
		return mTogglePitchCorrection.isChecked();
	}

	/**
	 * Tracks whether headphones are plugged in, from the system headset broadcasts.
	 */
	private class HeadsetActionReceiver extends BroadcastReceiver {

		private static final String EXTRA_STATE = "state";
		private static final int STATE_PLUGGED = 1;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra is treated as plugged in.
			int state = intent.getIntExtra(EXTRA_STATE, STATE_PLUGGED);

			mHeadphonesPluggedIn = (state == STATE_PLUGGED);

			// The sticky broadcast delivered at registration only sets the flag; later plug
			// changes also re-check the volume warning.
			if (!isInitialStickyBroadcast()) {
				checkVolumeLevel(false);
			}
		}
	}

	/**
	 * Voice gain per record-volume preference index; index 2 leaves the voice at its recorded
	 * level.
	 */
	private static final double[] VOICE_VOLUME_MULTIPLIERS = {
			2.0,
			1.5,
			1.0,
			0.75,
			0.5
	};
}
