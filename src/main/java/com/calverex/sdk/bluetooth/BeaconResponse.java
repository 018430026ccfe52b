package com.calverex.sdk.bluetooth;

/**
 * A device's reply heard in a beacon advert, parsed from the advert's bytes.
 */
public abstract class BeaconResponse {

    /** Reads the reply from {@code data}, starting at {@code offset}. */
    public abstract void parse(byte[] data, int offset);
}
