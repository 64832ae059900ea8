/*
 * Builds the file for a native shared library by name, with each subclass choosing the directory
 * for a given context.
 */
package com.evbelor.evbelor.utility;

import android.content.Context;

import java.io.File;

public abstract class INativeLibraryUtility {
    protected abstract File getNativeLibraryDirectory(Context ctx);

    public File getNativeLibraryFile(Context ctx, String name) {
        File directory = getNativeLibraryDirectory(ctx);
        // The short name is wrapped in the shared-library convention, so "audio" becomes
        // "libaudio.so" inside that directory.
        String fname = "lib" + name + ".so";
        return new File(directory, fname);
    }
}
