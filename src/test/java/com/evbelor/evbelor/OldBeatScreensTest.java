package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.host.Phone;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OldBeatScreensTest extends Catalogue.TestCase {

	private Phone openImportBeat() {
		// Started with no prior phone and added to the inherited phones list alongside phones from
		// startApp.
		Phone phone = Phone.start(null, new Intent(RuntimeEnvironment.getApplication(), ImportBeat.class));
		phones.add(phone);
		return phone;
	}

	private static int currentTab(Phone phone) {
		return ((ImportBeat) phone.activity()).getTabHost().getCurrentTab();
	}

	@Test
	public void importBeatShowsItsFourTabs() throws Exception {
		Phone phone = openImportBeat();
		assertTrue(phone.screen().containsAll(java.util.Arrays.asList("My Beats", "Songs", "Artists", "Download")));
		assertEquals(4, ((ImportBeat) phone.activity()).getTabWidget().getTabCount());
		TextView header = (TextView) phone.activity().findViewById(R.id.mybeats_header_text);
		assertEquals(((EvbeLorApplication) phone.activity().getApplication()).getFontDoergonWave(), header.getTypeface());
	}

	@Test
	public void myBeatsPreviewsUninstallsAndRecordsABeat() throws Exception {
		writeTone(new File(songsDir, "beats/Boom.wav"), 150, 3, 44100);
		BeatManager.installImportedBeat(RuntimeEnvironment.getApplication(),
				new Beat("boom-key", "Boom", "DJ", "", "", 3, 3, 0, 44100, "Boom.wav", -1));
		writeTone(new File(songsDir, "beats/Clap.wav"), 150, 3, 44100);
		BeatManager.installImportedBeat(RuntimeEnvironment.getApplication(),
				new Beat("clap-key", "Clap", "DJ", "", "", 3, 3, 0, 44100, "Clap.wav", -1));
		Phone phone = openImportBeat();
		// Each installed beat is listed as title and artist, taken from the Beat constructor's
		// second and third arguments.
		assertTrue(phone.screen().contains("  * Boom | DJ"));

		phone.tap("Boom");
		phone.tap("Preview");
		assertTrue(phone.waitUntil(() -> phone.screen().contains("[image: devic_button_pause]"), 3000));
		phone.back();

		phone.tap("Clap");
		phone.tap("Uninstall");
		assertFalse(phone.screen().contains("  * Clap | DJ"));
		assertFalse(new File(songsDir, "beats/Clap.wav").exists());

		ImportBeat importBeat = (ImportBeat) phone.activity();
		phone.tap("Boom");
		phone.tap("Record this Song");
		assertTrue(importBeat.isFinishing());
		// Record this Song ends the screen with a result rather than opening a recording; the
		// extra carries the beat key, the first Beat constructor argument.
		assertEquals(MyBeats.RESULT_RECORD_BEAT, shadowOf((android.app.Activity) importBeat).getResultCode());
		assertEquals("boom-key", shadowOf((android.app.Activity) importBeat).getResultIntent().getStringExtra(MyBeats.RESULT_PARAM_BEATID));
	}

	@Test
	public void downloadInstallsAFreeBeatAndReturnsToMyBeats() throws Exception {
		Phone phone = openImportBeat();
		phone.tap("Download");
		// Both entries come from the properties files Catalogue writes; Gold Groove has no artist
		// line, so the artist is empty, and 0:02 matches the two-second tones.
		assertTrue(phone.screen().contains("  * Free Groove | Free! | By DJ Stand | Length - 0:02"));
		assertTrue(phone.screen().contains("  * Gold Groove | $0.99 | By  | Length - 0:02"));

		// the purchase is answered: the screen's billing observer is registered
		phone.tap("Gold Groove");
		phone.tap("Purchase");
		// No billing service exists under test, so the purchase ends in this message.
		assertTrue(phone.screen().contains("Android market unavailable"));
		phone.tap("Ok");

		phone.tap("Free Groove");
		phone.tap("Install");
		assertEquals("Beat installed.", Phone.toastText());
		assertTrue(new File(songsDir, "beats/free-beat.wav").exists());
		// Installing switches the host back to tab 0, My Beats, where the new beat now appears.
		assertEquals(0, currentTab(phone));
		assertTrue(phone.screen().contains("  * Free Groove | DJ Stand"));
	}

	@Test
	public void songsAndArtistsAskForTheUpgradeAndReturnToMyBeats() throws Exception {
		Phone phone = openImportBeat();
		for (String tab : new String[] {"Songs", "Artists"}) {
			phone.tap(tab);
			assertTrue(phone.screen().contains("Upgrade to Pro"));
			phone.tap("No Thanks");
			// Each locked tab is refused and the host returns to tab 0 before the next one is
			// tried.
			assertEquals(0, currentTab(phone));
		}
	}
}
