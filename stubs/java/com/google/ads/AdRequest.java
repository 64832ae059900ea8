/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: the targeting of one
 * banner request.
 */
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    private Gender gender = Gender.UNKNOWN;
    private final Set<String> keywords = new LinkedHashSet<String>();

    public AdRequest setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public AdRequest addKeyword(String keyword) {
        keywords.add(keyword);
        return this;
    }

    public Gender getGender() {
        return gender;
    }

    public Set<String> getKeywords() {
        return keywords;
    }
}
