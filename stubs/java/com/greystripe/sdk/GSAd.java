/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), which no registry serves: any ad.
 */
package com.greystripe.sdk;

public interface GSAd {
    boolean isAdReady();
}
