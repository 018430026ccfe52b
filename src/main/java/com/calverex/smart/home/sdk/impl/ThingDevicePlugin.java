/*
 * Keeps devices in one concurrent map keyed by device id and serves as both the plugin and its
 * cache manager; put fills the map and getDev reads it.
 */
package com.calverex.smart.home.sdk.impl;

import android.app.Application;

import com.calverex.sdk.core.AbstractComponentService;
import com.calverex.smart.components.annotation.ThingComponentsService;
import com.calverex.smart.interior.device.IThingDevListCacheManager;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's device cache: the devices of the homes it loaded and the devices it paired.
 */
@ThingComponentsService(IThingDevicePlugin.class)
public final class ThingDevicePlugin extends AbstractComponentService implements IThingDevicePlugin, IThingDevListCacheManager {
    /**
     * ConcurrentHashMap takes no null keys or values, so a device with a null devId cannot be
     * stored.
     */
    private final Map<String, DeviceBean> devices = new ConcurrentHashMap<>();

    @Override
    public void init(Application application) {
    }

    @Override
    public void dependencies() {
    }

    @Override
    public IThingDevListCacheManager getDevListCacheManager() {
        return this;
    }

    @Override
    public IThingDevListCacheManager newThingDeviceDataCacheManager() {
        // Returns this instance, so callers share the same map.
        return this;
    }

    @Override
    public DeviceBean getDev(String devId) {
        // The null check is needed because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        return devId == null ? null : devices.get(devId);
    }

    void put(DeviceBean device) {
        // A second device with the same devId replaces the first.
        devices.put(device.devId, device);
    }
}
