/*
 * Starts the app over two WAV files with set modification times and checks the first screen and
 * the first-run setup. Song rows show the name without its extension and the length in m:ss,
 * newest first. The first start also creates the beats folder and stores the sample-rate setting.
 */
package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.evbelor.host.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

	@Test
	public void startListsTheSongsNewestFirst() throws Exception {
		writeTone(new File(songsDir, "Older.wav"), 220, 3, 44100).setLastModified(1000000000000L);
		writeTone(new File(songsDir, "Newer Song.wav"), 330, 5, 44100).setLastModified(1100000000000L);

		Phone phone = startApp();

		assertTrue(phone.activity() instanceof ViewSongs);
		List<String> rows = new ArrayList<String>();
		for (String line : phone.screen()) {
			// List rows print with a four-character marker, so substring(4) turns "  * Older |
			// 0:03" into "Older | 0:03".
			if (line.startsWith("  * ")) {
				rows.add(line.substring(4));
			}
		}
		assertEquals("[Newer Song | 0:05, Older | 0:03]", rows.toString());
		// the start-up work: song folders and first-run settings
		assertTrue(new File(songsDir, "beats").isDirectory());
		assertEquals("sr_44100", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("sample_rate", null));
	}
}
