/*
 * Stand-in for the old AdMob SDK's banner view (com.google.ads.AdView), which no registry serves
 * and whose network cannot be reached here. It does what the network's mediation would do for
 * this app: it asks the custom events that the string array resource "admob_custom_events" lists,
 * in that order, for a banner, and shows the first banner one of them delivers.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AdView extends FrameLayout {
    private static final String TAG = "AdMob";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Context context = getContext();
        int id = getResources().getIdentifier("admob_custom_events", "array", context.getPackageName());
        String[] events = id == 0 ? new String[0] : getResources().getStringArray(id);
        requestFrom(events, 0, new MediationAdRequest(request));
    }

    private void requestFrom(final String[] events, final int index, final MediationAdRequest request) {
        if (index >= events.length) {
            Log.i(TAG, "no banner");
            return;
        }
        final CustomEventBanner event;
        try {
            event = (CustomEventBanner) Class.forName(events[index]).newInstance();
        } catch (Exception e) {
            Log.e(TAG, "custom event " + events[index], e);
            requestFrom(events, index + 1, request);
            return;
        }
        event.requestBannerAd(new CustomEventBannerListener() {
            @Override
            public void onReceivedAd(View view) {
                Log.i(TAG, "banner from " + events[index]);
                removeAllViews();
                addView(view);
            }

            @Override
            public void onFailedToReceiveAd() {
                event.destroy();
                requestFrom(events, index + 1, request);
            }

            @Override
            public void onClick() {
                Log.i(TAG, "click on " + events[index]);
            }
        }, findActivity(getContext()), events[index], null, AdSize.BANNER, request, null);
    }

    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
