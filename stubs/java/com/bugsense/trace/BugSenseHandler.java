/*
 * Stand-in for the BugSense crash reporter (com.bugsense.trace.BugSenseHandler), which no registry
 * serves and whose service cannot be reached here: it records the session and each exception in
 * the log (tag BugSense) instead of sending them.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public final class BugSenseHandler {
    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + context.getPackageName());
    }

    public static void sendException(Exception exception) {
        Log.e(TAG, "exception " + exception, exception);
    }

    public static void sendExceptionMap(HashMap<String, String> data, Exception exception) {
        Log.e(TAG, "exception " + exception + " " + data, exception);
    }
}
