/*
 * Shows a non-cancelable installing dialog with a progress bar, a time-remaining label and a
 * choice between automatic key detection and picking a key by hand. onCreateView inflates the
 * layout and caches the widgets. The caller then pushes progress through setProgress and reads the
 * user's choice back through isDetectAutomatically and the two spinner getters. Those methods use
 * the cached widgets, so they work only after onCreateView has run.
 */
package com.evbelor.evbelor.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.evbelor.evbelor.R;
import com.evbelor.evbelor.base.BaseDialog;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;

public class ImportBeatDialog extends BaseDialog implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mRadioGroup;
    private ProgressBar mProgress;
    private TextView mTextProgress;
    private TextView mTextTimeLeft;
    private Spinner mKeyNote;
    private Spinner mKeyMode;
    private View mSelectKeyPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_import_beat);
        setTitle("Installing");
        // The back key and touches outside don't close it, so it stays up until code dismisses it.
        setCancelable(false);

        mRadioGroup = (RadioGroup)v.findViewById(R.id.radio_group);
        mProgress = (ProgressBar)v.findViewById(R.id.progress);
        mTextProgress = (TextView)v.findViewById(R.id.progress_text);
        mTextTimeLeft = (TextView)v.findViewById(R.id.time_remaining);
        mKeyNote = (Spinner)v.findViewById(R.id.key_note);
        mKeyMode = (Spinner)v.findViewById(R.id.key_mode);
        mSelectKeyPanel = v.findViewById(R.id.let_me_pick_panel);

        mRadioGroup.setOnCheckedChangeListener(this);
        // The listener is set first so that this initial check reaches onCheckedChanged and hides
        // the key panel.
        mRadioGroup.check(R.id.detect_automatically);

        return v;
    }

    /** Sets the progress value */
    public void setProgress(int percent, String timeLeft) {
        mProgress.setProgress(percent);
        // For percent 42 and timeLeft "3 min", the labels read "42%" and "3 min left".
        mTextProgress.setText(percent + "%");
        mTextTimeLeft.setText(timeLeft + " left");
    }

    /** Returns true if user chose automatic key detection, or false if user will explicitly specify the key */
    public boolean isDetectAutomatically() {
        return mRadioGroup.getCheckedRadioButtonId() == R.id.detect_automatically;
    }

    /** Returns the position of the selected key note */
    public int getSelectedKeyNote() {
        // Gives a spinner position, not a key value, and it matters only when
        // isDetectAutomatically returns false.
        return mKeyNote.getSelectedItemPosition();
    }

    /** Returns the position of the selected key mode */
    public int getSelectedKeyMode() {
        return mKeyMode.getSelectedItemPosition();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves the panel as it is.
        if (checkedId == R.id.detect_automatically) {
            mSelectKeyPanel.setVisibility(View.GONE);
        }
        else if (checkedId == R.id.let_me_pick) {
            mSelectKeyPanel.setVisibility(View.VISIBLE);
        }
    }
}
