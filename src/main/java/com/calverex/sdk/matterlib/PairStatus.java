package com.calverex.sdk.matterlib;

/** Where the BLE part of pairing is. */
public enum PairStatus {
    IDLE, SCANNING, CONNECTING;

    public static volatile PairStatus current = IDLE;
}
