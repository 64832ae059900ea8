/*
 * The phone's session (host): Robolectric runs this once for Phone.main. It starts the app, runs
 * the script's actions, printing the screen after each, and saves the last screen as a PNG.
 */
package com.evbelor.host;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneSession {

    @Test
    public void session() throws Exception {
        String activity = System.getProperty("phone.activity", "");
        Phone phone = activity.isEmpty() ? Phone.start(System.out)
                : Phone.start(System.out, new Intent().setClassName(RuntimeEnvironment.getApplication(), activity));
        phone.show();
        for (String line : Phone.script()) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                phone.run(line);
            }
        }
        if (phone.activity() != null) {
            phone.shot(new File(System.getProperty("phone.shot", "screen.png")));
        }
    }
}
