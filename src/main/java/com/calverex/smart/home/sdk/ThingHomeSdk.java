package com.calverex.smart.home.sdk;

import android.app.Application;

import com.calverex.sdk.blescan.ThingBleOperator;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.ble.api.IThingBleOperator;
import com.calverex.smart.home.sdk.impl.ThingActivator;
import com.calverex.smart.home.sdk.impl.ThingActivatorInstance;
import com.calverex.smart.home.sdk.impl.ThingDevice;
import com.calverex.smart.home.sdk.impl.ThingDevicePlugin;
import com.calverex.smart.home.sdk.impl.ThingHome;
import com.calverex.smart.home.sdk.impl.ThingHomeDataManager;
import com.calverex.smart.home.sdk.impl.ThingHomeManager;
import com.calverex.smart.home.sdk.impl.ThingRoom;
import com.calverex.smart.home.sdk.impl.ThingUser;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.sdk.api.IThingDevice;

/**
 * The SDK's entry point. init starts the SDK: it keeps the application and creates the SDK's
 * components; the other calls reach the SDK's parts: the cloud account, its homes, rooms and
 * devices, pairing and BLE.
 */
public final class ThingHomeSdk {
    private static IThingBleOperator bleOperator;
    private static ThingUser user;
    private static ThingHomeDataManager data;

    private ThingHomeSdk() {
    }

    public static synchronized void init(Application application) {
        ThingSmartSdk.init(application);
        PluginManager.init(application);
        bleOperator = null;
        user = new ThingUser();
        data = new ThingHomeDataManager();
    }

    public static synchronized IThingBleOperator getBleOperator() {
        if (bleOperator == null) {
            bleOperator = new ThingBleOperator(ThingSmartSdk.getApplication());
        }
        return bleOperator;
    }

    public static ThingUser getUserInstance() {
        return user;
    }

    public static ThingHomeManager getHomeManagerInstance() {
        return new ThingHomeManager();
    }

    public static ThingHome newHomeInstance(long homeId) {
        return new ThingHome(homeId, data, devices());
    }

    public static ThingRoom newRoomInstance(long roomId) {
        return new ThingRoom(roomId);
    }

    public static ThingHomeDataManager getDataInstance() {
        return data;
    }

    public static ThingActivatorInstance getActivatorInstance() {
        return new ThingActivatorInstance();
    }

    public static ThingActivator getActivator() {
        return new ThingActivator(ThingSmartSdk.getApplication(), devices());
    }

    public static IThingDevice newDeviceInstance(String devId) {
        return new ThingDevice(devId);
    }

    private static ThingDevicePlugin devices() {
        return (ThingDevicePlugin) PluginManager.service(IThingDevicePlugin.class);
    }
}
