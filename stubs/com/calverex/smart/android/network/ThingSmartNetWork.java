// Part of the stand-in for the SDK's network library (see Business): the application it runs in, and whether the
// AI stream dumps its audio (setting vdb.aistream.dump).
package com.calverex.smart.android.network;

import android.content.Context;

import com.calverex.smart.android.base.ThingSmartSdk;

public final class ThingSmartNetWork {
    private ThingSmartNetWork() {
    }

    public static Context getAppContext() {
        return ThingSmartSdk.getApplication();
    }

    public static boolean getAudioDump() {
        return Boolean.getBoolean("vdb.aistream.dump");
    }
}
