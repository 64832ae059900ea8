/*
 * Stand-in for the Pontiflex SDK (com.pontiflex.mobile.webview.sdk), which no registry serves and
 * whose network cannot be reached here. Nobody is registered, and showAd() shows a plain
 * full-screen placeholder over the activity in front until it is tapped.
 */
package com.pontiflex.mobile.webview.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * createInstance hooks each manager to the application's lifecycle to track the resumed activity,
 * and showAd does nothing while none is resumed. getAdConfig gives a fresh config set to a single
 * offer; showAd casts its argument to that private class, so it takes only configs from
 * getAdConfig.
 */
public class AdManagerFactory {

    public static IAdManager createInstance(Application app) {
        return new AdManager(app);
    }

    private static class AdConfig implements IAdConfig {
        boolean singleOffer = true;

        @Override
        public void setWithSingleOffer(boolean singleOffer) {
            this.singleOffer = singleOffer;
        }
    }

    private static class AdManager implements IAdManager {
        private Activity front;

        AdManager(Application app) {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) { front = activity; }
                public void onActivityPaused(Activity activity) { if (front == activity) front = null; }
                public void onActivityCreated(Activity activity, Bundle state) { }
                public void onActivityStarted(Activity activity) { }
                public void onActivityStopped(Activity activity) { }
                public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                public void onActivityDestroyed(Activity activity) { }
            });
        }

        @Override
        public IAdConfig getAdConfig() {
            return new AdConfig();
        }

        @Override
        public boolean hasValidRegistrationData() {
            return false;
        }

        @Override
        public void showAd(IAdConfig config) {
            if (front == null) {
                return;
            }
            final Dialog dialog = new Dialog(front, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView ad = new TextView(front);
            ad.setText(((AdConfig) config).singleOffer ? "Pontiflex offer\n\n(tap to close)"
                    : "Pontiflex offers\n\n(tap to close)");
            ad.setTextColor(Color.BLACK);
            ad.setBackgroundColor(0xFF66BB6A);
            ad.setGravity(Gravity.CENTER);
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(ad);
            dialog.show();
            Log.i("Pontiflex", "full-screen ad shown");
        }
    }
}
