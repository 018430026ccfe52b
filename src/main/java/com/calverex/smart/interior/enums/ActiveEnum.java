package com.calverex.smart.interior.enums;

/** A gateway's activation state as the hardware layer reports it. */
public enum ActiveEnum {
    UNACTIVE(0), ACTIVED(1), LOCAL_ACTIVED(2);

    private final int type;

    ActiveEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
