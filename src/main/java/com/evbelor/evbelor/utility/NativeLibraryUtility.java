package com.evbelor.evbelor.utility;

import android.content.Context;

import java.io.File;

// Given a reference to a Context, this class can provide the location of the native library folder.
public class NativeLibraryUtility extends INativeLibraryUtility {
    @Override
    public File getNativeLibraryDirectory(Context ctx) {
        // Reads the directory where the installed package's native libraries are placed.
        File f = new File(ctx.getApplicationInfo().nativeLibraryDir);
        return f;
    }
}
