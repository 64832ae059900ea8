/*
 * Changes settings on the settings screen and checks that a new recording follows them: the
 * default key and scale, the sample rate written into the WAV and the voice volume in the mix.
 * changeSettings taps each title and then its value, leaves the settings and opens the new-song
 * screen past its hold-phone message. The recording tests reuse NewSongTest's voice file, record
 * and measurement helpers.
 */
package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.host.Device;
import com.evbelor.host.Phone;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestCase {

	private Phone changeSettings(String... titlesAndValues) {
		Phone phone = startApp();
		phone.menu("Settings");
		// Arguments come in title and value pairs, so an odd count would read past the end.
		for (int i = 0; i < titlesAndValues.length; i += 2) {
			phone.tap(titlesAndValues[i]);
			phone.tap(titlesAndValues[i + 1]);
		}
		phone.back();
		phone.menu("New Song");
		phone.tap("Got it");
		return phone;
	}

	@Test
	public void theDefaultKeyIsWhatNewSongStartsWith() throws Exception {
		Phone phone = changeSettings("Default key", "G", "Default scale", "Major");
		assertTrue(phone.screen().contains("<G>"));
		assertTrue(phone.screen().contains("<Major>"));

		// NewSong's menu opens Settings too
		phone.menu("Settings");
		assertTrue(phone.activity() instanceof Settings);
	}

	@Test
	public void theSampleRateIsTheRecordingsRate() throws Exception {
		Phone phone = changeSettings("Sample rate", "22 kHz");
		File song = NewSongTest.record(phone, NewSongTest.writeVoice(new File(Device.storage(), "voice.wav"), 400, 3));
		try (RandomAccessFile wav = new RandomAccessFile(song, "r")) {
			// In a standard WAV header the sample rate sits at byte 24 as a little-endian integer;
			// readInt reads big-endian, so the bytes are reversed.
			wav.seek(24);
			assertEquals(22050, Integer.reverseBytes(wav.readInt()));
		}
	}

	@Test
	public void theVoiceVolumeScalesTheVoiceInTheMix() throws Exception {
		writeTone(new File(songsDir, "beats/Boom.wav"), 150, 6, 44100);
		BeatManager.installImportedBeat(RuntimeEnvironment.getApplication(),
				new Beat("boom-key", "Boom", "DJ", "", "", 6, 3, 0, 44100, "Boom.wav", -1));
		File mic = NewSongTest.writeVoice(new File(Device.storage(), "voice.wav"), 400, 4);
		Phone phone = changeSettings("Voice volume", "Quietest");
		phone.pick("Boom");
		// Pitch correction turned off, so the voice stays at 400 Hz in both files.
		phone.tap("Pitch correction");
		short[] mix = NewSongTest.samples(NewSongTest.record(phone, mic));

		// the mix holds 0.75 of the voice times the quietest multiplier, 0.5
		double voice = NewSongTest.power(mix, 44100, 8820, 400);
		// The same window, 8820 samples from one second in, is measured in the microphone file, so
		// the ratio compares the voice before and after mixing.
		double heard = NewSongTest.power(NewSongTest.samples(mic), 44100, 8820, 400);
		assertEquals(0.375, voice / heard, 0.03);
	}
}
