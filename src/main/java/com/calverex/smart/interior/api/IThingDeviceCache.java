package com.calverex.smart.interior.api;

import com.calverex.smart.sdk.bean.DeviceBean;

/**
 * The devices the SDK has loaded, by id.
 */
public interface IThingDeviceCache {
    DeviceBean getDev(String devId);
}
