/*
 * Carries one device's Zigbee link-quality reading: its id, its name, a gateway flag kept as a
 * string and an integer LQI, each with a plain getter and setter.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

public class ThingZigbeeLinkQualityBean implements Serializable {
    private String deviceId;
    private String deviceName;
    private String isGateway;
    private int lqi;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIsGateway() {
        return isGateway;
    }

    public void setIsGateway(String isGateway) {
        this.isGateway = isGateway;
    }

    public int getLqi() {
        return lqi;
    }

    public void setLqi(int lqi) {
        this.lqi = lqi;
    }

    @Override
    public String toString() {
        // Lists all four fields; lqi is quoted like the string fields, and null strings print as
        // null.
        return "ThingZigbeeLinkQualityBean{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", isGateway='" + isGateway + '\'' +
                ", lqi='" + lqi + '\'' +
                '}';
    }
}
