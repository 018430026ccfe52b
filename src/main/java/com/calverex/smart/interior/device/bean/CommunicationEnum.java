package com.calverex.smart.interior.device.bean;

/** How the SDK reaches a device: over the LAN, or over Matter. */
public enum CommunicationEnum {
    LAN(1), THING_MATTER(7);

    private final int type;

    CommunicationEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
