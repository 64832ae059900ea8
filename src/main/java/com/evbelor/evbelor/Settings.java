package com.evbelor.evbelor;

import android.os.Bundle;

import com.evbelor.evbelor.base.BasePreferenceActivity;

/**
 * The values Preferences reads: record volume, sample rate and the default key.
 */
public class Settings extends BasePreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
