/*
 * Example of the pro companion classes (README): ProApplication's start-up under the phone host,
 * then a log message through LogSender and the legacy users through the pro API client, both to
 * the stand-in server the settings in res/values/settings.xml name (localhost:8765).
 */
package com.evbelor.example;

import com.evbelor.evbelor.library.internal.LogSender;
import com.evbelor.pro.ProApiClientFactory;
import com.evbelor.pro.ProApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProApplication.class)
public class ProExample {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(ProExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("ProApplication started: " + (ProApplication.INSTANCE != null));

        new LogSender.MessageBuilder(LogSender.INFO, "Example", "hello from the example")
                .field("step", 1)
                .send();
        Thread.sleep(2000); // the message goes out on LogSender's own thread

        try {
            Response response = ProApiClientFactory.newProApiClient(ProApplication.INSTANCE)
                    .setLegacyUser(Arrays.asList("legacy-user-1", "legacy-user-2"));
            System.out.println("legacy users sent: HTTP " + response.getStatus());
        } catch (RetrofitError e) {
            System.out.println("legacy users not sent: " + e.getKind() + " " + e.getUrl());
        }
    }
}
