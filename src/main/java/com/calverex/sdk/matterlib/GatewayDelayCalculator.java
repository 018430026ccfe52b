package com.calverex.sdk.matterlib;

import com.calverex.smart.sdk.bean.ConnectResult;

/**
 * How long to hold back a device found through a BLE gateway, so devices the phone hears directly come first: a
 * fixed base for BLE, spread over 0..1.5 s by the device's ids so that many gateways' devices don't arrive at once.
 */
public final class GatewayDelayCalculator {
    private static final GatewayDelayCalculator INSTANCE = new GatewayDelayCalculator();
    private static final long BLE_BASE_MS = 500;
    private static final long SPREAD_MS = 1500;

    public static GatewayDelayCalculator getInstance() {
        return INSTANCE;
    }

    public long calculateDelay(int productKey, int modelId, int relationId, ConnectResult.DiscoveryType type) {
        long spread = Math.floorMod((productKey * 31L + modelId) * 31L + relationId, SPREAD_MS);
        return (type == ConnectResult.DiscoveryType.BLE ? BLE_BASE_MS : 0) + spread;
    }
}
