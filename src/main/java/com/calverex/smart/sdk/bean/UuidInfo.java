package com.calverex.smart.sdk.bean;

/** The vendor identity a C3 device gives over GATT: its uuid, a counter and the encrypted part. */
public class UuidInfo {
    public String uuid;
    public int counter;
    public String encryptedData;
}
