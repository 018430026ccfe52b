/*
 * Receives the pair-info answer requested in AutoScanConnectCallback.resume and finishes the
 * auto-scan discovery. A non-empty passcode goes into the parent's SetupPayload, and then the
 * stored BleDiscoveryResult is delivered. An empty passcode, or a request error, is reported
 * through onError. Each branch clears the manager's listener after reporting.
 */
package com.calverex.sdk.matter.discover.ble;

import android.text.TextUtils;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.ThingMatterPairInfoBean;

public class PasscodeCallback implements IThingDataCallback<ThingMatterPairInfoBean> {
    public final AutoScanConnectCallback parent;
    public final DiscoveryResult.BleDiscoveryResult result;

    public PasscodeCallback(AutoScanConnectCallback autoScanConnectCallback, DiscoveryResult.BleDiscoveryResult discoveryResult) {
        parent = autoScanConnectCallback;
        this.result = discoveryResult;
    }

    @Override // com.calverex.smart.sdk.api.IThingDataCallback
    public void onSuccess(ThingMatterPairInfoBean pairInfoBean) {
        // A null or empty passcode gives error 3014, the same code resume uses when no uuid could
        // be read.
        if (TextUtils.isEmpty(pairInfoBean.passcode)) {

            if (parent.manager.discoveryServiceListener != null) {
                L.w("thing_matter ThingMatterConnect", String.format("passcode is empty,status: %d .", pairInfoBean.status));

                parent.manager.discoveryServiceListener.onError("3014", "passcode does not exist");
                parent.manager.discoveryServiceListener = null;
            }
        } else {
            // Parsed as a decimal long, so "12345678" becomes 12345678L. It is set before
            // onServiceConnected so the listener already sees the pin in the payload.
            parent.payload.setupPinCode = Long.parseLong(pairInfoBean.passcode);
            if (parent.manager.discoveryServiceListener != null) {
                parent.manager.discoveryServiceListener.onServiceConnected(result);
                parent.manager.discoveryServiceListener = null;
            }
        }
    }

    @Override
    public void onError(String codestr, String errormsg) {
        // Request errors are forwarded with their code and message unchanged.
        if (parent.manager.discoveryServiceListener != null) {
            parent.manager.discoveryServiceListener.onError(codestr, errormsg);
            parent.manager.discoveryServiceListener = null;
        }
    }
}
