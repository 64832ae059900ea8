/*
 * Stand-in for the old AdMob SDK (com.google.ads.mediation): the request handed to a custom event.
 */
package com.google.ads.mediation;

import com.google.ads.AdRequest;

import java.util.Set;

public class MediationAdRequest {
    private final AdRequest request;

    public MediationAdRequest(AdRequest request) {
        this.request = request;
    }

    public AdRequest.Gender getGender() {
        return request.getGender();
    }

    public Set<String> getKeywords() {
        return request.getKeywords();
    }
}
