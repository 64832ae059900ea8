/*
 * Host adaptation: Robolectric starts this subclass of the manifest's Application when it is on
 * the class path. It prepares the JVM for HoloEverywhere (whose LayoutInflater looks packages up
 * with Package.getPackage, which the JVM answers only once a class of the package is loaded) and
 * switches the phone's devices on before the app starts, as a phone has them before any app runs.
 */
package com.evbelor.evbelor;

import com.evbelor.host.Device;

public class TestEvbeLorApplication extends EvbeLorApplication {
    static {
        for (String name : new String[] {"android.webkit.WebView", "android.view.View", "android.widget.TextView",
                "android.support.v4.view.ViewPager", "org.holoeverywhere.widget.TextView"}) {
            try {
                Class.forName(name, false, TestEvbeLorApplication.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onCreate() {
        Device.switchOn(this);
        super.onCreate();
    }
}
