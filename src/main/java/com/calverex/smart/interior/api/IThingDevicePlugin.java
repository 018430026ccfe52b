package com.calverex.smart.interior.api;

/**
 * The SDK's device cache, as two views of the same devices.
 */
public interface IThingDevicePlugin {
    IThingDeviceCache getDevListCacheManager();
    IThingDeviceCache newThingDeviceDataCacheManager();
}
