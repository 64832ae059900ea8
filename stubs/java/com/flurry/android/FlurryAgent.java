/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry serves
 * and whose service cannot be reached here: it records each session and event in the log (tag
 * FlurryAgent) instead of sending it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean reportLocation = true;

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName()
                + (reportLocation ? " (location on)" : ""));
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + new TreeMap<String, String>(parameters));
    }
}
