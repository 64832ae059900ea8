/*
 * Stand-in for the old AdMob SDK (com.google.ads.mediation.customevent): an app-supplied banner
 * source that AdView's mediation asks for a banner.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra);

    void destroy();
}
