package com.calverex.smart.interior.device;

import com.calverex.smart.sdk.bean.DeviceBean;

/**
 * The devices the SDK has loaded, by id.
 */
public interface IThingDevListCacheManager {
    DeviceBean getDev(String devId);
}
