/*
 * Stand-in for the Greystripe SDK's full-screen ad (com.greystripe.sdk.GSFullscreenAd), which no
 * registry serves and whose network cannot be reached here: fetch() readies a plain placeholder,
 * and display() shows it over the activity in front until it is tapped.
 */
package com.greystripe.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * fetch() readies the ad only on a later main-looper turn, so isAdReady() straight after it is
 * false. display() needs both readiness and a resumed activity, which every instance's callbacks
 * track in one shared static field, and it spends the readiness.
 */
public class GSFullscreenAd implements GSAd {
    private static Activity front;
    private boolean ready;

    public GSFullscreenAd(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityResumed(Activity activity) { front = activity; }
                    public void onActivityPaused(Activity activity) { if (front == activity) front = null; }
                    public void onActivityCreated(Activity activity, Bundle state) { }
                    public void onActivityStarted(Activity activity) { }
                    public void onActivityStopped(Activity activity) { }
                    public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    public void onActivityDestroyed(Activity activity) { }
                });
    }

    public void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        });
    }

    @Override
    public boolean isAdReady() {
        return ready;
    }

    public void display() {
        if (!ready || front == null) {
            return;
        }
        ready = false;
        final Dialog dialog = new Dialog(front, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(front);
        ad.setText("Greystripe full-screen ad\n\n(tap to close)");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF1565C0);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(ad);
        dialog.show();
        Log.i("Greystripe", "full-screen ad shown");
    }
}
