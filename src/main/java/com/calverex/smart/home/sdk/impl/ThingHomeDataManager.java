package com.calverex.smart.home.sdk.impl;

import com.calverex.smart.home.sdk.bean.RoomBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the SDK last loaded of its homes: the room each device is in.
 */
public final class ThingHomeDataManager {
    private final Map<String, RoomBean> deviceRooms = new ConcurrentHashMap<>();

    /** The device's room, or null when it is in none. */
    public RoomBean getDeviceRoomBean(String devId) {
        return devId == null ? null : deviceRooms.get(devId);
    }

    void setDeviceRoom(String devId, RoomBean room) {
        if (room == null) {
            deviceRooms.remove(devId);
        } else {
            deviceRooms.put(devId, room);
        }
    }
}
