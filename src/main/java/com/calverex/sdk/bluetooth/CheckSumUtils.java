package com.calverex.sdk.bluetooth;

/**
 * The low byte of the sum of a packet's first bytes.
 */
public final class CheckSumUtils {
    private CheckSumUtils() {
    }

    public static byte checkSum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }
}
