/*
 * Stand-in for the Amazon Mobile Ads SDK's banner (com.amazon.device.ads.AdLayout), which no
 * registry serves and whose network cannot be reached here: loading "receives" a plain placeholder
 * banner, reported to the listener like a real one.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout {
    private final AdSize size;
    private AdListener listener;
    private int timeout;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        this.size = size;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean loadAd(AdTargetingOptions options) {
        TextView banner = new TextView(getContext());
        banner.setText("Amazon ad");
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFF9900);
        banner.setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        removeAllViews();
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (size.height * density)));
        // the banner is not on screen yet, so the answer comes through the main looper
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
                }
            }
        });
        return true;
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
