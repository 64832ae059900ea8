package com.evbelor.evbelor;

import android.graphics.Typeface;

import com.evbelor.evbelor.utility.AdUtility;
import com.evbelor.evbelor.utility.BugSense;
import com.evbelor.evbelor.utility.ConfigurationUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.Preferences;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Start-up work shared by every screen: first-run preferences, the song folders, the
 * configuration, the crash reporter and the ads.
 */
public class EvbeLorApplication extends org.holoeverywhere.app.Application {

	private HttpClient mHttpClient;
	private Typeface mFontDoergonWave;

	@Override
	public void onCreate() {
		super.onCreate();

		Preferences.doInitialSetup(this);
		FileUtility.createAllDirectories();
		// The cached configuration is read before AdUtility, whose traffic split comes from it.
		ConfigurationUtility.loadConfigurationFile(this);
		BugSense.setup(this);
		AdUtility.init(this, this);
	}

	/** One client for the whole app, safe to use from several tasks at once. */
	public synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return mHttpClient;
	}

	public synchronized Typeface getFontDoergonWave() {
		if (mFontDoergonWave == null) {
			mFontDoergonWave = Typeface.createFromAsset(getAssets(), "DoergonWave.ttf");
		}
		return mFontDoergonWave;
	}
}
