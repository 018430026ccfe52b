package com.calverex.smart.android.ble.api;

/**
 * Receives the devices a BLE operator scan finds, on the main thread.
 */
public interface BleScanResponse {
    void onResult(ScanDeviceBean bean);
}
