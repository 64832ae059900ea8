package com.evbelor.evbelor.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evbelor.evbelor.R;
import com.evbelor.evbelor.base.BaseDialog;
import com.evbelor.evbelor.utility.Preferences;

import org.holoeverywhere.LayoutInflater;

/**
 * Shown before recording, until the user confirms it, with how to hold the phone.
 */
public class InfoHoldPhoneDialog extends BaseDialog implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_info_hold_phone);
		setTitle(R.string.dialog_holdphone_title);
		v.findViewById(R.id.holdphone_button_ok).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View view) {
		Preferences.setPreRecordMessageSeen(getActivity());
		dismiss();
	}
}
