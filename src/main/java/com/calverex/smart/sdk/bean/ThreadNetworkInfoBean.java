package com.calverex.smart.sdk.bean;

/** The Thread network a device is to join, by its extended PAN id. */
public class ThreadNetworkInfoBean {
    public String extendedPanId;
    public String networkName;
}
