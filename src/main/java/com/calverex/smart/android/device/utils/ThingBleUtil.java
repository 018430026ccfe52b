package com.calverex.smart.android.device.utils;

import java.util.Locale;

/**
 * Bluetooth address helpers.
 */
public final class ThingBleUtil {
    private ThingBleUtil() {
    }

    /**
     * One form for a MAC written either way: "aabbccddeeff" and "AA:bb:CC:dd:EE:ff" both become
     * "AA:BB:CC:DD:EE:FF". Anything else comes back unchanged.
     */
    public static String convertMac(String mac) {
        if (mac == null) {
            return null;
        }
        String hex = mac.replace(":", "").toUpperCase(Locale.ROOT);
        if (!hex.matches("[0-9A-F]{12}")) {
            return mac;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            out.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        }
        return out.toString();
    }

    /** The address in lower case, e.g. "AA:BB:CC:DD:EE:FF" becomes "aa:bb:cc:dd:ee:ff". */
    public static String toLowMac(String mac) {
        return mac == null ? null : mac.toLowerCase(Locale.ROOT);
    }
}
