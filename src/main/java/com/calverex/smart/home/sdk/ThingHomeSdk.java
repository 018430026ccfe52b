package com.calverex.smart.home.sdk;

import android.app.Application;

import com.calverex.sdk.blescan.ThingBleOperator;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.ble.api.IThingBleOperator;

/**
 * The SDK's entry point. init starts the SDK: it keeps the application and creates the SDK's
 * components; the other calls reach the SDK's parts.
 */
public final class ThingHomeSdk {
    private static IThingBleOperator bleOperator;

    private ThingHomeSdk() {
    }

    public static synchronized void init(Application application) {
        ThingSmartSdk.init(application);
        bleOperator = null;
        PluginManager.init(application);
    }

    public static synchronized IThingBleOperator getBleOperator() {
        if (bleOperator == null) {
            bleOperator = new ThingBleOperator(ThingSmartSdk.getApplication());
        }
        return bleOperator;
    }
}
