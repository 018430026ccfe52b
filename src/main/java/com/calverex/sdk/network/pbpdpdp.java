package com.calverex.sdk.network;

import android.app.Application;
import android.content.Context;

/**
 * Which process the SDK runs in.
 */
public final class pbpdpdp {
    private pbpdpdp() {
    }

    /** True when this is not the app's main process (its process name differs from its package). */
    public static boolean pdqppqb(Context context) {
        String process = Application.getProcessName();
        return process != null && !process.equals(context.getPackageName());
    }
}
