package com.calverex.sdk.matter.discover.bean;

import chip.devicecontroller.NetworkLocation;

/** Where another controller of the home last reached a node, and when (elapsed realtime). */
public class SharedDeviceLocation {
    public final NetworkLocation networkLocation;
    public final long timestamp;

    public SharedDeviceLocation(NetworkLocation networkLocation, long timestamp) {
        this.networkLocation = networkLocation;
        this.timestamp = timestamp;
    }
}
