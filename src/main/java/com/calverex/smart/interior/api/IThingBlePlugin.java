package com.calverex.smart.interior.api;

import com.calverex.smart.android.ble.IThingBleManager;

/** The SDK's BLE plugin. */
public interface IThingBlePlugin {
    IThingBleManager getThingBleManager();
}
