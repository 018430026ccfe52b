package com.calverex.sdk.matter.api;

import android.bluetooth.BluetoothGatt;

/** The GATT connection to a device, ready (services found, MTU set) or given up. */
public interface MatterConnectCallback {
    void resume(BluetoothGatt gatt);

    void invokeOnCancellation(BluetoothGatt gatt);
}
