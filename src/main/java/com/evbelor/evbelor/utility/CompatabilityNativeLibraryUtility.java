package com.evbelor.evbelor.utility;

import android.content.Context;

import java.io.File;

/**
 * Returns the "lib" directory inside the application's data directory
 * as the native library directory.
 */
public class CompatabilityNativeLibraryUtility extends INativeLibraryUtility {

	@Override
	public File getNativeLibraryDirectory(Context context) {
		return new File(context.getApplicationInfo().dataDir, "lib");
	}

}
