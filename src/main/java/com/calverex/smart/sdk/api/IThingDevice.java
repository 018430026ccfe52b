package com.calverex.smart.sdk.api;

/**
 * One device: its DPs are published through the cloud.
 */
public interface IThingDevice {
    void publishDps(String dps, IResultCallback callback);
    void onDestroy();
}
