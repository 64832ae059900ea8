/*
 * Preference-screen counterpart of the activity base. It reports start and stop to Analytics,
 * reapplies the logo-only action bar with an up arrow on each start, and finishes the activity
 * when that arrow is pressed.
 */
package com.evbelor.evbelor.base;

import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.R;
import com.evbelor.evbelor.utility.Analytics;

import org.holoeverywhere.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStarted(this);
		
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

}
