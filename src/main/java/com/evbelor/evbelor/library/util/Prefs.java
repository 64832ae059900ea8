/*
 * Returns a per-install random UUID kept in the default shared preferences. The first call creates
 * the id and commits it synchronously, so later calls return that same id.
 */
package com.evbelor.evbelor.library.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Prefs {

    public static String getInstallationId(Context context) {
        String key = "3b246fff-5d07-4613-8c11-677f3f071674";
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, id).commit();
        }
        
        return id;
    }
}
