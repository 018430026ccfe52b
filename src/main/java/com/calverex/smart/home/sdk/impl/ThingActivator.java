package com.calverex.smart.home.sdk.impl;

import android.content.Context;

import com.calverex.smart.sdk.api.IMultiModeActivator;

/**
 * Creates the SDK's pairing engines.
 */
public final class ThingActivator {
    private final Context context;
    private final ThingDevicePlugin devices;

    public ThingActivator(Context context, ThingDevicePlugin devices) {
        this.context = context;
        this.devices = devices;
    }

    public IMultiModeActivator newMultiModeActivator() {
        return new ThingMultiModeActivator(context, devices);
    }
}
