/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads): targeting of a request.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    private Gender gender = Gender.UNKNOWN;
    private int age = -1;

    public AdTargetingOptions setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public AdTargetingOptions setAge(int age) {
        this.age = age;
        return this;
    }
}
