package com.calverex.smart.android.ble.api;

import java.util.Map;

/** A data-channel transfer: its progress (percent), speed (bytes/s), the result, or its failure. */
public abstract class DataCustomChannelSpeedListener {
    public abstract void onProgress(int percent);

    public abstract void onSpeed(int speed);

    public abstract void onSuccess(String json);

    public abstract void onFail(int code, String msg);

    public abstract void onDataFinish(Map<String, Object> data);
}
