package com.calverex.smart.android.common.cdmbluetooth.model;

/**
 * The Bluetooth kind of a companion device.
 */
public enum CdmBleDeviceType {
    BLE("Bluetooth LE"),
    CLASSIC("Bluetooth Classic"),
    DUAL("Bluetooth Dual Mode");

    private final String displayName;

    CdmBleDeviceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The type a stored name stands for; BLE for a name that stands for none. */
    public static CdmBleDeviceType fromString(String name) {
        for (CdmBleDeviceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return BLE;
    }
}
