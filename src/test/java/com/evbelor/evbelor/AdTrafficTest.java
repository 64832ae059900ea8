package com.evbelor.evbelor;

import static org.junit.Assert.assertTrue;

import com.evbelor.host.Phone;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The configuration an earlier run cached picks the full-screen network when the app starts. The
 * traffic split is read once per process, so this runs in a process (sandbox) of its own.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AdTrafficTest.CachedConfigurationApp.class)
public class AdTrafficTest extends AppTestCase {

	public static class CachedConfigurationApp extends TestEvbeLorApplication {
		@Override
		public void onCreate() {
			try (FileOutputStream out = openFileOutput("evbelor.config", MODE_PRIVATE)) {
				out.write(("{\"com.evbelor.evbelor.ads.greystripeTraffic\": 0.0,"
						+ " \"com.evbelor.evbelor.ads.pontiflexTraffic\": 1.0}").getBytes());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	@Test
	public void theConfiguredTrafficPicksPontiflex() throws Exception {
		Phone phone = start();
		assertTrue(phone.screen().toString(), phone.screen().contains("Pontiflex offer\n\n(tap to close)"));
	}
}
