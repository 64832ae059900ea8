package com.evbelor.evbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbelor.evbelor.library.api.DateDeserializer;
import com.evbelor.evbelor.library.internal.LogSender;
import com.evbelor.pro.ProApiClientFactory;
import com.evbelor.pro.ProApplication;
import com.evbelor.server.StandInServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.valrevel.swiss.log.SwissLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit.RetrofitError;

/** The pro companion classes, started as their own Application, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProApplication.class)
public class ProCompanionTest {

	private File folder;
	private StandInServer server;
	private final ByteArrayOutputStream requests = new ByteArrayOutputStream();

	/** The server where the settings point: localhost:8765. */
	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("server").toFile();
		// Gives the server a login for the log intake, so log posts can pass the credential
		// challenge.
		Files.write(new File(folder, "logins.properties").toPath(), "evbelor=log-intake-password\n".getBytes());
		// A fixed port rather than 0, since the companion's settings name 8765 and cannot be
		// pointed elsewhere.
		server = new StandInServer(8765, folder, new PrintStream(requests, true));
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		FileUtils.deleteDirectory(folder);
	}

	private boolean received(String text) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s, since log messages are sent off the test thread.
		for (int i = 0; i < 100 && !requests.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		return requests.toString().contains(text);
	}

	@Test
	public void aLogMessageIsPostedBehindTheCredentials() throws Exception {
		assertTrue(ProApplication.INSTANCE != null);
		new LogSender.MessageBuilder(LogSender.INFO, "Test", "hello").field("step", 1).send();
		assertTrue(received("log event from evbelor: "));
		// The first post is challenged and then repeated with credentials, so the server records
		// two posts around the challenge.
		assertTrue(requests.toString().startsWith("POST /logs\n  asked for credentials\nPOST /logs\n"));
		String event = requests.toString();
		for (String field : new String[] {"\"app\":\"evbelor\"", "\"pkg\":\"com.evbelor.pro\"", "\"v\":\"2.2.0\"", "\"vc\":81",
				"\"lvl\":\"I\"", "\"cat\":\"Test\"", "\"event\":\"hello\"", "\"step\":\"1\""}) {
			assertTrue(field, event.contains(field));
		}
	}

	@Test
	public void theLegacyUsersArePostedWithTheApiHeaders() throws Exception {
		assertEquals(200, ProApiClientFactory.newProApiClient(ProApplication.INSTANCE)
				.setLegacyUser(Arrays.asList("user-1", "user-2")).getStatus());
		String received = requests.toString();
		assertTrue(received.contains("legacy users: [\"user-1\",\"user-2\"]"));
		for (String header : new String[] {"X-am-user: []", "X-am-appid: com.evbelor.evbelor", "X-am-appversioncode: 81",
				"X-am-location: Unknown", "X-am-installationid: "}) {
			assertTrue(header, received.contains(header));
		}
	}

	@Test
	public void aFailedRequestGoesThroughTheErrorHandler() throws Exception {
		File log = new File(folder, "swiss.log");
		SwissLogger.setOutputFile(log);
		// Setting the same output file twice must leave a single writer thread, as the count at
		// the end checks.
		SwissLogger.setOutputFile(log); // reopened, as after a trim
		// With the server down the call fails with a network error and no HTTP status, hence the
		// code -1 in the log.
		server.stop();
		try {
			ProApiClientFactory.newProApiClient(ProApplication.INSTANCE).setLegacyUser(Arrays.asList("user-1"));
			fail();
		} catch (RetrofitError e) {
			assertEquals(RetrofitError.Kind.NETWORK, e.getKind());
		}
		// Gives the logger's writer thread time to flush before the file is read.
		Thread.sleep(500);
		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged.contains("[E/EvbeLorApiErrorHandler] Api Request Failed: http://localhost:8765/users/legacy"));
		assertTrue(logged.contains("event=ApiRequestFail"));
		assertTrue(logged.contains("code=-1"));
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().endsWith("SwissLogger$WriterThread")).count());
	}

	@Test
	public void theApiReadsIsoAndEpochDates() {
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		assertEquals(1433161800000L, gson.fromJson("\"2015-06-01T12:30:00Z\"", Date.class).getTime());
		// The fractional part adds 250 ms to the same instant read in the line before.
		assertEquals(1433161800250L, gson.fromJson("\"2015-06-01T12:30:00.250Z\"", Date.class).getTime());
		// A bare number is taken as milliseconds since the epoch.
		assertEquals(1433161800000L, gson.fromJson("1433161800000", Date.class).getTime());
		try {
			gson.fromJson("\"June 1st\"", Date.class);
			fail();
		} catch (JsonParseException e) {
			// refused
		}
	}
}
