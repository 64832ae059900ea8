/*
 * Drives the new-song screen on a simulated phone: a synthetic voice file is set as the
 * microphone, a take is recorded, and the saved WAV is read back and measured. writeVoice builds
 * the input, openNewSong and record run the screen from menu to saved file, samples strips the WAV
 * header, and pitch and power measure the result from one second in. The remaining tests check the
 * hold-phone message and the refusals for bad names, missing storage, unpurchased beats and beats
 * whose file trailer names another key.
 */
package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.data.PersistedSong;
import com.evbelor.evbelor.data.SongDAO;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.host.Device;
import com.evbelor.host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class NewSongTest extends AppTestCase {

	private static final int RATE = 44100;

	/** A voice-like tone: the frequency and four weaker harmonics. */
	static File writeVoice(File file, double hz, double seconds) throws IOException {
		// One short per sample, so four seconds gives 176400 samples.
		short[] data = new short[(int) (seconds * RATE)];
		for (int i = 0; i < data.length; i++) {
			double v = 0;
			// Harmonic k has amplitude 1/k, so the sum never exceeds 1 + 1/2 + 1/3 + 1/4 + 1/5 ≈
			// 2.28, and 6000 × 2.28 ≈ 13700 stays inside the short range without wrapping.
			for (int k = 1; k <= 5; k++) {
				v += Math.sin(2 * Math.PI * hz * k * i / RATE) / k;
			}
			data[i] = (short) (6000 * v);
		}
		return writeWav(file, data, RATE);
	}

	/**
	 * Assumes a plain 44-byte WAV header followed by 16-bit little-endian samples; a file of 44 +
	 * 2N bytes yields N samples, and an odd trailing byte is dropped by the integer division.
	 */
	static short[] samples(File wav) throws IOException {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		short[] out = new short[(bytes.length - 44) / 2];
		ByteBuffer.wrap(bytes, 44, out.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
		return out;
	}

	/** The fundamental (250 to 600 Hz) of a stretch, by autocorrelation. */
	static double pitch(short[] s, int from) {
		// Lags map to frequencies as RATE / lag: 44100 / 600 = 73 and 44100 / 250 = 176 samples,
		// so a 400 Hz voice peaks near lag 110 and 392 Hz near lag 112.5.
		int min = RATE / 600, max = RATE / 250, n = 4096;
		// Sized max + 2 so that r[max + 1] exists for the interpolation below; the loop also fills
		// r[min - 1] for the same reason.
		double[] r = new double[max + 2];
		int best = min;
		for (int lag = min - 1; lag <= max + 1; lag++) {
			// Reads up to s[from + n - 1 + max + 1], so the array needs from + 4273 samples, about
			// 1.1 s of audio past the start when from is RATE.
			for (int i = from; i < from + n; i++) {
				r[lag] += (double) s[i] * s[i + lag];
			}
			if (lag >= min && lag <= max && r[lag] > r[best]) {
				best = lag;
			}
		}
		// Fits a parabola through the peak and its two neighbours to find the true peak between
		// whole lags; for 392 Hz the best lag is 112 or 113 and the shift moves it toward 112.5,
		// giving 44100 / 112.5 = 392.
		double shift = 0.5 * (r[best - 1] - r[best + 1]) / (r[best - 1] - 2 * r[best] + r[best + 1]);
		return RATE / (best + shift);
	}

	/** Strength of one frequency in a stretch (Goertzel). */
	static double power(short[] s, int from, int n, double hz) {
		// Goertzel recurrence: s1 and s2 hold the last two filter states, and the final expression
		// gives the magnitude at hz; dividing by n keeps results comparable between stretches of
		// the same length.
		double coefficient = 2 * Math.cos(2 * Math.PI * hz / RATE), s1 = 0, s2 = 0;
		for (int i = from; i < from + n; i++) {
			double s0 = s[i] + coefficient * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return Math.sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / n;
	}

	/**
	 * Leaves the hold-phone message confirmed, so each caller starts on the recording screen
	 * itself.
	 */
	private Phone openNewSong() {
		Phone phone = startApp();
		phone.menu("New Song");
		phone.tap("Got it");
		return phone;
	}

	/** Records what the microphone hears for about two seconds; returns the saved song. */
	static File record(Phone phone, File mic) {
		// Must be set before Record is tapped, since the recording reads its input from the file
		// this property names.
		System.setProperty(Device.MIC, mic.getPath());
		// The name is read before recording because the saved file is named after it, as the
		// returned path shows.
		String name = ((android.widget.TextView) phone.activity().findViewById(R.id.newsong_text_main)).getText().toString();
		phone.tap("Record");
		phone.waitFor(2000);
		phone.tap("Stop");
		// Stop hands off to saving, which ends on the song list; up to 20 s are allowed for that
		// before the file is read.
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof ViewSongs, 20000));
		System.clearProperty(Device.MIC);
		return new File(Device.storage(), "evbelor/" + name + ".wav");
	}

	@Test
	public void pitchCorrectionPullsTheVoiceToTheKey() throws Exception {
		// default key C minor, the notes of Eb major: 400 Hz is a little above G (392 Hz)
		File mic = writeVoice(new File(Device.storage(), "voice.wav"), 400, 4);
		Phone phone = openNewSong();
		File song = record(phone, mic);

		assertTrue(song.exists());
		// Measured from sample 44100, one second in, away from the start of the take.
		double heard = pitch(samples(song), RATE);
		assertTrue("pitch " + heard, Math.abs(heard - 392) < 2);
		assertTrue(phone.screen().get(0).startsWith("  * Freestyle | 0:0"));
		SongDAO db = new SongDAO(RuntimeEnvironment.getApplication());
		boolean persisted = false;
		for (PersistedSong ps : db.getPersistedSongs()) {
			// Matches the database row to the recorded file by creation time and takes album id -1
			// as the sign of a song with no album.
			persisted |= ps.getCreationTime() == song.lastModified() && ps.getAlbumID() == -1;
		}
		db.release();
		assertTrue(persisted);

		phone.tap("Freestyle");
		assertTrue(phone.activity() instanceof PlaySong);
		assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount());
	}

	@Test
	public void withoutCorrectionThePitchStays() throws Exception {
		File mic = writeVoice(new File(Device.storage(), "voice.wav"), 400, 4);
		Phone phone = openNewSong();
		// Pitch correction starts on, so this tap turns it off and the voice should come back at
		// its own 400 Hz.
		phone.tap("Pitch correction");
		File song = record(phone, mic);

		double heard = pitch(samples(song), RATE);
		assertTrue("pitch " + heard, Math.abs(heard - 400) < 2);
	}

	/** Installs Boom, a six-second beat at 150 Hz. */
	private void installBoom() throws IOException {
		writeTone(new File(songsDir, "beats/Boom.wav"), 150, 6, RATE);
		BeatManager.installImportedBeat(RuntimeEnvironment.getApplication(),
				new Beat("boom-key", "Boom", "DJ", "", "", 6, 3, 0, RATE, "Boom.wav", -1));
	}

	@Test
	public void aRecordingOverABeatHoldsBoth() throws Exception {
		installBoom();
		File mic = writeVoice(new File(Device.storage(), "voice.wav"), 400, 4);
		Phone phone = openNewSong();
		phone.pick("Boom");
		// Turns correction off so the voice stays at 400 Hz, where power measures it.
		phone.tap("Pitch correction");
		File song = record(phone, mic);

		assertEquals("Boom.wav", song.getName());
		short[] mix = samples(song);
		// 8820 samples is 0.2 s, giving 44100 / 8820 = 5 Hz bins; 150, 275 and 400 Hz are all
		// whole multiples of 5, so each tone falls on its own bin, and 275 Hz sits between the
		// beat and the voice with neither harmonic series on it.
		double beat = power(mix, RATE, 8820, 150), voice = power(mix, RATE, 8820, 400), elsewhere = power(mix, RATE, 8820, 275);
		assertTrue(beat > 10 * elsewhere);
		assertTrue(voice > 10 * elsewhere);
	}

	@Test
	public void backWhileRecordingStopsTheBeatAndKeepsTheTake() throws Exception {
		installBoom();
		// The microphone is set by hand here because the take ends with Back rather than Stop, so
		// record cannot be used.
		System.setProperty(Device.MIC, writeVoice(new File(Device.storage(), "voice.wav"), 400, 4).getPath());
		// Taken before the screen opens and read after Back; the last entry is checked as the
		// beat's player.
		List<ShadowMediaPlayer> players = mediaPlayers();
		Phone phone = openNewSong();
		phone.pick("Boom");
		phone.tap("Record");
		phone.waitFor(1000);
		phone.back();
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(players.size() - 1).getState());
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof ViewSongs, 20000));
		System.clearProperty(Device.MIC);
		assertTrue(new File(songsDir, "Boom.wav").exists());
	}

	@Test
	public void theHoldPhoneMessageShowsUntilItIsConfirmed() throws Exception {
		Phone phone = startApp();
		phone.menu("New Song");
		assertTrue(phone.screen().contains("Before You Record"));
		// The first Back dismisses the dialog without confirming it, the second leaves the screen,
		// and the dialog is expected again on return, which is why Got it is tapped there.
		phone.back(); // closed, not confirmed
		phone.back();
		phone.menu("New Song");
		phone.tap("Got it");
		phone.back();
		phone.menu("New Song");
		assertTrue(phone.activity() instanceof NewSong);
		assertTrue(phone.dialog() == null);
	}

	@Test
	public void aNameWithOtherCharactersIsRefused() throws Exception {
		Phone phone = openNewSong();
		phone.type("my/song");
		phone.tap("Record");
		assertTrue(phone.screen().contains("You can only use letters and numbers in your song names."));
		assertTrue(phone.screen().contains("Hold On"));
	}

	@Test
	public void recordingNeedsTheStorage() throws Exception {
		Phone phone = openNewSong();
		// Unmounted after the screen opens, so the check runs at the Record tap rather than on
		// entry.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		phone.tap("Record");
		assertTrue(phone.screen().contains("Make sure your SD card is in your phone and not connected to your computer."));
	}

	@Test
	public void aPaidBeatThatIsNotPurchasedIsRefused() throws Exception {
		installCatalogueBeat("paid-1", "Gold", true, "paid-1");
		Phone phone = openNewSong();
		phone.pick("Gold");
		assertTrue(phone.screen().contains("Not Purchased"));
		phone.tap("Ok");
		// After the refusal the beat choice falls back to Freestyle.
		assertTrue(phone.screen().contains("<Freestyle>"));
	}

	@Test
	public void aBeatWhoseKeyDoesNotMatchIsRefused() throws Exception {
		installCatalogueBeat("free-1", "Tin", false, "someone-else");
		Phone phone = openNewSong();
		phone.pick("Tin");
		assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.dialog_badbeat_message)));
	}

	/** Installs a catalogue beat whose file ends with the given key, as downloads do. */
	private void installCatalogueBeat(String key, String title, boolean paid, String keyInFile) throws Exception {
		Beat beat = new Beat(new JSONObject().put("BeatKey", key).put("Title", title).put("Artist", "DJ")
				.put("Description", "").put("Genre", "").put("IsPaid", paid).put("Price", paid ? 0.99 : 0)
				.put("Length", 2).put("KeyNote", 3).put("KeyMode", 0).put("SampleRate", RATE)
				.put("CompressionType", "none").put("PreviewUrl", "").put("PontiflexRequired", false).put("Version", 1));
		// Points at the file written below, relative to the beats folder.
		beat.setLocalFilepath(key + ".wav");
		File file = writeTone(new File(songsDir, "beats/" + key + ".wav"), 150, 2, RATE);
		// Opened in append mode, so the key bytes and then its length as a 4-byte little-endian
		// integer follow the audio: for "paid-1" that is six bytes and then 06 00 00 00.
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(keyInFile.getBytes());
			out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(keyInFile.length()).array());
		}
		BeatManager.installImportedBeat(RuntimeEnvironment.getApplication(), beat);
	}
}
