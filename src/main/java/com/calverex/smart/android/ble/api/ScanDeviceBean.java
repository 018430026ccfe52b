/*
 * A mutable bean of plain fields with matching getters and setters. No setter checks or converts
 * its value, so readers get exactly what was stored.
 */
package com.calverex.smart.android.ble.api;

/**
 * A device found by a BLE operator scan, as its advertisement describes it.
 */
public class ScanDeviceBean {
    /**
     * Each String field stays null, each int 0 and isbind false until its setter runs, so readers
     * must allow for unset values.
     */
    private String name;
    private String address;
    private String mac;
    private String uuid;
    private String productId;
    private int deviceType;
    private String configType;
    private boolean isbind;
    private int flag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /** "config_type_wifi" for a device paired onto Wi-Fi, "config_type_single" for a BLE-only one. */
    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    /**
     * The getter is named getIsbind, not isIsbind, so code reading this flag must use that name.
     */
    public boolean getIsbind() {
        return isbind;
    }

    public void setIsbind(boolean isbind) {
        this.isbind = isbind;
    }

    /** The advertisement's flags byte. */
    public int getFlag() {
        return flag;
    }

    /**
     * The value is stored as given with no masking, so passing a signed byte directly keeps its
     * sign. For example, (byte) 0x86 is stored as -122.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }
}
