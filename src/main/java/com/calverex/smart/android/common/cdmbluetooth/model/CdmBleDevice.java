package com.calverex.smart.android.common.cdmbluetooth.model;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bluetooth device information model
 *
 * <p>This model class encapsulates all information about a Bluetooth device:
 * <ul>
 *   <li>Basic info: mac (address), name, deviceType, rssi</li>
 *   <li>Association info: associated, associationId</li>
 *   <li>Distance state: nearby</li>
 *   <li>Platform data: bluetoothDevice, scanRecord</li>
 * </ul>
 */
public class CdmBleDevice {

    @NonNull
    private final CdmBleDeviceType deviceType;

    @Nullable
    private final String name;

    @NonNull
    private final String address;

    /**
     * Defaults to 0 when the builder never sets it.
     */
    private final int rssi;

    /**
     * associated and nearby are the only mutable fields. Neither is part of equals or hashCode, so
     * changing them does not disturb hash-based collections.
     */
    private boolean associated;

    /**
     * Association ID (CDM system-assigned identifier)
     *
     * <p>-1 means the device has no association ID.</p>
     */
    private final int associationId;

    /**
     * Nearby state
     */
    private boolean nearby;

    @Nullable
    private final BluetoothDevice bluetoothDevice;

    @Nullable
    private final byte[] scanRecord;

    @Nullable
    private final Map<String, Object> extra;

    private CdmBleDevice(@NonNull Builder builder) {
        this.deviceType = builder.deviceType;
        this.name = builder.name;
        this.address = builder.address;
        this.rssi = builder.rssi;
        this.associated = builder.associated;
        this.associationId = builder.associationId;
        this.nearby = builder.nearby;
        this.bluetoothDevice = builder.bluetoothDevice;
        // The builder's array is stored as given; only the getter hands out a copy.
        this.scanRecord = builder.scanRecord;
        // This is the builder's own map, so later addExtra calls on the same builder also show up
        // in devices already built from it.
        this.extra = builder.extra;
    }

    // ==================== Basic getter methods ====================

    @NonNull
    public CdmBleDeviceType getDeviceType() {
        return deviceType;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NonNull
    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isAssociated() {
        return associated;
    }

    /**
     * Get the association ID
     *
     * @return association ID, -1 means no associationId
     */
    public int getAssociationId() {
        return associationId;
    }

    /**
     * Check whether this device has an association ID
     *
     * @return true if the association ID is not negative, otherwise false
     */
    public boolean hasAssociationId() {
        // Any negative value counts as no association, not only the builder's default of -1.
        return associationId >= 0;
    }

    /**
     * Set the association state
     *
     * @param associated whether associated
     */
    @Deprecated
    public void setAssociated(boolean associated) {
        this.associated = associated;
    }

    /**
     * Whether the device is nearby
     *
     * @return true means the device is nearby, false means not
     */
    public boolean isNearby() {
        return nearby;
    }

    /**
     * Set the nearby state
     *
     * @param nearby the nearby state
     */
    @Deprecated
    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    // ==================== Platform data getter methods ====================

    @Nullable
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Nullable
    public byte[] getScanRecord() {
        // Returns a copy so callers cannot change the stored record through the result.
        return scanRecord != null ? Arrays.copyOf(scanRecord, scanRecord.length) : null;
    }

    @Nullable
    public Map<String, Object> getExtra() {
        return extra;
    }

    // ==================== Convenience methods ====================

    /**
     * Get the display name (returns the name if present, otherwise the default name)
     */
    @NonNull
    public String getDisplayName() {
        // A null or empty name both fall back to the fixed text.
        return (name != null && !name.isEmpty()) ? name : "Unknown Device";
    }

    /**
     * Get the device type display text
     */
    @NonNull
    public String getDeviceTypeDisplayText() {
        return deviceType.getDisplayName();
    }

    /**
     * Check whether this is a BLE device
     */
    public boolean isBleDevice() {
        return deviceType == CdmBleDeviceType.BLE;
    }

    /**
     * Check whether this is a Classic Bluetooth device
     */
    public boolean isClassicDevice() {
        return deviceType == CdmBleDeviceType.CLASSIC;
    }

    /**
     * Check whether this is a dual-mode device
     */
    public boolean isDualModeDevice() {
        return deviceType == CdmBleDeviceType.DUAL;
    }

    /**
     * Get the specified value from the extra map
     */
    @Nullable
    public Object getExtraValue(@NonNull String key) {
        return extra != null ? extra.get(key) : null;
    }

    /**
     * Get a String value from the extra map
     */
    @Nullable
    public String getExtraString(@NonNull String key) {
        Object value = getExtraValue(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Get an int value from the extra map
     */
    public int getExtraInt(@NonNull String key, int defaultValue) {
        Object value = getExtraValue(key);
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    // ==================== object method ====================

    @Override
    public boolean equals(@Nullable Object obj) {
        // Identity is device type plus address only. Two snapshots of one device with different
        // rssi, name or flags are equal.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CdmBleDevice that = (CdmBleDevice) obj;
        return deviceType == that.deviceType &&
                address.equals(that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceType, address);
    }

    @NonNull
    @Override
    public String toString() {
        return "CdmBleDevice{" +
                "type=" + deviceType +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", rssi=" + rssi +
                ", associated=" + associated +
                ", associationId=" + associationId +
                ", nearby=" + nearby +
                '}';
    }

    // ==================== Builder class ====================

    public static class Builder {
        /**
         * Defaults: BLE type, rssi 0, not associated, associationId -1, not nearby.
         */
        private CdmBleDeviceType deviceType = CdmBleDeviceType.BLE;
        private String name;
        private String address;
        private int rssi = 0;
        private boolean associated = false;
        private int associationId = -1;
        private boolean nearby = false;
        private BluetoothDevice bluetoothDevice;
        private byte[] scanRecord;
        private Map<String, Object> extra;

        public Builder fromBluetoothDevice(@NonNull BluetoothDevice device) {
            this.bluetoothDevice = device;
            // Also sets the address. Whichever of this or setAddress is called last wins.
            this.address = device.getAddress();
            return this;
        }

        public Builder setDeviceType(@NonNull CdmBleDeviceType deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder setName(@Nullable String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(@NonNull String address) {
            this.address = address;
            return this;
        }

        public Builder setRssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        public Builder setAssociated(boolean associated) {
            this.associated = associated;
            return this;
        }

        /**
         * Set the association ID
         *
         * @param associationId the CDM system-assigned association identifier
         */
        public Builder setAssociationId(int associationId) {
            this.associationId = associationId;
            return this;
        }

        /**
         * Set the nearby state
         *
         * @param nearby the nearby state
         */
        public Builder setNearby(boolean nearby) {
            this.nearby = nearby;
            return this;
        }

        public Builder setBluetoothDevice(@Nullable BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
            return this;
        }

        public Builder setScanRecord(@Nullable byte[] scanRecord) {
            this.scanRecord = scanRecord;
            return this;
        }

        public Builder setExtra(@Nullable Map<String, Object> extra) {
            this.extra = extra;
            return this;
        }

        public Builder addExtra(@NonNull String key, @Nullable Object value) {
            if (extra == null) {
                // Created lazily. A later setExtra replaces the whole map, dropping entries added
                // here.
                extra = new HashMap<>();
            }
            extra.put(key, value);
            return this;
        }

        public CdmBleDevice build() {
            // Address is mandatory: null or empty throws IllegalArgumentException. Its format is
            // not checked.
            if (address == null || address.isEmpty()) {
                throw new IllegalArgumentException("Address is required");
            }

            return new CdmBleDevice(this);
        }
    }
}
