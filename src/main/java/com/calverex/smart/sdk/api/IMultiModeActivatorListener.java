package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DeviceBean;

/**
 * The outcome of pairing a device: the device as the cloud bound it, or the failure.
 */
public interface IMultiModeActivatorListener {
    void onSuccess(DeviceBean deviceBean);
    void onFailure(int code, String error, Object handle);
}
