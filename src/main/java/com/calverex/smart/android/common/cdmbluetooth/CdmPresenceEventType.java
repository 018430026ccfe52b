package com.calverex.smart.android.common.cdmbluetooth;

import androidx.annotation.Nullable;

/**
 * CDM-Bluetooth Module - Presence Event Type
 * 
 * <p>Defines BLE presence event types from CompanionDeviceManager.</p>
 * <ul>
 *   <li>{@link #SERVICE_WAKE_HINT} - Service wake hint</li>
 *   <li>{@link #BLE_APPEARED} - Device appeared via BLE scanning</li>
 *   <li>{@link #BLE_DISAPPEARED} - Device disappeared from BLE</li>
 *   <li>{@link #BT_CONNECTED} - Device connected via Bluetooth</li>
 *   <li>{@link #BT_DISCONNECTED} - Device disconnected from Bluetooth</li>
 * </ul>
 */
public enum CdmPresenceEventType {

    /**
     * Service wake hint
     */
    SERVICE_WAKE_HINT(-100),

    /**
     * Device appeared via BLE scanning
     */
    BLE_APPEARED(0),

    /**
     * Device disappeared from BLE
     */
    BLE_DISAPPEARED(1),

    /**
     * Device connected via Bluetooth
     */
    BT_CONNECTED(2),

    /**
     * Device disconnected from Bluetooth
     */
    BT_DISCONNECTED(3);
    
    /**
     * fromSystemValue matches on this value, so no two constants may share one. SERVICE_WAKE_HINT
     * uses -100, apart from the 0 to 3 of the others.
     */
    private final int systemValue;
    
    CdmPresenceEventType(int systemValue) {
        this.systemValue = systemValue;
    }
    
    /**
     * Get the corresponding system constant value
     */
    public int getSystemValue() {
        return systemValue;
    }
    
    /**
     * Create from system constant value
     *
     * @param value System constant value
     * @return Corresponding enum, or null if unknown
     */
    @Nullable
    public static CdmPresenceEventType fromSystemValue(int value) {
        // A linear scan over the constants. An unrecognized value returns null, so callers must
        // handle null.
        for (CdmPresenceEventType type : values()) {
            if (type.systemValue == value) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Logs show the constant name rather than the system value.
     */
    @Override
    public String toString() {
        return name();
    }
}
