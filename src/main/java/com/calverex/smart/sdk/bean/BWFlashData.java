package com.calverex.smart.sdk.bean;

/**
 * What the cloud gives for an authentic beacon-Wi-Fi device: its MAC, uuid and key.
 */
public class BWFlashData {
    private String mac;
    private String uuid;
    private String key;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
