package com.calverex.smart.sdk.bean;

/** A commissionable Matter node found over mDNS: its address and its TXT record's fields. */
public class MatterDiscoveryInfo {
    public String instanceName;
    public String ipAddress;
    public int port;
    public int discriminator;
    public int vendorId;
    public int productId;
    public int commissioningMode;
    public int deviceType;
    public String deviceName;
    public String pairingHint;
    public String pairingInstruction;
}
