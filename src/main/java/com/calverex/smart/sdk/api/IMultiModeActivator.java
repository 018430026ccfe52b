package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

/**
 * Pairs a device found by a BLE scan: hands it the Wi-Fi credentials and token over BLE, then waits for the cloud to bind it.
 */
public interface IMultiModeActivator {
    void startActivator(MultiModeActivatorBean bean, IMultiModeActivatorListener listener);
    void stopActivator(String uuid);
}
