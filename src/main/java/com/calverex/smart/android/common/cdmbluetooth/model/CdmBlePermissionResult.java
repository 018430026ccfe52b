package com.calverex.smart.android.common.cdmbluetooth.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Whether companion-device Bluetooth can be used: the API level against the one needed, Bluetooth
 * there and on, the permissions still missing, and the first reason it can't, if any.
 */
public final class CdmBlePermissionResult {
    private final int currentApiLevel;
    private final int minApiLevel;
    private final boolean versionSupported;
    private final boolean ready;
    private final String errorMessage;
    private final boolean bluetoothAvailable;
    private final boolean bluetoothEnabled;
    private final List<String> missingPermissions;

    private CdmBlePermissionResult(Builder builder) {
        currentApiLevel = builder.currentApiLevel;
        minApiLevel = builder.minApiLevel;
        versionSupported = builder.versionSupported;
        ready = builder.ready;
        errorMessage = builder.errorMessage;
        bluetoothAvailable = builder.bluetoothAvailable;
        bluetoothEnabled = builder.bluetoothEnabled;
        missingPermissions = Collections.unmodifiableList(new ArrayList<>(builder.missingPermissions));
    }

    public int getCurrentApiLevel() {
        return currentApiLevel;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public boolean isVersionSupported() {
        return versionSupported;
    }

    public boolean isReady() {
        return ready;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAvailable;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public List<String> getMissingPermissions() {
        return missingPermissions;
    }

    public static final class Builder {
        private int currentApiLevel;
        private int minApiLevel;
        private boolean versionSupported;
        private boolean ready;
        private String errorMessage;
        private boolean bluetoothAvailable;
        private boolean bluetoothEnabled;
        private List<String> missingPermissions = Collections.emptyList();

        public Builder setCurrentApiLevel(int value) {
            currentApiLevel = value;
            return this;
        }

        public Builder setMinApiLevel(int value) {
            minApiLevel = value;
            return this;
        }

        public Builder setVersionSupported(boolean value) {
            versionSupported = value;
            return this;
        }

        public Builder setReady(boolean value) {
            ready = value;
            return this;
        }

        public Builder setErrorMessage(String value) {
            errorMessage = value;
            return this;
        }

        public Builder setBluetoothAvailable(boolean value) {
            bluetoothAvailable = value;
            return this;
        }

        public Builder setBluetoothEnabled(boolean value) {
            bluetoothEnabled = value;
            return this;
        }

        public Builder setMissingPermissions(List<String> value) {
            missingPermissions = value == null ? Collections.<String>emptyList() : value;
            return this;
        }

        public CdmBlePermissionResult build() {
            return new CdmBlePermissionResult(this);
        }
    }
}
