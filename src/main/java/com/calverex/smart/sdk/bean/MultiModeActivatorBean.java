package com.calverex.smart.sdk.bean;

import com.calverex.smart.android.ble.api.ScanDeviceBean;

/**
 * What pairing one device takes: the device as the scan found it, the home it joins, the Wi-Fi
 * credentials it is given, the activator token and how long pairing may take (ms).
 */
public class MultiModeActivatorBean {
    private final ScanDeviceBean scanDeviceBean;
    public long homeId;
    public String devId;
    public String uuid;
    public String address;
    public String mac;
    public int deviceType;
    public int flag;
    public String productId;
    public String ssid;
    public String pwd;
    public String token;
    public long timeout;

    public MultiModeActivatorBean(ScanDeviceBean scanDeviceBean) {
        this.scanDeviceBean = scanDeviceBean;
    }

    public ScanDeviceBean getScanDeviceBean() {
        return scanDeviceBean;
    }
}
