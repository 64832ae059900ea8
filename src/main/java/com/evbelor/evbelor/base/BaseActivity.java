/*
 * Shared base for the app's activities that sets up a logo-only action bar, reports start and stop
 * to Analytics and manages the banner ad frame in onStart. Free builds load an AdMob request into
 * the layout's ad view once per instance and cap the frame's height. Pro builds hide the frame on
 * every start. The ad views are found by ID, so a subclass must set its content view before
 * onStart runs.
 */
package com.evbelor.evbelor.base;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.evbelor.evbelor.R;
import com.evbelor.evbelor.ViewSongs;
import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.VersionUtility;
import com.evbelor.evbelor.view.ConstrainedLinearLayout;

import org.holoeverywhere.app.Activity;

public class BaseActivity extends Activity {

	/**
	 * This per-instance flag stops a return through onStart from loading a second ad request.
	 */
	private boolean mIsAdInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Every activity except ViewSongs shows the up arrow, and onOptionsItemSelected treats
		// that arrow as finish.
		if (!(this instanceof ViewSongs)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStarted(this);

		if (VersionUtility.isFreeVersion(this) && !mIsAdInitialized) {
			setupBannerAds();
			
			mIsAdInitialized = true;
		}

		if (VersionUtility.isProVersion(this)) {
			hideBannerAdFrame();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStopped(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void setupBannerAds() {
		ConstrainedLinearLayout frame = (ConstrainedLinearLayout) findViewById(R.id.ad_frame);
		AdView adView = (AdView) findViewById(R.id.ad_view);
		
		// A layout that lacks either view skips ad setup silently, and onStart still sets the flag
		// afterwards.
		if (adView != null && frame != null) {
			AdRequest request = new AdRequest();
			request.setGender(AdRequest.Gender.MALE);
			request.addKeyword("music");
			request.addKeyword("auto tune");
			request.addKeyword("rap");
			request.addKeyword("song");
			request.addKeyword("t-pain");
			request.addKeyword("kanye");
			
			adView.loadAd(request);
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		    // The 52 dip cap is converted to pixels, for example 104 px at density 2.0.
		    int maxAdHeight = (int) (52 * displayMetrics.density);
			
		    frame.setMaximumHeight(maxAdHeight);
		}
	}
	
	private void hideBannerAdFrame() {
		View adFrame = findViewById(R.id.ad_frame);
		
		if (adFrame != null) {
			adFrame.setVisibility(View.GONE);
		}
	}
}
