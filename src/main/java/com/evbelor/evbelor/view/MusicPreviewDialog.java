/*
 * Streams a preview of one song in a dialog with a play/pause button, a close button and a seek
 * bar that shows playback and buffering in percent. onCreateView builds a MediaPlayer for the URI
 * given to the constructor, prepares it asynchronously and starts a background thread. Every 100
 * ms that thread posts a message to a Handler, which refreshes the controls on the thread that
 * created it. Controls act on the player only once onPrepared has set the prepared flag, and
 * onDismiss stops the thread's loop and releases the player.
 */
package com.evbelor.evbelor.view;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evbelor.evbelor.R;
import com.evbelor.evbelor.base.BaseDialog;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;

public class MusicPreviewDialog extends BaseDialog
       implements DialogInterface.OnDismissListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Uri mPreviewUri;
    private String mSongName;
    private SeekBar mSeekBar;
    private TextView mTextView;
    private MediaPlayer mPlayer;
    private ImageView mButtonPlayPause;
    private ImageView mButtonClose;
    private boolean mIsSeeking = false;
    private Handler mHandler;
    private boolean mDialogIsAlive = true;
    private boolean mMediaPlayerPrepared = false;

    private static final int MESSAGE_UPDATE_SEEK_BAR = 10;

    public MusicPreviewDialog(String songName, Uri previewUri) {
        super();
        mSongName = songName;
        mPreviewUri = previewUri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_music_preview);

        // It is created without a looper argument, so it binds to the thread running onCreateView,
        // and updateControls runs there rather than on the update thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_UPDATE_SEEK_BAR:
                        updateControls();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        mSeekBar = (SeekBar)v.findViewById(R.id.preview_dialog_seekbar);
        mButtonPlayPause = (ImageView)v.findViewById(R.id.preview_dialog_playpause);
        mButtonClose = (ImageView)v.findViewById(R.id.preview_dialog_close);
        mTextView = (TextView)v.findViewById(R.id.preview_dialog_text);

        mSeekBar.setOnSeekBarChangeListener(this);
        mButtonPlayPause.setOnClickListener(this);
        mButtonClose.setOnClickListener(this);

        mTextView.setText("Loading...");
        setTitle(mSongName);

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(getActivity(), mPreviewUri);
        }
        catch (Exception e) {
            mTextView.setText("Can't preview this beat");
            // A null player skips all the setup below and keeps every control inert, because
            // isPlayerControllable checks for null.
            mPlayer = null;
        }
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepareAsync();
        }

        // It is started even when the source failed, so the seek bar and icon still get refreshed
        // to their idle state.
        new SeekBarUpdateThread().start();

        return v;
    }

    /** This is the call back from the play/pause and close buttons */
    @Override
    public void onClick(View v) {
        if (v == mButtonPlayPause) {
            if (isPlayerControllable()) {
                if (mPlayer.isPlaying())
                    mPlayer.pause();
                else
                    mPlayer.start();
            }

            // Refreshes the icon at once instead of waiting up to 100 ms for the next tick.
            updateControls();
        }
        else if (v == mButtonClose) {
            dismiss();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mTextView.setText("");
        // The next tick overwrites this value, because updateControls then sets the real position.
        mSeekBar.setProgress(100);
        mMediaPlayerPrepared = true;
        mediaPlayer.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // start is called only on a player that is already playing, so a seek made while paused
        // leaves playback paused.
        if (isPlayerControllable() && mPlayer.isPlaying())
            mPlayer.start();
        updateControls();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        mSeekBar.setSecondaryProgress(percent);
    }

    /** Every dismissal ends here: the close button, the back key and a touch outside. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        mDialogIsAlive = false;

        if (mPlayer != null) {
            mPlayer.release();
        }
        // Clearing the reference makes isPlayerControllable false. A tick the thread sends after
        // its last loop check then shows the idle state instead of using a released player.
        mPlayer = null;

        super.onDismiss(dialog);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mTextView.setText("Can't preview this beat");
        return false;
    }

    private boolean isPlayerControllable() {
        return mPlayer != null && mMediaPlayerPrepared;
    }

    private void updateControls() {
        if (!mIsSeeking) {
            if (isPlayerControllable()) {
                int position = mPlayer.getCurrentPosition();
                int duration = mPlayer.getDuration();
                // Position 30000 ms of 120000 ms gives 25.0, which is shown as 25.
                double progress = (double)position / (double)duration * 100.0;
                mSeekBar.setProgress((int)progress);
            }
            else {
                mSeekBar.setProgress(0);
            }
        }

        if (isPlayerControllable() && mPlayer.isPlaying())
            mButtonPlayPause.setImageResource(R.drawable.devic_button_pause);
        else
            mButtonPlayPause.setImageResource(R.drawable.devic_button_play);
    }

    /** This thread updates the play/pause button and the seek bar */
    private class SeekBarUpdateThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (mDialogIsAlive) {
                SystemClock.sleep(100);
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_SEEK_BAR);
            }
        }
    }

    ///// SEEK BAR LISTENERS

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While this flag is set, updateControls leaves the progress alone, so the ticks don't
        // pull the thumb away from the user's finger.
        mIsSeeking = true;
        updateControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsSeeking = false;
        if (isPlayerControllable()) {
            // Progress 25 on a 120000 ms track gives 0.25 * 120000 = 30000 ms.
            double position_pct = (double)seekBar.getProgress() / 100.0;
            double duration_ms = mPlayer.getDuration();
            int position = (int)(position_pct * duration_ms);

            mPlayer.seekTo(position);
        }

        updateControls();
    }
}
