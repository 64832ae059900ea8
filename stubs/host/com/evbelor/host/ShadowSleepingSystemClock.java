/*
 * Host adaptation: on the phone SystemClock.sleep() blocks the calling thread for that long.
 * Robolectric's paused clock only moves its own time forward, so the app's background loops
 * (recording space check, seek bar updates, ad timer) would spin. This shadow sleeps for real;
 * the phone moves the main looper's clock as real time passes (Phone.waitFor).
 */
package com.evbelor.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
