/*
 * Stand-in for the Greystripe SDK's banner (com.greystripe.sdk.GSMobileBannerAdView), which no
 * registry serves and whose network cannot be reached here: a refresh "fetches" a plain
 * placeholder banner, reported to the listeners like a real one.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GSMobileBannerAdView extends FrameLayout implements GSAd {
    private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();
    private boolean ready;

    public GSMobileBannerAdView(Context context) {
        super(context);
    }

    public void addListener(GSAdListener listener) {
        listeners.add(listener);
    }

    public void refresh() {
        TextView banner = new TextView(getContext());
        banner.setText("Greystripe ad");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(0xFF1565C0);
        banner.setGravity(Gravity.CENTER);
        removeAllViews();
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (50 * getResources().getDisplayMetrics().density)));
        // the banner is not on screen yet, so the answer comes through the main looper
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                for (GSAdListener listener : new ArrayList<GSAdListener>(listeners)) {
                    listener.onFetchedAd(GSMobileBannerAdView.this);
                }
            }
        });
    }

    @Override
    public boolean isAdReady() {
        return ready;
    }
}
