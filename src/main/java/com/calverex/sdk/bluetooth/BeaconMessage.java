package com.calverex.sdk.bluetooth;

/**
 * A message a device sent in a beacon advert, as a beacon request hears it.
 */
public class BeaconMessage {
}
