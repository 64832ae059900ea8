/*
 * Stand-in for the old AdMob SDK (com.google.ads.mediation.customevent): how a custom event
 * answers the mediation.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onClick();
}
