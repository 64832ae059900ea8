/*
 * Drives the song list through the Phone harness as a user would, then checks the files on disk,
 * the screen text, toasts or the song database. Most tests start from two WAV files whose
 * modification times put "Newer Song" above "Older". The tests cover rename, delete, the New Song
 * round trip with each of its result codes, the Beats tab and Settings, the once-per-version
 * welcome, and matching songs to the media library.
 */
package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.evbelor.evbelor.data.SongDAO;
import com.evbelor.host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ViewSongsTest extends AppTestCase {

	private Phone startWithSongs() throws IOException {
		writeTone(new File(songsDir, "Older.wav"), 220, 3, 44100).setLastModified(1000000000000L);
		// The later timestamp makes this row list first; the lengths the tests expect are 0:03 for
		// Older and 0:02 here.
		writeTone(new File(songsDir, "Newer Song.wav"), 330, 2, 44100).setLastModified(1100000000000L);
		return startApp();
	}

	@Test
	public void tappingASongPlaysIt() throws Exception {
		Phone phone = startWithSongs();
		phone.tap("Older");
		assertTrue(phone.activity() instanceof PlaySong);
		assertEquals(new File(songsDir, "Older.wav").getAbsolutePath(),
				phone.activity().getIntent().getStringExtra(PlaySong.KEY_FILE_PATH));
	}

	@Test
	public void renameRefusesAnInvalidOrTakenNameAndRenamesWithAValidOne() throws Exception {
		Phone phone = startWithSongs();
		// A slash is not a letter or number, so the app refuses the name with its message, and Ok
		// closes it with the file unrenamed.
		rename(phone, "Older", "a/b");
		assertTrue(phone.screen().contains("You can only use letters and numbers in your song names."));
		phone.tap("Ok");
		assertTrue(new File(songsDir, "Older.wav").exists());

		// Renaming onto a taken name must fail without overwriting that file, which the unchanged
		// length proves.
		long newerLength = new File(songsDir, "Newer Song.wav").length();
		rename(phone, "Older", "Newer Song");
		assertTrue(phone.screen().contains("That song could not be renamed."));
		phone.tap("Ok");
		assertTrue(new File(songsDir, "Older.wav").exists());
		assertEquals(newerLength, new File(songsDir, "Newer Song.wav").length());

		rename(phone, "Older", "Oldest");
		assertTrue(new File(songsDir, "Oldest.wav").exists());
		assertFalse(new File(songsDir, "Older.wav").exists());
		assertTrue(phone.screen().contains("  * Oldest | 0:03"));
	}

	/** Long-presses the song, chooses Rename and confirms the new name. */
	private static void rename(Phone phone, String song, String name) {
		phone.longPress(song);
		phone.tap("Rename");
		phone.type(name);
		phone.tap("Ok");
	}

	@Test
	public void deleteRemovesTheSong() throws Exception {
		Phone phone = startWithSongs();
		phone.longPress("Newer Song");
		phone.tap("Delete");
		assertFalse(new File(songsDir, "Newer Song.wav").exists());
		assertFalse(phone.screen().contains("  * Newer Song | 0:02"));
		assertEquals("Song deleted.", Phone.toastText());
	}

	@Test
	public void aNewSongIsListedWhenNewSongSucceeds() throws Exception {
		Phone phone = startWithSongs();
		phone.menu("New Song");
		Activity newSong = phone.activity();
		assertTrue(newSong instanceof NewSong);

		// The file must exist before settle hands the result back, since the list reread on return
		// is expected to show it first as the newest.
		writeTone(new File(songsDir, "Fresh.wav"), 440, 1, 44100);
		newSong.setResult(NewSong.RESULT_SUCCESS);
		newSong.finish();
		phone.settle();
		assertTrue(phone.activity() instanceof ViewSongs);
		assertEquals("  * Fresh | 0:01", phone.screen().get(0));
	}

	@Test
	public void newSongFailuresSayWhatWentWrong() throws Exception {
		Phone phone = startWithSongs();
		// The arrays pair by index: each failure code must bring up the message at the same index,
		// and Ok closes it before the next round.
		int[] results = {NewSong.RESULT_FAILURE_IO, NewSong.RESULT_FAILURE_AUDIO, NewSong.RESULT_OUT_OF_SPACE};
		int[] messages = {R.string.viewsongs_error_io, R.string.viewsongs_error_audio, R.string.viewsongs_error_out_of_space};
		for (int i = 0; i < results.length; i++) {
			phone.menu("New Song");
			phone.activity().setResult(results[i]);
			phone.activity().finish();
			phone.settle();
			assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(messages[i])));
			phone.tap("Ok");
		}
	}

	@Test
	public void getMoreBeatsInNewSongShowsTheBeats() throws Exception {
		Phone phone = startWithSongs();
		phone.menu("New Song");
		// Closing it leaves NewSong in front, whose spinner item is expected to send the user back
		// to ViewSongs on its beats tab.
		phone.back(); // the pre-record message
		phone.pick("Get More Beats...");
		assertTrue(phone.activity() instanceof ViewSongs);
		assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.viewsongs_beats).getVisibility());
		assertEquals(View.GONE, phone.activity().findViewById(R.id.viewsongs_songs).getVisibility());
	}

	@Test
	public void theBeatsTabAndSettingsAreReachable() throws Exception {
		Phone phone = startWithSongs();
		phone.tap("Beats");
		assertTrue(phone.screen().contains("  * AVAILABLE MP3's"));
		phone.tap("Songs");
		assertTrue(phone.screen().contains("  * Older | 0:03"));

		phone.menu("Settings");
		assertTrue(phone.activity() instanceof Settings);
	}

	@Test
	public void theWelcomeShowsOncePerVersion() throws Exception {
		Phone phone = start();
		phone.back(); // the full-screen ad
		assertTrue(phone.screen().contains("Welcome to Tune Me"));
		phone.back();
		phone.back(); // leaves the app

		phone = start();
		// A later start must not show the welcome again; this passes with no dialog or with a
		// dialog lacking that text.
		assertFalse(phone.dialog() != null && phone.screen().contains("Welcome to Tune Me"));
	}

	@Test
	public void songsAreMatchedToTheMediaLibraryOnlyOnce() throws Exception {
		writeTone(new File(songsDir, "Older.wav"), 220, 3, 44100);
		try (FileOutputStream mp3 = new FileOutputStream(new File(songsDir.getParentFile(), "Older.mp3"))) {
			mp3.write(new byte[512]);
		}
		Phone phone = startApp();
		phone.menu("Settings");
		// Returning from Settings makes ViewSongs list the songs again, so a second match would
		// leave two persisted rows instead of one.
		phone.back(); // ViewSongs comes back and lists the songs again

		SongDAO db = new SongDAO(RuntimeEnvironment.getApplication());
		assertEquals(1, db.getPersistedSongs().size());
		db.release();
	}

}
