package com.calverex.smart.android.aistream.helper;

/** Loads the connection's native library outside Android, from java.library.path. */
public final class NativeLibraryLoader {
    private NativeLibraryLoader() {
    }

    public static void load() {
        System.loadLibrary("network-android");
    }
}
