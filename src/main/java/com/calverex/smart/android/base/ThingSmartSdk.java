package com.calverex.smart.android.base;

import android.app.Application;

/**
 * The application the SDK was started with, for the SDK's parts that need a context.
 */
public final class ThingSmartSdk {
    private static volatile Application application;

    private ThingSmartSdk() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
