package com.evbelor.evbelor;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.ConfigurationUtility;
import com.evbelor.evbelor.utility.SupportUtility;
import com.evbelor.evbelor.utility.VersionUtility;

/** "Parent" class for all Import Beat tabs */
public class ImportBeat extends TabActivity {
	/**
	 * Only menu item here; the id only has to be unique within this menu.
	 */
	private static final int MENU_HELP = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.import_beat);
	    
	    getTabWidget().setDividerDrawable(R.drawable.default_tab_separator);
	    
	    // The header text uses the application's shared typeface.
	    Typeface fontDoergonWave = ((EvbeLorApplication)getApplication()).getFontDoergonWave();
	    TextView headerText = (TextView) findViewById(R.id.mybeats_header_text);
	    headerText.setTypeface(fontDoergonWave);
	    
	    // Create intents for each tab
	    Intent iSelectSong = new Intent(this, ImportBeatTabSong.class);
	    Intent iSelectArtist = new Intent(this, ImportBeatTabArtist.class);
	    Intent iDownloadBeat = new Intent(this, DownloadBeat.class);
	    Intent iMyBeats = new Intent(this, MyBeats.class);
	    
		// Get the TabHost
		final TabHost tabHost = getTabHost();

		// Add My Beats tab
		Drawable addIcon = getResources().getDrawable(R.drawable.ic_tab_add);
		
		// My Beats must stay the first tab, because switchToDefaultTab selects index 0 and
		// DownloadBeat uses it after an install.
		tabHost.addTab(tabHost.newTabSpec("My Beats")
		    .setContent(iMyBeats)
		    .setIndicator(createDefaultTabWithLabel("My Beats", null)));
		
		// Show Songs and Artists tabs in Pro version, or in free version when Pro is available
		if ( VersionUtility.isProVersion(this) ||  
				(VersionUtility.isFreeVersion(this) && ConfigurationUtility.isProAvailable()) ) {
			tabHost.addTab(tabHost.newTabSpec("Songs")
				    .setContent(iSelectSong)
				    .setIndicator(createDefaultTabWithLabel("Songs", addIcon)));

			tabHost.addTab(tabHost.newTabSpec("Artists")
				    .setContent(iSelectArtist)
				    .setIndicator(createDefaultTabWithLabel("Artists", addIcon)));
		}
		
		// Add Download Beats tab
		tabHost.addTab(tabHost.newTabSpec("Download")
			    .setContent(iDownloadBeat)
			    .setIndicator(createDefaultTabWithLabel("Download", addIcon)));
		
		Analytics.importBeat();
	}
	
	/**
	 * Creates a standard-themed tab with a label on at the bottom of the tab
	 * 
	 * @param label Label to place at the bottom of the tab
	 * @param icon Icon to show on the tab, or null for none
	 * @return The View that should be placed into a new tab
	 */
	private View createDefaultTabWithLabel(String label, Drawable icon) {
	
		// Inflated without a parent; the TabHost attaches it as the indicator.
		View tabView = getLayoutInflater().inflate(R.layout.default_tab_with_label, null);
		
		TextView tabLabel = (TextView) tabView.findViewById(R.id.default_tab_label);
		tabLabel.setText(label);
		
		// Show icon if provided in arguments
		if ( icon != null ) {
			ImageView tabIcon = (ImageView) tabView.findViewById(R.id.default_tab_icon);
			tabIcon.setImageDrawable(icon);
			tabIcon.setVisibility(View.VISIBLE);
		}
		
		return tabView;
	}
	
	public void switchToDefaultTab() {
		final TabHost tabHost = getTabHost();
		// Index 0 is the My Beats tab added first in onCreate.
		tabHost.setCurrentTab(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		// "View Help" menu item
		case MENU_HELP: {
			Intent helpIntent = SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_MAIN);
			startActivity(helpIntent);

			result = true;
		}
			break;
		}

		// Items not handled here are passed to the superclass.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
