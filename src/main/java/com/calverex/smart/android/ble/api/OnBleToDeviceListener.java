package com.calverex.smart.android.ble.api;

/** A frame a device sent over BLE. */
public interface OnBleToDeviceListener {
    void onReceive(String devId, DeviceDataBean data);
}
