package com.calverex.sdk.matter.presenter.pipeline;

import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Waits for devices' answers to LAN commands: each listener hears the answer with its key (seq or device id) once. */
public enum ThingMatterCommandMonitor {
    INSTANCE;

    private final Map<String, IThingDataCallback<String>> listeners = new ConcurrentHashMap<>();

    public void registerCommandListener(String key, IThingDataCallback<String> listener) {
        if (key != null && listener != null) {
            listeners.put(key, listener);
        }
    }

    /** A device's answer (JSON) for [key]; false when nobody waits for it. */
    public boolean onCommandResult(String key, String answer) {
        IThingDataCallback<String> listener = key == null ? null : listeners.remove(key);
        if (listener == null) {
            return false;
        }
        listener.onSuccess(answer);
        return true;
    }
}
