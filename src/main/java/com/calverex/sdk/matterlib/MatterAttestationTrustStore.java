/*
 * Answers the chip stack's requests for product attestation authority certificates. The answers
 * come from a process-wide table filled through addAuthority and keyed by the hex form of the
 * subject key id.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.AttestationTrustStoreDelegate;
import chip.devicecontroller.ChipDeviceController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The PAA certificates a controller checks device attestations against, by subject key id (hex). */
public class MatterAttestationTrustStore implements AttestationTrustStoreDelegate {
    /**
     * Static, so every instance sees the same certificates whatever its controller.
     */
    private static final Map<String, byte[]> AUTHORITIES = new ConcurrentHashMap<>();
    private final ChipDeviceController controller;

    public MatterAttestationTrustStore(ChipDeviceController controller) {
        this.controller = controller;
    }

    public static void addAuthority(byte[] skid, byte[] certificate) {
        // A second certificate with the same key id replaces the first.
        AUTHORITIES.put(hex(skid), certificate);
    }

    @Override
    public byte[] getProductAttestationAuthorityCert(byte[] skid) {
        // An unknown or null key id gives null.
        return skid == null ? null : AUTHORITIES.get(hex(skid));
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // Lowercase, two digits per byte, so {0x0A, 0xFF} becomes 0aff.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
