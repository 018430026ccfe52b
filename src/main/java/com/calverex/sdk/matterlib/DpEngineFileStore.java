package com.calverex.sdk.matterlib;

import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.base.mmkv.manager.MMKVManager;

/** The store of the DP-engine file cache. */
public class DpEngineFileStore {
    public static MMKVManager create() {
        return new MMKVManager(ThingSmartSdk.getApplication(), "dp_engine_files", false);
    }
}
