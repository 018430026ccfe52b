package com.calverex.sdk.blelib;

import com.calverex.sdk.blelib.search.le.ScanState;

/**
 * Process-wide holder of the BLE scan's shared state: the legacy per-session scan statistics.
 */
public final class BleBizDelegateManager {
    private static final BleBizDelegateManager INSTANCE = new BleBizDelegateManager();

    private final ScanState scanState = new ScanState();

    private BleBizDelegateManager() {
    }

    public static BleBizDelegateManager getInstance() {
        return INSTANCE;
    }

    public ScanState getScanState() {
        return scanState;
    }
}
