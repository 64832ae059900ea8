/*
 * Stand-in for the Pontiflex SDK (com.pontiflex.mobile.webview.sdk), which no registry serves.
 */
package com.pontiflex.mobile.webview.sdk;

public interface IAdConfig {
    void setWithSingleOffer(boolean singleOffer);
}
