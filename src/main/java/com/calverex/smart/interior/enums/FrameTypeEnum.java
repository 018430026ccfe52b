package com.calverex.smart.interior.enums;

/** The LAN frame types the hardware layer sends; 0x2A carries an extension stream (JSON). */
public enum FrameTypeEnum {
    FRM_LAN_EXT_STREAM(0x2A);

    private final int type;

    FrameTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
