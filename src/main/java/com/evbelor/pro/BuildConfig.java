package com.evbelor.pro;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
