package com.calverex.smart.android.base.mmkv.manager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's local key-value store: one named store of strings, kept in the app's private storage.
 */
public class MMKVManager {
    private final SharedPreferences store;

    /** The store named {@code id}; {@code multiProcess} asks for a store shared between processes. */
    public MMKVManager(Application application, String id, boolean multiProcess) {
        store = application.getSharedPreferences(id,
                multiProcess ? Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public void clear() {
        store.edit().clear().apply();
    }

    public void remove(String key) {
        store.edit().remove(key).commit();
    }
}
