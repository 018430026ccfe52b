package com.calverex.sdk.bluetooth;

import com.calverex.smart.android.common.utils.L;

/**
 * The mesh stack's log: debug and error lines.
 */
public final class MeshLog {
    private MeshLog() {
    }

    public static void debug(String tag, String message) {
        L.d(tag, message);
    }

    public static void error(String tag, String message) {
        L.e(tag, message);
    }
}
