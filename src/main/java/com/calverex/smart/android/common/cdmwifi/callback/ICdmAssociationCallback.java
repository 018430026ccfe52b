package com.calverex.smart.android.common.cdmwifi.callback;

import android.content.IntentSender;

import com.calverex.smart.android.common.cdmwifi.model.CdmWifiError;

/**
 * The outcome of a Wi-Fi companion association: the chooser to show, then the associated device or
 * the failure. Called on the main thread.
 */
public interface ICdmAssociationCallback {
    void onAssociationPending(IntentSender chooserLauncher);

    void onAssociationCreated(String bssid, String ssid);

    void onFailure(CdmWifiError error, String message);
}
