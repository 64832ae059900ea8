/*
 * Stores PersistedSong records in a local SQLite table and reads them back. The inner
 * SQLiteOpenHelper creates the table when the database is first opened. The constructor opens a
 * writable database at once and keeps it until release closes it, so every insert and query must
 * come before release. The _id integer primary key is filled in by SQLite on insert.
 */
package com.evbelor.evbelor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SongDAO {

	private static final String TableSongs = "songs";
	private static final String FieldCreationTime = "creation_time";
	private static final String FieldAlbumID = "album_id";
	
	private class SongDatabase extends SQLiteOpenHelper {

		private static final String DatabaseName="song_db";
		private static final int DatabaseVersion=1;
		private static final String DatabaseCreateString=
				"create table " + TableSongs + " (_id integer primary key, " + FieldCreationTime + " long, " + FieldAlbumID + " integer);";
		
		public SongDatabase(Context context) {
			 super(context, DatabaseName, null, DatabaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DatabaseCreateString);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			/* Nothing here yet... */
		}
		
	}
	
	private SongDatabase mDatabaseHelper;
	
	private SQLiteDatabase mDatabase;
	
	public SongDAO(Context context) {
		mDatabaseHelper = new SongDatabase(context);
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	public long createPersistedSong(PersistedSong song) {
		ContentValues values = new ContentValues();
		values.put(FieldCreationTime, song.getCreationTime());
		values.put(FieldAlbumID, song.getAlbumID());
		long result = mDatabase.insert(TableSongs, null, values);
		return result;
	}
	
	public List<PersistedSong> getPersistedSongs() {
		String[] queryFields = new String[] {FieldCreationTime, FieldAlbumID};
		List<PersistedSong> songs = new ArrayList<PersistedSong>();
		
		// With no selection or ordering, every row is returned in whatever order SQLite produces.
		Cursor result = mDatabase.query(TableSongs, queryFields, null, null, null, null, null);
		// These hold column indexes, not values; the loop below uses them to read each row.
		int creationTime = result.getColumnIndex(FieldCreationTime);
		int albumID = result.getColumnIndex(FieldAlbumID);
		
		if (result.moveToFirst()) {
			do {
				long time = result.getLong(creationTime);
				int album = result.getInt(albumID);
				songs.add(new PersistedSong(time, album));
			} while (result.moveToNext());
		}
		result.close();
		
		return songs;
	}
	
	public void release() {
		mDatabase.close();
	}
	
}
