package com.calverex.sdk.bluetooth;

/**
 * Bytes as uppercase hex, for logs.
 */
public final class LogHex {
    private LogHex() {
    }

    public static String toHexString(byte[] bytes) {
        return HexUtils.bytesToHexString(bytes);
    }
}
