package com.calverex.sdk.ble.utils;

import com.calverex.smart.android.common.utils.L;

/**
 * The BLE layer's debug log.
 */
public final class BLog {
    private BLog() {
    }

    public static void d(String tag, String message) {
        L.d(tag, message);
    }
}
