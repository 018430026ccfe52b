package com.calverex.sdk.bluetooth;

/**
 * Bytes as uppercase hex, for logs.
 */
public final class qqbdbbb {
    private qqbdbbb() {
    }

    public static String bdpdqbp(byte[] bytes) {
        return HexUtils.bytesToHexString(bytes);
    }
}
