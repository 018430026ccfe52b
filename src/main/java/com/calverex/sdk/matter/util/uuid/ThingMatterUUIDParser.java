/*
 * Splits a C3 identity string into its uuid, counter and encrypted data.
 */
package com.calverex.sdk.matter.util.uuid;

import com.calverex.smart.sdk.bean.UuidInfo;

/** Reads a C3 device's identity characteristic: "uuid|counter|encrypted data". */
public enum ThingMatterUUIDParser {
    INSTANCE;

    public UuidInfo parseUuidInfo(String value) {
        // Limit -1 keeps empty trailing fields. So "id|3|" still has three parts with empty data,
        // while "id|3" has two parts and is refused.
        String[] parts = value.trim().split("\\|", -1);
        if (parts.length != 3 || parts[0].isEmpty()) {
            throw new IllegalArgumentException("not a C3 identity: " + value);
        }
        UuidInfo info = new UuidInfo();
        info.uuid = parts[0];
        // A counter that is not numeric throws NumberFormatException.
        info.counter = Integer.parseInt(parts[1]);
        info.encryptedData = parts[2];
        return info;
    }
}
