package com.calverex.sdk.blescan;

/**
 * The SDK's BLE scanner: requests share one physical scan, which runs while any request is active.
 */
public interface IThingBleScanner {
    void addScanRequest(ScanRequest request);

    void removeScanRequest(ScanRequest request);
}
