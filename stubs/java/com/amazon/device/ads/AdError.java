/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), which no registry serves.
 */
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
