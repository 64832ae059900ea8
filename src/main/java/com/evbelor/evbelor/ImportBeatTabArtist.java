package com.evbelor.evbelor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.evbelor.evbelor.data.ImportableArtist;
import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.data.ImportableSongProvider;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.FormatUtility;
import com.evbelor.evbelor.utility.SupportUtility;
import com.evbelor.evbelor.utility.VersionUtility;

/**
 * Subclass of ImportBeatTab that imports songs (mp3s) by artist: the artists first, then the
 * chosen artist's songs.
 */
public class ImportBeatTabArtist extends ImportBeatTab implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView mList;
	private TextView mTextHelp;
	private ArrayAdapter<ImportableArtist> mArtistAdapter;
	private ImportableSongAdapter mSongAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_beat_song);

		mList = (ListView) findViewById(android.R.id.list);
		mList.setEmptyView(findViewById(android.R.id.empty));
		mList.setOnItemClickListener(this);
		// The menu is only built for songs, once an artist is chosen.
		registerForContextMenu(mList);

		mTextHelp = (TextView) findViewById(R.id.link_help);
		mTextHelp.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		retryExternalStorage();
	}

	public void retryExternalStorage() {
		if (FileUtility.isExternalPrepared()) {
			if (!VersionUtility.isProVersion(this)) {
				handleFreeVersionDetected();
			}
			else {
				showArtists();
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

	private void showArtists() {
		mSongAdapter = null;
		mArtistAdapter = new ArrayAdapter<ImportableArtist>(this, R.layout.my_beats_row, R.id.my_beats_new_song) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(R.id.my_beats_new_song)).setText(getItem(position).getName());
				return view;
			}
		};
		mArtistAdapter.addAll(ImportableSongProvider.getAllArtists(getContentResolver()));
		mList.setAdapter(mArtistAdapter);
	}

	private void showSongs(ImportableArtist artist) {
		mSongAdapter = new ImportableSongAdapter(this);
		mSongAdapter.addAll(ImportableSongProvider.getSongsByArtist(
				ImportableSongProvider.getAllSongs(this, getContentResolver()), artist));
		mList.setAdapter(mSongAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from an artist's songs returns to the artists.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSongAdapter != null) {
			showArtists();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == mTextHelp) {
			startActivity(SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_ADD_SONGS_TO_DEVICE));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mSongAdapter == null) {
			showSongs(mArtistAdapter.getItem(position));
		}
		else {
			openContextMenu(view);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		if (mSongAdapter != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			handleCreateContextMenu(menu, mSongAdapter.getItem(info.position));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		handleContextItemSelected(item, mSongAdapter.getItem(info.position));
		return true;
	}

	/**
	 * The chosen artist's songs, in the rows of the Songs tab.
	 */
	private class ImportableSongAdapter extends ArrayAdapter<ImportableSong> {

		public ImportableSongAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.import_beat_song_row, null);
			}
			ImportableSong song = getItem(position);
			((TextView) view.findViewById(R.id.importbeat_row_title)).setText(song.getTitle());
			((TextView) view.findViewById(R.id.importbeat_row_artist)).setText(song.getArtist());
			((TextView) view.findViewById(R.id.importbeat_row_extension))
				.setText(FormatUtility.getFormattedAudioExtension(song.getDataPath()));
			view.findViewById(R.id.importbeat_row_alreadyadded)
				.setVisibility(song.isAlreadyAdded() ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
