/*
 * Lists installed beats and lets the user record with, preview or uninstall one from a context
 * menu opened by tapping a row. onResume reloads the list from BeatManager each time, so beats
 * added or removed elsewhere appear on return. Choosing record hands the beat key to the parent
 * activity as the result and finishes, while uninstalling reloads the list only when BeatManager
 * reports success.
 */
package com.evbelor.evbelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.view.MusicPreviewDialog;

import java.util.List;

import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ListActivity;

/**
 * Activity for selecting an installed beat for recording.
 * 
 * Sets the parent's result to RESULT_RECORD_BEAT with the beatkey in the
 * param RESULT_PARAM_BEATID.
 */
public class MyBeats extends ListActivity {

	private static final int CONTEXT_RECORD 	= 9;
	private static final int CONTEXT_UNINSTALL 	= 11;
	private static final int CONTEXT_PREVIEW 	= 12;

	/**
	 * The parent reads the chosen beat's key under RESULT_PARAM_BEATID when the result code is
	 * RESULT_RECORD_BEAT.
	 */
	public static final int RESULT_RECORD_BEAT 	= 10;
	public static final String RESULT_PARAM_BEATID 	= "beat_id";

	ArrayAdapter<Beat> mAdapter;

	private ProgressDialog mProgressDialog;
	private DialogFragment mMusicPreviewDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_beats);
		
		// Setup our members
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		mAdapter = new MyBeatsAdapter(this, R.layout.my_beats_row);
		
		// List view
		getListView().setAdapter(mAdapter);
		setupBeatClickListener(getListView());
		registerForContextMenu(getListView());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMusicPreviewDialog != null) {
			DialogUtility.safelyDismissDialog(mMusicPreviewDialog);
		}
	}
	
	@Override
	protected void onResume() {
		// Reloads before the base onResume so the list holds current beats whenever the screen
		// returns.
		updateLists();
		super.onResume();
	}
	
	private synchronized void updateLists() {
		// Cleared first so a reload replaces the list instead of adding duplicates.
		mAdapter.clear();
		
		List<Beat> installedBeats = BeatManager.getInstalledBeats(this);
		
		for (Beat b : installedBeats) {
			mAdapter.add(b);
		}
	}

	private void setupBeatClickListener(ListView lv) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContextMenu(view);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Beat b = mAdapter.getItem(info.position);
		
		// Beats that are no longer installed get a header title but no items.
		if (BeatManager.isInstalled(this, b.getBeatKey())) {
			menu.add(0, CONTEXT_RECORD, 0, R.string.mybeats_context_record);
			menu.add(0, CONTEXT_PREVIEW, 2, R.string.mybeats_context_preview);
			menu.add(0, CONTEXT_UNINSTALL, 3, R.string.mybeats_context_uninstall);
		}
		
		menu.setHeaderTitle(b.getTitle());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Beat b = mAdapter.getItem(info.position);

		switch (item.getItemId()) {
			
			case CONTEXT_PREVIEW :

				// Show a preview dialog
				Uri uri = Uri.parse(FileUtility.getBeatFilepath(b));
				mMusicPreviewDialog = new MusicPreviewDialog(b.getTitle(), uri);
				mMusicPreviewDialog.show(getSupportFragmentManager());

				break;

			case CONTEXT_RECORD :
				Intent i = new Intent();
				i.putExtra(RESULT_PARAM_BEATID, b.getBeatKey());
				// The result is set on the parent, so this activity must run inside another
				// activity for getParent to return one.
				getParent().setResult(RESULT_RECORD_BEAT, i);
				finish();
				break;

			case CONTEXT_UNINSTALL :
				// The list is reloaded only when uninstallBeat returns true; otherwise the row
				// stays as it was.
				if (BeatManager.uninstallBeat(this, b)) {
					updateLists();
				}
				break;
			
			default :
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
	private class MyBeatsAdapter extends ArrayAdapter<Beat> {

		public MyBeatsAdapter(Context context, int rowResourceID) {
			super(context, rowResourceID);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.my_beats_row, parent, false);
			}
			
			TextView vTitle = (TextView) view.findViewById(R.id.my_beats_new_song);
			TextView vArtist = (TextView) view.findViewById(R.id.my_beats_new_artist);
			
			Beat beat = getItem(position);

			vArtist.setText(beat.getArtist());
			vTitle.setText(beat.getTitle());
			
			return view;
		}
	}
}
