package com.calverex.smart.sdk;

import android.app.Application;

import com.calverex.smart.android.base.ThingSmartSdk;

/** The application the SDK was started with (ThingHomeSdk.init), for the AI stream and Matter parts. */
public final class ThingBaseSdk {
    private ThingBaseSdk() {
    }

    private static final FunCommonConfig FUN_COMMON_CONFIG = new FunCommonConfig();

    public static FunCommonConfig getFunCommonConfig() {
        return FUN_COMMON_CONFIG;
    }

    public static Application getApplication() {
        return ThingSmartSdk.getApplication();
    }
}
