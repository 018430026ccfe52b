package com.calverex.sdk.bluetooth;

/**
 * Hex text of bytes.
 */
public final class HexUtils {
    private HexUtils() {
    }

    /** Uppercase, two digits a byte; "" for null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(String.format("%02X", value & 0xFF));
        }
        return out.toString();
    }
}
