package com.calverex.sdk.blescan;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: the device, its raw advertisement and the parsed one ({@code parseObject}, an
 * android.bluetooth.le.ScanRecord, which callers may replace with their own parse).
 */
public class ScanLeBean {
    public BluetoothDevice device;
    public String address;
    public String name;
    public int rssi;
    public byte[] scanRecord;
    public Object parseObject;
}
