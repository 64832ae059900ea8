/*
 * Host adaptation (the phone's JVM, not the app): ActionBarSherlock creates HoloEverywhere's
 * action bar implementations, private nested classes, by reflection. The phone's runtime allows
 * that; the JVM refuses it. This shadow makes the same choice ActionBarSherlock.wrap makes (the
 * implementation for the highest API level the device has, not the TV one) and opens the
 * constructor before calling it.
 */
package com.evbelor.host;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.actionbarsherlock.ActionBarSherlock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActionBarSherlock.class, isInAndroidSdk = false)
public class ShadowActionBarSherlock {

    @Implementation
    protected static ActionBarSherlock wrap(Activity activity, int flags) throws Exception {
        Field field = ActionBarSherlock.class.getDeclaredField("IMPLEMENTATIONS");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<ActionBarSherlock.Implementation, Class<? extends ActionBarSherlock>> implementations =
                (Map<ActionBarSherlock.Implementation, Class<? extends ActionBarSherlock>>) field.get(null);

        Class<? extends ActionBarSherlock> chosen = null;
        int chosenApi = Integer.MIN_VALUE;
        for (Map.Entry<ActionBarSherlock.Implementation, Class<? extends ActionBarSherlock>> e : implementations.entrySet()) {
            int api = e.getKey().api();
            if (e.getKey().dpi() != DisplayMetrics.DENSITY_TV && api <= Build.VERSION.SDK_INT && api > chosenApi) {
                chosen = e.getValue();
                chosenApi = api;
            }
        }
        Constructor<? extends ActionBarSherlock> constructor = chosen.getConstructor(Activity.class, int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(activity, flags);
    }
}
