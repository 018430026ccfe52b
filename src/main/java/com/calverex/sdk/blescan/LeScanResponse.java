package com.calverex.sdk.blescan;

/**
 * A scan request's callbacks, on the main thread: onScanStart once, then each result, then either
 * onScanStop when its duration ends or onScanCancel when it is removed.
 */
public interface LeScanResponse {
    void onDeviceFounded(ScanLeBean bean);

    void onScanStart();

    void onScanStop();

    void onScanCancel();
}
