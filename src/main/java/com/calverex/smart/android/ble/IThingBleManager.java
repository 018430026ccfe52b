package com.calverex.smart.android.ble;

import com.calverex.smart.android.ble.api.DataCustomChannelSpeedListener;
import com.calverex.smart.android.ble.api.OnBleSendChannelListener;
import com.calverex.smart.android.ble.api.OnBleToDeviceListener;

import java.util.Map;

/** The BLE plugin's link to the devices it is connected to. */
public interface IThingBleManager {
    /** Whether the device is connected over BLE now. */
    boolean isBleLocalOnline(String devId);

    /** Sends transparent data (a command frame) to the device. */
    void publishTransparentData(String devId, byte[] data, boolean waitResponse, OnBleSendChannelListener listener);

    /** Hears every frame the devices send. */
    void registerBleRespListener(OnBleToDeviceListener listener);

    void unRegisterBleRespListener(OnBleToDeviceListener listener);

    /**
     * The data channel: {"devId", "command": "start" or "stop", "type": 1 (file), "filePath"} sends the file to the
     * device, with progress, speed and the result on the listener.
     */
    void postDataChannel(Map<String, Object> params, DataCustomChannelSpeedListener listener);
}
