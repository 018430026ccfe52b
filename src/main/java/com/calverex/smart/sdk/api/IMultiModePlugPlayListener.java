package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DeviceBean;

/**
 * Callback receiving ble_wifi device data together with its link type, gateway id and config.
 */
public interface IMultiModePlugPlayListener {

    /**
     * Receive ble_wifi device data
     *
     * @param devResp    Device data
     */
    void onReceiveBleWifiPlugPlayDevice(DeviceBean devResp, int linkTypeId, String gwId, Object devConfig);

}
