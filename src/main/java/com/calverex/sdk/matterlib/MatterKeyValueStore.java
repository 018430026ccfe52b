/*
 * Backs the chip stack's key-value storage with a private preferences file plus a memory map.
 * Reads fill the map from the file. Writes and deletes update the map first, then persist
 * asynchronously.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.content.SharedPreferences;

import chip.platform.KeyValueStoreManager;

import com.calverex.smart.android.base.ThingSmartSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The chip stack's key-value storage (fabric table, counters), kept in the app's preferences with a memory cache. */
public final class MatterKeyValueStore implements KeyValueStoreManager {
    private static final MatterKeyValueStore INSTANCE = new MatterKeyValueStore();
    /**
     * Holds only values read or written since the last clearCache; misses are not cached.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public static MatterKeyValueStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return ThingSmartSdk.getApplication().getSharedPreferences("matter_kvs", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        String value = cache.get(key);
        if (value == null) {
            // A key absent from both stays uncached, so each later get reads the file again.
            value = preferences().getString(key, null);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    @Override
    public void set(String key, String value) {
        cache.put(key, value);
        // apply writes in the background, but get sees the new value at once through the cache.
        preferences().edit().putString(key, value).apply();
    }

    @Override
    public void delete(String key) {
        cache.remove(key);
        preferences().edit().remove(key).apply();
    }

    /** Wipes the stored values. */
    public void clear() {
        // commit writes synchronously but leaves the memory cache alone, so clearCache must follow
        // for get to stop returning old values.
        preferences().edit().clear().commit();
    }

    /** Drops the memory cache. */
    public void clearCache() {
        // Leaves the file untouched; values are reloaded from it on the next get.
        cache.clear();
    }
}
