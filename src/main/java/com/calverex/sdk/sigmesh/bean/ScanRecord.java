/*
 * Walks advert data as length-prefixed structures and keeps only service-data structures, keyed by
 * their UUID expanded to 128 bits, in advert order. Each structure is one length byte followed by
 * that many bytes: a type byte and then the data.
 */
package com.calverex.sdk.sigmesh.bean;

import android.os.ParcelUuid;

import java.util.LinkedHashMap;
import java.util.Map;

/** A BLE advert's data structures (length, type, data): service data by UUID (16, 32 or 128 bit). */
public class ScanRecord {
    private static final String BASE_UUID = "-0000-1000-8000-00805F9B34FB";

    private final Map<ParcelUuid, byte[]> serviceData;

    private ScanRecord(Map<ParcelUuid, byte[]> serviceData) {
        this.serviceData = serviceData;
    }

    /** The record, or null when the bytes are not advert data. */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Map<ParcelUuid, byte[]> serviceData = new LinkedHashMap<>();
        int at = 0;
        while (at < bytes.length) {
            int length = bytes[at] & 0xFF;
            // A zero length marks padding at the end, so parsing stops and keeps what was read.
            if (length == 0) {
                break;
            }
            // The structure's last byte is at at+length. If that lies past the array's end, the
            // data is malformed and the whole record is rejected.
            if (at + length > bytes.length - 1) {
                return null;
            }
            int type = bytes[at + 1] & 0xFF;
            // Types 0x16, 0x20 and 0x21 carry 16-, 32- and 128-bit UUIDs. Any other type is
            // skipped.
            int uuidLength = type == 0x16 ? 2 : type == 0x20 ? 4 : type == 0x21 ? 16 : 0;
            if (uuidLength > 0 && length - 1 >= uuidLength) {
                StringBuilder uuid = new StringBuilder();
                // UUID bytes are little-endian on air, so they are read last to first. For
                // example, bytes 0x0F 0x18 give "180F".
                for (int i = uuidLength - 1; i >= 0; i--) {
                    uuid.append(String.format("%02X", bytes[at + 2 + i]));
                }
                // A short UUID is zero-padded to 8 hex digits before the base suffix, so "180F"
                // becomes 0000180F-0000-1000-8000-00805F9B34FB.
                String text = uuidLength == 16
                        ? uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-"
                        + uuid.substring(16, 20) + "-" + uuid.substring(20)
                        : String.format("%8s", uuid).replace(' ', '0') + BASE_UUID;
                byte[] data = new byte[length - 1 - uuidLength];
                System.arraycopy(bytes, at + 2 + uuidLength, data, 0, data.length);
                serviceData.put(ParcelUuid.fromString(text), data);
            }
            // Skips the length byte plus length bytes to reach the next structure.
            at += length + 1;
        }
        return new ScanRecord(serviceData);
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }
}
