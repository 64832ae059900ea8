/*
 * Stand-in for the Pontiflex SDK (com.pontiflex.mobile.webview.sdk): the ad manager.
 */
package com.pontiflex.mobile.webview.sdk;

public interface IAdManager {
    IAdConfig getAdConfig();

    boolean hasValidRegistrationData();

    void showAd(IAdConfig config);
}
