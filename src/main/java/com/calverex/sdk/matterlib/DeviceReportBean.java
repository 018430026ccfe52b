package com.calverex.sdk.matterlib;

/** Where a device said it is (its own report): its service name, address, fallback address and port. */
public class DeviceReportBean {
    public String serviceName;
    public String ipAddress;
    public String fallbackIpAddress;
    public int port;
}
