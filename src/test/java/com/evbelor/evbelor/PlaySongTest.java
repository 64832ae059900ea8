/*
 * Opens a saved song on the playing screen and checks what it does: play, pause and seek, delete,
 * sharing, ringtone and notification sounds, the update prompt and a file that is not audio.
 * openSong writes a four-second 330 Hz WAV into the songs folder and taps it on the start screen,
 * keeping the file in song for later checks. position reads the screen's private player by
 * reflection to learn the playback position in milliseconds. writeConfiguration stands in for a
 * downloaded configuration by writing the cached file and loading it.
 */
package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.evbelor.evbelor.media.ImageFactory;
import com.evbelor.evbelor.utility.ConfigurationUtility;
import com.evbelor.host.Device;
import com.evbelor.host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlaySongTest extends AppTestCase {

	private File song;

	private Phone openSong() throws IOException {
		song = writeTone(new File(songsDir, "Tune.wav"), 330, 4, 44100);
		Phone phone = startApp();
		phone.tap("Tune");
		return phone;
	}

	private static int position(Phone phone) throws Exception {
		// The player is a private field of PlaySong, so reflection is the only way to read its
		// position.
		Field player = PlaySong.class.getDeclaredField("mPlayer");
		player.setAccessible(true);
		return ((MediaPlayer) player.get(phone.activity())).getCurrentPosition();
	}

	@Test
	public void theSongPlaysPausesAndSeeks() throws Exception {
		Phone phone = openSong();
		phone.waitFor(500);
		assertTrue(phone.screen().contains("[Play: playsong_pause]"));
		int playing = position(phone);
		assertTrue(playing > 0);
		// no visualizer can attach here, so the plain background shows
		assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.playsong_novisualizer_background).getVisibility());

		phone.tap("Play");
		assertTrue(phone.screen().contains("[Play: playsong_play]"));
		int paused = position(phone);
		phone.waitFor(500);
		// Position unchanged after half a second shows playback really stopped, not just the icon.
		assertEquals(paused, position(phone));

		// Dragging to 50 on a four-second song seeks to 50 × 4000 / 100 = 2000 ms; 300 ms is
		// allowed for the time playback runs after the seek, which also restarts it, as the pause
		// icon shows.
		phone.drag(50);
		assertTrue(Math.abs(position(phone) - 2000) < 300);
		assertTrue(phone.screen().contains("[Play: playsong_pause]"));
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		Phone phone = openSong();
		phone.menu("Delete");
		// Cancel must leave both the file and the screen in place.
		phone.tap("Cancel");
		assertTrue(song.exists());
		assertTrue(phone.activity() instanceof PlaySong);

		phone.menu("Delete");
		phone.tap("Delete");
		assertFalse(song.exists());
		assertEquals("Song deleted.", Phone.toastText());
		assertTrue(phone.activity() instanceof ViewSongs);
	}

	@Test
	public void shareSendsTheFile() throws Exception {
		Phone phone = openSong();
		phone.menu("Share");
		// The share goes to another app, so the test reads the intent the phone recorded sending.
		Intent sent = phone.otherApps().get(0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("audio/wav", sent.getType());
		assertEquals(Uri.fromFile(song), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Tune - made with Tune Me", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Tune - I made this song with Tune Me for Android.", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneAndNotificationReplaceTheirEntryAndSetTheDefault() throws Exception {
		Phone phone = openSong();
		phone.menu("Set as Ringtone");
		assertEquals("Ringtone set.", Phone.toastText());
		// Set twice so the second call must replace the first entry rather than add one; with the
		// notification that makes exactly two flagged rows.
		phone.menu("Set as Ringtone");
		phone.menu("Set as Notification");
		assertEquals("Notification sound set.", Phone.toastText());

		Activity activity = phone.activity();
		Cursor entries = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "title", "_data"}, "is_ringtone != 0 OR is_notification != 0", null, "_id");
		assertEquals(2, entries.getCount());
		entries.moveToFirst();
		assertEquals("Tune Me Ringtone", entries.getString(1));
		assertEquals(song.getAbsolutePath(), entries.getString(2));
		Uri volume = MediaStore.Audio.Media.getContentUriForPath(song.getAbsolutePath());
		// The default settings hold the content URI of each row, built from the song's volume URI
		// and the row id.
		Uri ringtone = Uri.withAppendedPath(volume, entries.getString(0));
		entries.moveToNext();
		Uri notification = Uri.withAppendedPath(volume, entries.getString(0));
		entries.close();
		assertEquals(ringtone.toString(), Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(notification.toString(),
				Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void facebookShareGoesThroughSoundCloud() throws Exception {
		Phone phone = openSong();
		// without SoundCloud: the licence, then the offer to install it
		phone.menu("Share to Facebook");
		phone.tap("I Agree");
		assertTrue(phone.screen().contains("Sharing to Facebook needs the SoundCloud app. Install it now?"));
		phone.tap("Install");
		// The install offer opens the store page for the SoundCloud package.
		assertEquals("market://details?id=com.soundcloud.android", phone.otherApps().get(0).getDataString());

		// with SoundCloud: no licence again, the share, and the login when the share fails
		PackageInfo soundCloud = new PackageInfo();
		soundCloud.packageName = "com.soundcloud.android";
		soundCloud.versionCode = 22;
		// Registers the package and a handler for its SHARE action, so the second attempt finds an
		// app to send to and skips the licence already agreed to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(soundCloud);
		Device.install(shadowOf(RuntimeEnvironment.getApplication().getPackageManager()), "com.soundcloud.android",
				"Share", Device.filter("com.soundcloud.android.SHARE", null));
		phone.menu("Share to Facebook");
		Intent share = phone.otherApps().get(1);
		assertEquals("com.soundcloud.android.SHARE", share.getAction());
		assertEquals(Uri.fromFile(song), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// A cancelled result is treated as a failed share, and settle lets the login prompt
		// appear.
		shadowOf(phone.activity()).receiveResult(share, Activity.RESULT_CANCELED, null);
		phone.settle();
		assertTrue(phone.screen().contains("Log In to SoundCloud"));
	}

	@Test
	public void theUpdatePromptShowsOncePerVersion() throws Exception {
		song = writeTone(new File(songsDir, "Tune.wav"), 330, 1, 44100);
		// A configured current version of 36 is above the app's own, which triggers the prompt.
		writeConfiguration("{\"com.evbelor.evbelor.currentVersion\": 36}");
		Phone phone = startApp();
		phone.tap("Tune");
		assertTrue(phone.screen().contains("Update Available"));
		phone.tap("Not Now");
		phone.back();
		phone.tap("Tune");
		// Having seen the prompt once for version 36, the second visit opens without a dialog.
		assertNull(phone.dialog());
		writeConfiguration("{\"com.evbelor.evbelor.currentVersion\": 0}");
	}

	/** Writes the cached configuration file and loads it, as the app does at start. */
	static void writeConfiguration(String json) throws IOException {
		// Mode 0 is the private mode for app files; the name is the cached configuration the
		// loader reads.
		try (FileOutputStream config = RuntimeEnvironment.getApplication().openFileOutput("evbelor.config", 0)) {
			config.write(json.getBytes());
		}
		ConfigurationUtility.loadConfigurationFile(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aFileThatIsNotASongStillOpens() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(songsDir, "Broken.wav"))) {
			out.write("not a song".getBytes());
		}
		Phone phone = startApp();
		phone.tap("Broken");
		assertTrue(phone.activity() instanceof PlaySong);
		// The screen opens even though the file is not audio and reports the problem as a toast.
		assertEquals("That is not a song Tune Me can play.", Phone.toastText());
	}

	@Test
	public void theBackgroundImageIsWritten() throws Exception {
		File png = new File(songsDir, "temp/background.png");
		new ImageFactory(RuntimeEnvironment.getApplication()).createBackgroundImageForSong(png, "Tune");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Bounds-only decoding reads the PNG size without loading pixels, enough to prove a valid
		// image was written.
		BitmapFactory.decodeFile(png.getPath(), bounds);
		assertTrue(bounds.outWidth > 0 && bounds.outHeight > 0);
	}
}
