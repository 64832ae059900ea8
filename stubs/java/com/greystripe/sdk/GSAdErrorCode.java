/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk): why an ad was not fetched.
 */
package com.greystripe.sdk;

public enum GSAdErrorCode {
    NO_AD, NETWORK_ERROR, SERVER_ERROR
}
