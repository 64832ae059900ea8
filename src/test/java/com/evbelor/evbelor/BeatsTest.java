package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.ConfigurationUtility;
import com.evbelor.evbelor.web.WebService;
import com.evbelor.host.Device;
import com.evbelor.host.Phone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class BeatsTest extends Catalogue.TestCase {

	@Before
	public void putAnMp3OnThePhone() throws Exception {
		writeSilentMp3(new File(Device.storage(), "Music/summer.mp3"), 100);
	}

	/** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), 26 ms each. */
	static void writeSilentMp3(File file, int frames) throws IOException {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		file.getParentFile().mkdirs();
		byte[] all = new byte[frames * frame.length];
		for (int i = 0; i < frames; i++) {
			System.arraycopy(frame, 0, all, i * frame.length, frame.length);
		}
		Files.write(file.toPath(), all);
	}

	private Phone openBeats() {
		Phone phone = startApp();
		phone.tap("Beats");
		return phone;
	}

	private static List<String> rows(Phone phone) {
		return phone.screen().subList(0, phone.screen().indexOf("How do I add my own songs?"));
	}

	@Test
	public void theBeatsListShowsInstalledCatalogueAndMp3s() throws Exception {
		Phone phone = openBeats();
		phone.tap("Free Groove");
		phone.tap("Install");
		assertEquals(Arrays.asList(
				"  * Sing over any MP3 on your phone with Tune Me Pro. | Get Tune Me Pro",
				"  * INSTALLED",
				"  * Free Groove | DJ Stand",
				"  * AVAILABLE SAMPLE BEATS",
				"  * Gold Groove | $0.99",
				"  * AVAILABLE MP3's",
				"  * summer | <unknown>"), rows(phone));
	}

	@Test
	public void anInstalledFreeBeatRecordsAndPreviews() throws Exception {
		Phone phone = openBeats();
		phone.tap("Free Groove");
		phone.tap("Install");
		assertEquals("Beat installed.", Phone.toastText());
		assertTrue(BeatManager.isInstalled(phone.activity(), "free-beat"));

		List<ShadowMediaPlayer> players = mediaPlayers();
		phone.tap("Free Groove");
		phone.tap("Preview");
		assertTrue(phone.waitUntil(() -> phone.screen().contains("[image: devic_button_pause]"), 3000));
		phone.back();
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

		phone.tap("Free Groove");
		phone.tap("Record this Song");
		phone.tap("Got it");
		assertTrue(phone.activity() instanceof NewSong);
		assertTrue(phone.screen().contains("<Free Groove>"));
		assertTrue(phone.screen().contains("{Free Groove}"));
	}

	@Test
	public void aBeatTheServerNoLongerHasIsNotInstalled() throws Exception {
		Phone phone = openBeats();
		assertTrue(new File(catalogue.folder, "free-beat.wav").delete());
		phone.tap("Free Groove");
		phone.tap("Install");
		assertTrue(phone.screen().contains("Installation Failed"));
		assertFalse(BeatManager.isInstalled(phone.activity(), "free-beat"));
	}

	@Test
	public void aPaidBeatOffersPurchaseAndStaysUnpurchased() throws Exception {
		Phone phone = openBeats();
		phone.tap("Gold Groove");
		assertTrue(phone.screen().containsAll(Arrays.asList("  * Purchase", "  * Preview")));
		phone.tap("Preview");
		assertTrue(phone.waitUntil(() -> phone.screen().contains("[image: devic_button_pause]"), 3000));
		phone.back();

		phone.tap("Gold Groove");
		phone.tap("Purchase");
		assertTrue(phone.screen().contains("Android market unavailable"));
		phone.tap("Ok");
		assertFalse(BillingController.isPurchasedNet(phone.activity(), "gold-beat"));
		assertTrue(rows(phone).contains("  * Gold Groove | $0.99"));
	}

	@Test
	public void aPurchasedBeatDownloadsWithItsHeaderDecrypted() throws Exception {
		Field store = BillingController.class.getDeclaredField("transactions");
		store.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Transaction> transactions = (List<Transaction>) store.get(null);
		transactions.add(new Transaction("gold-beat", Transaction.PurchaseState.PURCHASED, 1));
		try {
			Phone phone = openBeats();
			assertTrue(rows(phone).contains("  * PURCHASED SAMPLE BEATS"));
			phone.tap("Gold Groove");
			phone.tap("Install");
			assertEquals("Beat installed.", Phone.toastText());
			byte[] header = Arrays.copyOf(Files.readAllBytes(new File(songsDir, "beats/gold-beat.wav").toPath()), 44);
			assertTrue(Arrays.equals(Arrays.copyOf(Files.readAllBytes(new File(catalogue.folder, "gold-beat.wav").toPath()), 44), header));

			phone.tap("Gold Groove");
			phone.tap("Record this Song");
			phone.tap("Got it");
			assertTrue(phone.screen().contains("<Gold Groove>"));
		} finally {
			transactions.clear();
		}
	}

	@Test
	public void anMp3PreviewsAndItsInstallShowsTheUpgrade() throws Exception {
		Phone phone = openBeats();
		phone.tap("summer");
		phone.tap("Preview");
		assertTrue(phone.waitUntil(() -> phone.screen().contains("[image: devic_button_pause]"), 3000));
		phone.back();

		phone.tap("summer");
		phone.tap("Install");
		assertTrue(phone.screen().contains("Tune Me Pro"));
		phone.tap("Upgrade");
		assertEquals("market://details?id=com.evbelor.pro", phone.otherApps().get(0).getDataString());
		assertFalse(new File(songsDir, "beats/summer.wav").exists());
	}

	@Test
	public void theHelpLinkAndTheUpgradeMessageOpenTheirPages() throws Exception {
		Phone phone = openBeats();
		phone.tap("How do I add my own songs?");
		phone.tap("Get Tune Me Pro");
		List<Intent> opened = phone.otherApps();
		assertEquals("http://www.appvendor.example/support/evbelor/import_beats.html#adding_songs", opened.get(0).getDataString());
		assertEquals("market://details?id=com.evbelor.pro", opened.get(1).getDataString());
	}

	@Test
	public void theCatalogueShowsLoadingUntilItArrives() throws Exception {
		// the app's background tasks run one after another: hold the queue while the list opens
		CountDownLatch release = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Phone phone = openBeats();
		assertTrue(rows(phone).contains("  * Loading beats..."));
		int requestsBefore = catalogue.requests.size();
		release.countDown();
		assertTrue(phone.waitUntil(() -> catalogue.requests.toString().substring(requestsBefore).contains("POST /beats"), 5000));
		closeStartDialogs(phone); // the full-screen ad waited in the queue too
		// the request has arrived; its answer is read and shown after that
		assertTrue(phone.waitUntil(() -> rows(phone).contains("  * Gold Groove | $0.99"), 5000));
	}

	@Test
	public void theCataloguePlaceholdersSayWhyItIsEmpty() throws Exception {
		new File(catalogue.folder, "free-beat.properties").delete();
		new File(catalogue.folder, "gold-beat.properties").delete();
		Phone phone = openBeats();
		assertTrue(rows(phone).contains("  * No new beats right now."));
		phone.close();

		System.setProperty(WebService.SERVER_SETTING, "http://127.0.0.1:1"); // nothing listens there
		try {
			phone = openBeats();
		} finally {
			System.setProperty(WebService.SERVER_SETTING, catalogue.server.url());
		}
		assertTrue(rows(phone).contains("  * Can't reach the beat store. Check your internet connection."));
	}

	@Test
	public void installingNeedsTheStorageAndRoomOnIt() throws Exception {
		Phone phone = openBeats();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		phone.tap("Free Groove");
		phone.tap("Install");
		assertTrue(phone.screen().contains("Make sure your SD card is in your phone and not connected to your computer."));
		phone.tap("Ok");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Device.storage(), 10000, 100, 100);
		phone.tap("Free Groove");
		phone.tap("Install");
		assertTrue(phone.screen().contains("Not Enough Free Space"));
		assertFalse(BeatManager.isInstalled(phone.activity(), "free-beat"));
	}

	@Test
	public void onlyPurchasedPaidBeatsAndMp3sAreInstalled() throws Exception {
		Phone phone = openBeats();
		BackgroundBeatsFragment beats = (BackgroundBeatsFragment) ((ViewSongs) phone.activity())
				.getSupportFragmentManager().getFragments().get(0);
		com.evbelor.evbelor.data.Beat gold = null;
		for (int i = 0; i < 10 && gold == null; i++) {
			Object item = ((android.widget.ListView) beats.getView().findViewWithTag("list")).getAdapter().getItem(i);
			if (item instanceof com.evbelor.evbelor.data.Beat && ((com.evbelor.evbelor.data.Beat) item).isPaid()) {
				gold = (com.evbelor.evbelor.data.Beat) item;
			}
		}
		beats.handleContextItemSelectedForDownloadableBeat(3, gold); // Install
		phone.settle();
		assertTrue(phone.screen().contains("Not purchased yet!"));

		assertTrue(beats.mimeTypeIsImportable(new ImportableSong(0, 0, "", "", "audio/mpeg", "/a.mp3", null)));
		assertFalse(beats.mimeTypeIsImportable(new ImportableSong(0, 0, "", "", "audio/x-wav", "/a.wav", null)));
		assertFalse(beats.mimeTypeIsImportable(new ImportableSong(0, 0, "", "", null, "/a", null)));
	}

	@Test
	public void theServersConfigurationTakesEffect() throws Exception {
		writeTone(new File(songsDir, "Tune.wav"), 330, 1, 44100);
		Phone phone = startApp();
		assertTrue(catalogue.requests.toString().contains("GET /config/evbelor.config"));

		Files.write(new File(catalogue.folder, "evbelor.config").toPath(),
				"{\"com.evbelor.evbelor.currentVersion\": 40, \"com.evbelor.evbelor.proIsAvailable\": false}".getBytes());
		try {
			ConfigurationUtility.loadConfigurationFile(RuntimeEnvironment.getApplication());
			assertTrue(phone.waitUntil(() -> ConfigurationUtility.getCurrentVersion() == 40, 5000));
			assertFalse(ConfigurationUtility.isProAvailable());
			phone.tap("Tune");
			assertTrue(phone.screen().contains("Update Available"));
		} finally {
			String defaults = "{\"com.evbelor.evbelor.currentVersion\": 0, \"com.evbelor.evbelor.proIsAvailable\": true}";
			Files.write(new File(catalogue.folder, "evbelor.config").toPath(), defaults.getBytes());
			PlaySongTest.writeConfiguration(defaults);
			phone.waitFor(500);
		}
	}
}
