package com.calverex.smart.home.sdk.bean;

/**
 * A room of a home.
 */
public class RoomBean {
    public long roomId;
    public String name;

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
