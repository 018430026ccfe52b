package com.calverex.sdk.bluetooth;

import com.calverex.smart.android.common.utils.L;

/**
 * The mesh stack's log: debug and error lines.
 */
public final class bbdddqd {
    private bbdddqd() {
    }

    public static void bdpdqbp(String tag, String message) {
        L.d(tag, message);
    }

    public static void pdqppqb(String tag, String message) {
        L.e(tag, message);
    }
}
