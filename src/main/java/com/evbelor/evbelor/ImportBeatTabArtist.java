package com.evbelor.evbelor;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.evbelor.evbelor.data.ImportableArtist;
import com.evbelor.evbelor.data.ImportableSongProvider;

/**
 * The Songs tab, grouped by artist: the artists first, then the chosen artist's songs, with the
 * same rows, menu and checks.
 */
public class ImportBeatTabArtist extends ImportBeatTabSong {

	private ArrayAdapter<ImportableArtist> mArtistAdapter;

	/** Shows the artists; no song list is open until one is chosen. */
	@Override
	protected void setupAdapter() {
		mAdapter = null;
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
		mAdapter = new ImportableSongAdapter(this, 0);
		mAdapter.addAll(ImportableSongProvider.getSongsByArtist(
				ImportableSongProvider.getAllSongs(this, getContentResolver()), artist));
		mList.setAdapter(mAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from an artist's songs returns to the artists.
		if (keyCode == KeyEvent.KEYCODE_BACK && mAdapter != null) {
			setupAdapter();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter == null) {
			showSongs(mArtistAdapter.getItem(position));
		}
		else {
			super.onItemClick(parent, view, position, id);
		}
	}

	/** The menu is only built for songs, once an artist is chosen. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		if (mAdapter != null) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
}
