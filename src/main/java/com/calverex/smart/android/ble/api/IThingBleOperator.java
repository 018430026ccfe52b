package com.calverex.smart.android.ble.api;

/**
 * The SDK's BLE operations for apps: one device scan at a time.
 */
public interface IThingBleOperator {
    /** Starts a scan, replacing one that runs; it ends after the setting's timeout. */
    void startLeScan(LeScanSetting setting, BleScanResponse response);

    void stopLeScan();
}
