package com.calverex.smart.sdk.bean;

/** How a device was found. */
public class ConnectResult {
    public enum DiscoveryType {
        BLE, MDNS
    }
}
