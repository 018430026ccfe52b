package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.sdk.api.IThingDataCallback;

/** One way of sending a device its commands (Matter, or the LAN), with the callback its answers go to. */
public abstract class DevicePipeline {
    public final String deviceId;
    public IThingDataCallback<String> callback;

    protected DevicePipeline(String deviceId) {
        this.deviceId = deviceId;
    }

    public abstract int getCommunicationType();

    public abstract String getName();

    public abstract boolean isAvailable();

    public abstract void sendCommand(String reqType, JSONObject command, IThingDataCallback<String> callback);
}
