package com.evbelor.evbelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.evbelor.host.Device;
import com.evbelor.host.Phone;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app on the phone with an emptied storage folder. Helpers write the WAV files a test
 * puts on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected File songsDir;
	protected final List<Phone> phones = new ArrayList<Phone>();

	@Before
	public void emptyStorage() throws IOException {
		FileUtils.cleanDirectory(Device.storage());
		songsDir = new File(Device.storage(), "evbelor");
		new File(songsDir, "temp").mkdirs();
		new File(songsDir, "beats").mkdirs();
	}

	/** Leaves the app and lets its queued background work finish inside the test. */
	@After
	public void leaveApp() throws InterruptedException {
		for (Phone phone : phones) {
			phone.close();
		}
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Phone start() {
		Phone phone = Phone.start(null);
		phones.add(phone);
		return phone;
	}

	protected Phone startApp() {
		Phone phone = start();
		closeStartDialogs(phone);
		return phone;
	}

	/** Closes what shows over the main screen at start: the full-screen ad and the welcome. */
	protected static void closeStartDialogs(Phone phone) {
		while (phone.dialog() != null) {
			phone.back();
		}
	}

	/** The media players the app creates from now on, oldest first. */
	protected static List<ShadowMediaPlayer> mediaPlayers() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** Writes a 16-bit mono WAV of a sine tone. */
	protected static File writeTone(File file, double hz, double seconds, int sampleRate) throws IOException {
		int samples = (int) (seconds * sampleRate);
		short[] data = new short[samples];
		for (int i = 0; i < samples; i++) {
			data[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / sampleRate));
		}
		return writeWav(file, data, sampleRate);
	}

	protected static File writeWav(File file, short[] samples, int sampleRate) throws IOException {
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(0);
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + samples.length * 2));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(sampleRate));
			out.writeInt(Integer.reverseBytes(sampleRate * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(samples.length * 2));
			byte[] bytes = new byte[samples.length * 2];
			for (int i = 0; i < samples.length; i++) {
				bytes[2 * i] = (byte) samples[i];
				bytes[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			out.write(bytes);
		}
		return file;
	}
}
