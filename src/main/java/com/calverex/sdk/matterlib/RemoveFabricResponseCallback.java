/*
 * Turns the device's answer to removeFabric into a call on the caller's callback, reached through
 * the RemoveFabricConnectCallback that sent the request. Exceptions and non-zero status codes both
 * surface as error 3056, and only status 0 reaches onSuccess. The returned fabricIndex and
 * debugText are only logged.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipClusters;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.Optional;

public class RemoveFabricResponseCallback implements ChipClusters.OperationalCredentialsCluster.NOCResponseCallback {

    public final RemoveFabricConnectCallback connectCallback;

    public RemoveFabricResponseCallback(RemoveFabricConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void onError(Exception e) {
        L.e(connectCallback.pipeline.TAG, "removeFabric onError: ", e);
        if (connectCallback.callback != null) {
            connectCallback.callback.onError("3056", e.toString());
        }
    }

    @Override
    public void onSuccess(Integer code, Optional<Integer> fabricIndex, Optional<String> debugText) {
        L.i(connectCallback.pipeline.TAG, "removeFabric statusCode: " + code
                + " fabricIndex = " + fabricIndex + " debugText=" + debugText);
        // Without a caller callback the outcome is only logged.
        if (connectCallback.callback != null) {
            // Any non-zero status code means the fabric was not removed
            if (code != 0) {
                connectCallback.callback.onError("3056", "FabricIndex not exit");
                return;
            }
            connectCallback.callback.onSuccess(code);
        }
    }
}
