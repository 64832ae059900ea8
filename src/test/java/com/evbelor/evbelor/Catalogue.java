package com.evbelor.evbelor;

import com.evbelor.evbelor.web.WebService;
import com.evbelor.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The stand-in server on a folder with a free beat (Free Groove) and a paid one (Gold Groove),
 * with the app's setting pointing at it. Started before the app starts, so the app's start
 * reaches it too.
 */
final class Catalogue {
	/** Tests that run against the catalogue: it is filled afresh before each. */
	abstract static class TestCase extends AppTestCase {
		static Catalogue catalogue;

		@BeforeClass
		public static void startServer() throws IOException {
			catalogue = new Catalogue();
		}

		@AfterClass
		public static void stopServer() throws IOException {
			catalogue.stop();
		}

		@Before
		public void fillCatalogue() throws IOException {
			catalogue.fill();
		}
	}

	final File folder;
	final StandInServer server;
	final ByteArrayOutputStream requests = new ByteArrayOutputStream();

	Catalogue() throws IOException {
		folder = Files.createTempDirectory("catalogue").toFile();
		server = new StandInServer(0, folder, new PrintStream(requests, true));
		server.start();
		System.setProperty(WebService.SERVER_SETTING, server.url());
	}

	void fill() throws IOException {
		FileUtils.cleanDirectory(folder);
		AppTestCase.writeTone(new File(folder, "free-beat.wav"), 150, 2, 44100);
		Files.write(new File(folder, "free-beat.properties").toPath(), "title=Free Groove\nartist=DJ Stand\n".getBytes());
		AppTestCase.writeTone(new File(folder, "gold-beat.wav"), 110, 2, 44100);
		Files.write(new File(folder, "gold-beat.properties").toPath(), "title=Gold Groove\nprice=0.99\n".getBytes());
	}

	void stop() throws IOException {
		server.stop();
		System.clearProperty(WebService.SERVER_SETTING);
		FileUtils.deleteDirectory(folder);
	}
}
