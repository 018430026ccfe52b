package com.calverex.smart.android.ble.api;

/**
 * Kinds of device a BLE operator scan reports. SINGLE: a single-point BLE device advertising the
 * vendor service (0xFD50).
 */
public enum ScanType {
    SINGLE
}
