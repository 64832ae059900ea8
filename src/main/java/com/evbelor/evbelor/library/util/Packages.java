/*
 * Reports whether a package is installed by asking the package manager for its info. The lookup
 * throws NameNotFoundException when the package is absent, which yields false.
 */
package com.evbelor.evbelor.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Packages {
    public static boolean isInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }
}
