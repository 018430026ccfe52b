package com.calverex.smart.android.device.utils;

import com.calverex.smart.interior.device.confusebean.SandO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each device's LAN frame sequence, by device id. */
public final class SandRMap {
    private static final SandRMap INSTANCE = new SandRMap();
    private final Map<String, SandO> map = new ConcurrentHashMap<>();

    public static SandRMap getInstance() {
        return INSTANCE;
    }

    public SandO get(String devId) {
        return map.get(devId);
    }

    public void put(String devId, SandO sandO) {
        map.put(devId, sandO);
    }
}
