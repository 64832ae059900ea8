package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evbelor.host.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTestCase {

	private static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals(tag)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	@Test
	public void theMainScreenShowsTheAmazonBannerAndAFullScreenAd() throws Exception {
		Phone phone = start();
		assertTrue(phone.screen().contains("Greystripe full-screen ad\n\n(tap to close)"));
		closeStartDialogs(phone);

		assertTrue(phone.screen().contains("Amazon ad"));
		View frame = phone.activity().findViewById(R.id.ad_frame);
		float density = phone.activity().getResources().getDisplayMetrics().density;
		assertTrue(frame.getHeight() > 0 && frame.getHeight() <= 52 * density);
	}

	@Test
	public void otherScreensShowTheGreystripeBanner() throws Exception {
		writeTone(new File(songsDir, "Tune.wav"), 330, 1, 44100);
		Phone phone = startApp();
		phone.menu("New Song");
		phone.tap("Got it");
		assertTrue(phone.screen().contains("Greystripe ad"));
		phone.back();
		phone.tap("Tune");
		assertTrue(phone.screen().contains("Greystripe ad"));
	}

	@Test
	public void analyticsAndCrashReportsAreLogged() throws Exception {
		writeTone(new File(songsDir, "Tune.wav"), 330, 1, 44100);
		Phone phone = startApp();
		phone.tap("Tune");
		phone.back();

		List<String> flurry = log("FlurryAgent");
		assertTrue(flurry.toString(), flurry.containsAll(java.util.Arrays.asList("session start ViewSongs",
				"session start PlaySong", "event PlaySong", "session end PlaySong")));
		assertTrue(flurry.get(0).startsWith("event ViewSongs {AppVersion=com.evbelor.evbelor"));
		assertEquals("session start com.evbelor.evbelor", log("BugSense").get(0));
		// the visualizer cannot attach on this host: its exception is reported
		assertTrue(log("BugSense").get(1).startsWith("exception "));
	}
}
