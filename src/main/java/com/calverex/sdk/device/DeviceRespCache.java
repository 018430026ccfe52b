/*
 * Process-wide singleton that keeps one DeviceRespBean per device id in a concurrent map. A later
 * put for the same id replaces the earlier bean.
 */
package com.calverex.sdk.device;

import com.calverex.smart.interior.device.bean.DeviceRespBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud's last answer for each device, by device id.
 */
public final class DeviceRespCache {
    private static final DeviceRespCache INSTANCE = new DeviceRespCache();

    private final Map<String, DeviceRespBean> beans = new ConcurrentHashMap<>();

    public static DeviceRespCache getInstance() {
        return INSTANCE;
    }

    public DeviceRespBean getDevRespBean(String devId) {
        // A null id returns null without reaching the map, because ConcurrentHashMap rejects null
        // keys.
        return devId == null ? null : beans.get(devId);
    }

    public void put(DeviceRespBean bean) {
        // The bean and its devId must not be null, or this throws NullPointerException.
        beans.put(bean.devId, bean);
    }
}
