/*
 * Shows the device's songs in a list under ImportBeatTab, set up only once external storage is
 * ready and the pro version is confirmed. onResume runs retryExternalStorage each time, which
 * either shows the upgrade prompt, rebuilds the list, or shows a storage dialog that loops back
 * into itself. A row tap opens its context menu, and the menu is built and handled by looking up
 * the song at the row's position in the adapter and passing it to the base class.
 */
package com.evbelor.evbelor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.data.ImportableSongProvider;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.FormatUtility;
import com.evbelor.evbelor.utility.SupportUtility;
import com.evbelor.evbelor.utility.VersionUtility;

import java.util.List;

/**
 * Subclass of ImportBeatTab specific to importing songs (mp3s) to Tune Me.
 */
public class ImportBeatTabSong extends ImportBeatTab implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Null until setupAdapter runs, so the context-menu callbacks depend on the list having been
	 * set up first.
	 */
	protected ImportableSongAdapter mAdapter;

	protected ListView mList;
	private TextView mTextHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_beat_song);

		mList = (ListView) findViewById(android.R.id.list);
		// The empty view is shown by the ListView while the adapter holds no songs.
		mList.setEmptyView(findViewById(android.R.id.empty));
		mList.setOnItemClickListener(this);
		registerForContextMenu(mList);

		mTextHelp = (TextView) findViewById(R.id.link_help);
		mTextHelp.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only setup the song list when we have confirmed that the external
		// storage card is available!
		retryExternalStorage();
	}

	/**
	 * Public so it can be called again; the dialog cannot be cancelled, so the user must keep
	 * retrying until storage is ready.
	 */
	public void retryExternalStorage() {

		// Set up all the interface elements depending
		// on external storage availability
		if (FileUtility.isExternalPrepared()) {
			if (!VersionUtility.isProVersion(this)) {
				handleFreeVersionDetected();
			}
			else {
				setupAdapter();
			}
		}
		else {
			DialogUtility.getExternalStorageWarningDialog(this)
				.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						DialogUtility.safelyDismissDialog(dialog);
						retryExternalStorage();
					}
				})
				.setCancelable(false)
				.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mTextHelp) {
			startActivity(SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_ADD_SONGS_TO_DEVICE));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap opens the same menu as a long press, reaching onCreateContextMenu through
		// the registration in onCreate.
		openContextMenu(view);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ImportableSong song = mAdapter.getItem(info.position);
		handleCreateContextMenu(menu, song);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ImportableSong song = mAdapter.getItem(info.position);
		handleContextItemSelected(item, song);
		return true;
	}

	/**
	 * A new adapter is made on each call, so every resume rebuilds the list rather than appending
	 * to the old one.
	 */
	protected void setupAdapter() {
		mAdapter = new ImportableSongAdapter(this, 0);
		mList.setAdapter(mAdapter);
		
		List<ImportableSong> songs = ImportableSongProvider.getAllSongs(this, getContentResolver());
		for (ImportableSong song : songs) {
			mAdapter.add(song);
		}
	}

	/**
	 * Adapter to display the list of importable songs
	 */
	protected class ImportableSongAdapter extends ArrayAdapter<ImportableSong> {

		public ImportableSongAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Rows are reused, so the badge's visibility below is set in both branches to
				// clear a value left by an earlier song.
				view = getLayoutInflater().inflate(R.layout.import_beat_song_row, null);
			}
			TextView vTitle = (TextView) view.findViewById(R.id.importbeat_row_title);
			TextView vArtist = (TextView) view.findViewById(R.id.importbeat_row_artist);
			TextView vExtension = (TextView) view.findViewById(R.id.importbeat_row_extension);
			View vAlreadyAdded = view.findViewById(R.id.importbeat_row_alreadyadded);

			ImportableSong song = getItem(position);
			vTitle.setText(song.getTitle());
			vArtist.setText(song.getArtist());
			vExtension.setText(FormatUtility.getFormattedAudioExtension(song.getDataPath()));
			if (song.isAlreadyAdded()) {
				vAlreadyAdded.setVisibility(View.VISIBLE);
			}
			else {
				vAlreadyAdded.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
