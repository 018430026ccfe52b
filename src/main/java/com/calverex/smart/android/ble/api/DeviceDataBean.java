package com.calverex.smart.android.ble.api;

/** The bytes of a frame a device sent. */
public class DeviceDataBean {
    private final byte[] data;

    public DeviceDataBean(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
