/*
 * Reads and writes strings in one private preferences file of the application given to
 * ThingSmartSdk.init.
 */
package com.calverex.smart.android.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calverex.smart.android.base.ThingSmartSdk;

/** The SDK's plain preferences. */
public final class PreferencesUtil {
    private PreferencesUtil() {
    }

    private static SharedPreferences preferences() {
        // The application is fetched on each call, so init must run first or this throws on a null
        // application.
        return ThingSmartSdk.getApplication().getSharedPreferences("thing_sdk_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key returns null.
        return preferences().getString(key, null);
    }

    public static void set(String key, String value) {
        // apply writes to disk in the background, but a following getString already sees the new
        // value.
        preferences().edit().putString(key, value).apply();
    }
}
