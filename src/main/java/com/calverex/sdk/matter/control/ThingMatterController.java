package com.calverex.sdk.matter.control;

import com.calverex.smart.android.common.utils.L;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The Matter DP engine: its version, and the products whose engine file is on the phone. */
public enum ThingMatterController {
    INSTANCE;

    public static final String DP_ENGINE_VERSION = "1.0.0";
    private final Set<String> readyProducts = new CopyOnWriteArraySet<>();

    public String getDpEngineVersion() {
        return DP_ENGINE_VERSION;
    }

    public void onEngineFileReady(String productId) {
        readyProducts.add(productId);
        L.i("dp_engine", "engine file ready: " + productId);
    }

    public boolean isEngineFileReady(String productId) {
        return readyProducts.contains(productId);
    }
}
