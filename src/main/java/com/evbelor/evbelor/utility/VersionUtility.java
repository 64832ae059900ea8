/*
 * Tells the app's build variants apart by comparing the running package name with four fixed
 * names, which answers free or pro and which store. It also reads the debuggable flag and picks a
 * native library helper by platform level. The checks are independent: an unrecognised package
 * name counts as free, yet it is not pro and matches neither store.
 */
package com.evbelor.evbelor.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Build.VERSION_CODES;

public class VersionUtility {
	private static final String VERSION_FREE = "com.evbelor.evbelor";
	private static final String VERSION_PRO = "com.evbelor.pro";
	private static final String VERSION_AMAZON_FREE = "com.evbelor.amazon";
	private static final String VERSION_AMAZON_PRO = "com.evbelor.amazon.pro";

	/**
	 * Only the two pro package names return false; every other name, including unknown ones,
	 * returns true.
	 */
	public static boolean isFreeVersion(Context ctx) {
		String packageName = getPackageName(ctx);
		if (packageName.equals(VERSION_PRO)
			|| packageName.equals(VERSION_AMAZON_PRO)) {
			return false;
		}
		else if (packageName.equals(VERSION_FREE)) {
			return true;
		}

		// to be safe actually we'll return true
		else if (packageName.equals(VERSION_AMAZON_FREE)) {
			return true;
		}

		return true;
	}

	public static boolean isProVersion(Context ctx) {
		String packageName = getPackageName(ctx);
		return (packageName.equals(VERSION_PRO) || packageName.equals(VERSION_AMAZON_PRO));
	}

	public static boolean isAndroidMarketVersion(Context ctx) {
		String packageName = getPackageName(ctx);
		return (packageName.equals(VERSION_FREE) || packageName.equals(VERSION_PRO));
	}

	public static boolean isAmazonMarketVersion(Context ctx) {
		String packageName = getPackageName(ctx);
		return (packageName.equals(VERSION_AMAZON_FREE) || packageName.equals(VERSION_AMAZON_PRO));
	}

	public static boolean isDebugEnabled(Context ctx) {
		// Masks FLAG_DEBUGGABLE out of the application flags; any nonzero result means the build
		// is debuggable.
		return (0 != ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
	}

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

	/**
	 * Returns a new instance on every call.
	 */
	public static INativeLibraryUtility getNativeLibraryUtility() {
		// Devices before GingerBread use the compatibility implementation.
		return Build.VERSION.SDK_INT < VERSION_CODES.GINGERBREAD
				? new CompatabilityNativeLibraryUtility() : new NativeLibraryUtility();
	}
}
