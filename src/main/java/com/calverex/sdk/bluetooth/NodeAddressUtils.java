package com.calverex.sdk.bluetooth;

/**
 * Mesh node addresses: two bytes, big endian, and their hex text.
 */
public final class NodeAddressUtils {
    private NodeAddressUtils() {
    }

    public static byte[] toAddressBytes(int address) {
        return new byte[] {(byte) (address >> 8), (byte) address};
    }

    public static String toHexString(byte[] bytes) {
        return HexUtils.bytesToHexString(bytes);
    }
}
