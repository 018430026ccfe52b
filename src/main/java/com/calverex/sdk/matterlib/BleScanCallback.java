package com.calverex.sdk.matterlib;

import com.calverex.sdk.blescan.ScanLeBean;

/** The device a discriminator scan found, or why none was. */
public interface BleScanCallback {
    void onScanSuccess(ScanLeBean result);

    void onScanFailed(int errorCode);
}
