package com.calverex.smart.home.sdk.impl;

import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;

/**
 * One device, controlled through the cloud. After onDestroy no callback is called any more.
 */
public final class ThingDevice implements IThingDevice {
    private final String devId;
    private volatile boolean destroyed;

    public ThingDevice(String devId) {
        this.devId = devId;
    }

    /** Publishes DP values, a JSON object of DP id to value. */
    @Override
    public void publishDps(String dps, final IResultCallback callback) {
        SdkBusiness.INSTANCE.request("device.dps.publish", SdkBusiness.params("devId", devId, "dps", dps), Boolean.class,
                new SdkBusiness.Answer<Boolean>((code, message) -> {
                    if (!destroyed) {
                        callback.onError(code, message);
                    }
                }) {
                    @Override
                    void onAnswer(Boolean data) {
                        if (!destroyed) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        destroyed = true;
    }
}
