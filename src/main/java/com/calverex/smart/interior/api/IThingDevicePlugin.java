package com.calverex.smart.interior.api;

import com.calverex.smart.interior.device.IThingDevListCacheManager;

/**
 * The SDK's device cache, as two views of the same devices.
 */
public interface IThingDevicePlugin {
    IThingDevListCacheManager getDevListCacheManager();
    IThingDevListCacheManager newThingDeviceDataCacheManager();
}
