package com.calverex.sdk.network;

import android.app.Application;
import android.content.Context;

/**
 * Which process the SDK runs in.
 */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** True when this is not the app's main process (its process name differs from its package). */
    public static boolean isNotMainProcess(Context context) {
        String process = Application.getProcessName();
        return process != null && !process.equals(context.getPackageName());
    }
}
