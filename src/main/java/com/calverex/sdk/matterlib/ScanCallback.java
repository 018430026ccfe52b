package com.calverex.sdk.matterlib;

import com.calverex.sdk.blescan.ScanLeBean;

/** Matter adverts found by a scan, each with its discriminator, and the scan's end. */
public interface ScanCallback {
    void deliverResult(ScanLeBean result, int discriminator);

    void onScanFinished(int code);
}
