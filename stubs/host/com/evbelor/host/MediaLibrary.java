/*
 * The phone's media library (host stand-in for the MediaStore provider, authority "media"). Like
 * the phone's media scanner, it lists the .mp3 files under the storage folder (title and artist
 * from an ID3v1 tag, else the file name and "<unknown>"), and it keeps the entries apps insert,
 * such as ringtones. Queries run on SQLite with the caller's columns, selection and order.
 */
package com.evbelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibrary extends ContentProvider {
    static File storage;

    /** One library per phone start; the one before it is closed. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER,"
                + " album_id INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, volume FROM audio"
                + " WHERE is_music != 0 GROUP BY artist_id");
        return true;
    }

    /** content://media/{volume}/audio/{media|artists|albumart}[/id] */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !path.get(1).equals("audio")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Any other third segment, such as albums or genres, reads the audio table, whereas
        // Android's provider keeps separate tables for those.
        return path.get(2).equals("artists") ? "artists" : "audio";
    }

    /** The volume "external" holds every external volume (external_primary, ...). */
    private static String where(Uri uri, String selection) {
        String where = "(volume = ? OR volume LIKE ?)"
                + (uri.getPathSegments().size() > 3 ? " AND _id = " + ContentUris.parseId(uri) : "");
        return selection == null ? where : "(" + selection + ") AND " + where;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String volume = uri.getPathSegments().get(0);
        args.add(volume);
        args.add(volume.equals("external") ? "external%" : volume);
        return args.toArray(new String[0]);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Files are picked up only when a query arrives, unlike the phone's media scanner, which
        // runs on its own; an .mp3 written since the last query appears at the next one.
        scan();
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, whereas Android's media provider answers with its
        // item and directory types.
        return null;
    }

    /** Opens a media entry's file; there is no album art. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Album art URIs always fail here, whereas Android's provider can serve a cover image for
        // them.
        if (!table(uri).equals("audio") || uri.getPathSegments().get(2).equals("albumart")) {
            throw new FileNotFoundException("No file for " + uri);
        }
        Cursor c = query(uri, new String[] {"_data"}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No entry " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    /** Adds the .mp3 files under the storage folder that the library does not list yet. */
    private void scan() {
        List<File> found = new ArrayList<File>();
        collect(storage, found);
        for (File file : found) {
            Cursor c = db.query("audio", new String[] {"_id"}, "_data = ?", new String[] {file.getPath()}, null, null, null);
            boolean known = c.moveToFirst();
            c.close();
            if (!known) {
                add(file);
            }
        }
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    collect(f, found);
                } else if (f.getName().toLowerCase().endsWith(".mp3")) {
                    found.add(f);
                }
            }
        }
    }

    private void add(File file) {
        String name = file.getName();
        String title = name.substring(0, name.length() - 4);
        String artist = "<unknown>";
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] tag = new byte[128];
            if (in.length() >= 128) {
                in.seek(in.length() - 128);
                in.readFully(tag);
                if (new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
                    title = field(tag, 3, title);
                    artist = field(tag, 33, artist);
                }
            }
        } catch (IOException e) {
            return;
        }
        Cursor c = db.rawQuery("SELECT IFNULL((SELECT artist_id FROM audio WHERE artist = ?),"
                + " (SELECT IFNULL(MAX(artist_id), 0) + 1 FROM audio))", new String[] {artist});
        c.moveToFirst();
        long artistId = c.getLong(0);
        c.close();
        ContentValues row = new ContentValues();
        row.put("volume", "external");
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("title_key", title.toLowerCase());
        row.put("artist", artist);
        row.put("artist_key", artist.toLowerCase());
        row.put("artist_id", artistId);
        row.put("album_id", artistId); // untagged files: one album per artist
        row.put("mime_type", "audio/mpeg");
        row.put("is_music", 1);
        db.insert("audio", null, row);
    }

    private static String field(byte[] tag, int offset, String fallback) {
        String value = new String(tag, offset, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
        return value.length() > 0 ? value : fallback;
    }
}
