/*
 * Keeps the associated BLE devices in an in-memory map keyed by normalized address, and mirrors it
 * in MMKV as one JSON array string under a single key. Reads and updates first call
 * ensureCacheInitialized, which loads that array once into the map. Each change sets the dirty
 * flag and rewrites the whole array at once. persistLock serializes loading, writing and clearAll,
 * while the map itself lets reads run without the lock.
 */
package com.calverex.smart.android.common.cdmbluetooth;

import android.app.Application;

import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.base.mmkv.manager.MMKVManager;
import com.calverex.smart.android.common.cdmbluetooth.model.CdmBleDevice;
import com.calverex.smart.android.common.cdmbluetooth.model.CdmBleDeviceType;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDM-Bluetooth Module - Device Storage Manager
 *
 * <p>Manages persistent storage of BLE devices associated via CDM.</p>
 * <ul>
 *   <li>Stores: address, name, deviceType, rssi, updateTime</li>
 *   <li>Thread-safe with dirty-flag persistence</li>
 *   <li>MMKV-backed storage</li>
 * </ul>
 */
public class CdmBleDeviceStorage {

    private static final String TAG = "CdmBleDeviceStorage";
    private static final String MMKV_KEY_PREFIX = "thing_cdm_ble_";
    private static final String KEY_DEVICES = "associated_devices";

    private final MMKVManager mmkvManager;
    /**
     * Keys are always the result of normalizeAddress, so "aa-bb-cc-dd-ee-ff" and
     * "AA:BB:CC:DD:EE:FF" reach the same entry. Values are changed in place by updateName and
     * updateRssi.
     */
    private final Map<String, DeviceInfo> cache = new ConcurrentHashMap<>();
    /**
     * Stays false until the first load; refresh resets it to force a reload, and clearAll sets it
     * to true so that no load follows a clear.
     */
    private final AtomicBoolean cacheInitialized = new AtomicBoolean(false);
    /**
     * Set before each write and cleared only inside persistLock by compareAndSet, so one mark
     * yields one write even with concurrent callers.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    private final Object persistLock = new Object();

    // ========== Inner class: DeviceInfo ==========

    private static class DeviceInfo {
        String address;
        String deviceType;
        String name;
        int rssi;
        long updateTime;

        DeviceInfo(String address, String deviceType, String name, int rssi, long updateTime) {
            this.address = address;
            this.deviceType = deviceType;
            this.name = name;
            this.rssi = rssi;
            this.updateTime = updateTime;
        }

        /**
         * Null deviceType is written as "BLE" and a null name as "". fromJson turns "" back into
         * null, so a missing name survives a round trip.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("address", address);
            json.put("deviceType", deviceType != null ? deviceType : "BLE");
            json.put("name", name != null ? name : "");
            json.put("rssi", rssi);
            json.put("updateTime", updateTime);
            return json;
        }

        /**
         * Returns null for an entry with an empty address or a JSON error, and loadFromDisk skips
         * such entries instead of failing the whole load. A missing updateTime becomes the load
         * time.
         */
        static DeviceInfo fromJson(JSONObject json) {
            try {
                String address = json.getString("address");
                if (address == null || address.isEmpty()) return null;

                String deviceType = json.optString("deviceType", "BLE");
                String name = json.optString("name", "");
                if (name.isEmpty()) {
                    name = null;
                }
                int rssi = json.optInt("rssi", 0);
                long updateTime = json.optLong("updateTime", System.currentTimeMillis());

                // Uppercasing keeps loaded keys in the same case as the uppercase keys that
                // normalizeAddress produces.
                return new DeviceInfo(address.toUpperCase(), deviceType, name, rssi, updateTime);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Always marks the device as associated, because only associated devices are stored;
         * updateTime is not carried over.
         */
        CdmBleDevice toCdmBleDevice() {
            return new CdmBleDevice.Builder()
                    .setDeviceType(CdmBleDeviceType.fromString(deviceType))
                    .setName(name)
                    .setAddress(address)
                    .setRssi(rssi)
                    .setAssociated(true)
                    .build();
        }
    }

    // ========== Constructor ==========

    public CdmBleDeviceStorage() {
        Application application = ThingSmartSdk.getApplication();
        mmkvManager = new MMKVManager(application, MMKV_KEY_PREFIX, false);
    }

    // ========== Private Helper Methods ==========

    private void ensureCacheInitialized() {
        // Only one caller loads from disk. Others wait on the lock until that load is done.
        if (!cacheInitialized.get()) {
            // The flag is checked again under the lock, because another thread may have finished
            // loading while this one waited.
            synchronized (persistLock) {
                if (!cacheInitialized.get()) {
                    loadFromDisk();
                    cacheInitialized.set(true);
                }
            }
        }
    }

    private void loadFromDisk() {
        // Clearing first makes the cache match the disk on refresh. If parsing fails partway, the
        // entries read before the failure stay and the cache still counts as initialized.
        cache.clear();
        String json = mmkvManager.getString(KEY_DEVICES, null);
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                DeviceInfo info = DeviceInfo.fromJson(array.getJSONObject(i));
                if (info != null) {
                    cache.put(info.address, info);
                }
            }
            L.d(TAG, "Loaded " + cache.size() + " devices from MMKV");
        } catch (JSONException e) {
            L.e(TAG, "Failed to parse device data", e);
        }
    }

    private void persistToDisk() {
        // Lock-free early exit when nothing is pending.
        if (!dirty.get()) return;

        synchronized (persistLock) {
            // 双重检查
            if (!dirty.compareAndSet(true, false)) {
                return;
            }

            try {
                JSONArray array = new JSONArray();
                for (DeviceInfo info : cache.values()) {
                    array.put(info.toJson());
                }
                // The write holds whatever the map contains at that moment, so a put made during
                // iteration may or may not appear in it.
                mmkvManager.putString(KEY_DEVICES, array.toString());
                L.d(TAG, "Persisted " + cache.size() + " devices to MMKV");
            } catch (JSONException e) {
                L.e(TAG, "Failed to save device data", e);
                // Restores the mark so that the next markDirtyAndPersist or flush tries the write
                // again.
                dirty.set(true);
            }
        }
    }

    /**
     * Mark as dirty and immediately persist to disk
     */
    private void markDirtyAndPersist() {
        dirty.set(true);
        persistToDisk();
    }

    // ========== CRUD Operations ==========

    public void saveDevice(CdmBleDeviceType deviceType, String name, String address, int rssi) {
        ensureCacheInitialized();
        String normalizedAddress = normalizeAddress(address);
        // deviceType must not be null, since name() is called on it. A second save for the same
        // address replaces the entry and resets updateTime.
        DeviceInfo info = new DeviceInfo(normalizedAddress, deviceType.name(), name, rssi, System.currentTimeMillis());
        cache.put(normalizedAddress, info);
        markDirtyAndPersist();
        L.i(TAG, "Device saved: Address=" + normalizedAddress + ", Name=" + name + ", Type=" + deviceType);
    }

    public void saveDevice(CdmBleDevice device) {
        saveDevice(device.getDeviceType(), device.getName(), device.getAddress(), device.getRssi());
    }

    public boolean updateName(String address, String name) {
        ensureCacheInitialized();
        String normalizedAddress = normalizeAddress(address);
        DeviceInfo info = cache.get(normalizedAddress);
        // An unknown address returns false and writes nothing.
        if (info == null) return false;
        info.name = name;
        info.updateTime = System.currentTimeMillis();
        markDirtyAndPersist();
        return true;
    }

    public boolean updateRssi(String address, int rssi) {
        ensureCacheInitialized();
        String normalizedAddress = normalizeAddress(address);
        DeviceInfo info = cache.get(normalizedAddress);
        if (info == null) return false;
        info.rssi = rssi;
        info.updateTime = System.currentTimeMillis();
        markDirtyAndPersist();
        return true;
    }

    public boolean removeDevice(String address) {
        ensureCacheInitialized();
        String normalizedAddress = normalizeAddress(address);
        DeviceInfo removed = cache.remove(normalizedAddress);
        if (removed != null) {
            markDirtyAndPersist();
            L.i(TAG, "Device removed: " + normalizedAddress);
            return true;
        }
        return false;
    }

    public void clearAll() {
        // Holding persistLock keeps a load or write from putting entries back in the middle of the
        // clear. Setting the flag prevents a later reload of the key just removed.
        synchronized (persistLock) {
            cache.clear();
            cacheInitialized.set(true);
            mmkvManager.remove(KEY_DEVICES);
        }
        L.i(TAG, "All devices cleared");
    }

    public CdmBleDevice getDevice(String address) {
        ensureCacheInitialized();
        DeviceInfo info = cache.get(normalizeAddress(address));
        return info != null ? info.toCdmBleDevice() : null;
    }

    public List<CdmBleDevice> getAllDevices() {
        ensureCacheInitialized();
        List<CdmBleDevice> result = new ArrayList<>();
        for (DeviceInfo info : cache.values()) {
            result.add(info.toCdmBleDevice());
        }
        // The list is a snapshot built from freshly created device objects, so later changes to
        // the store don't show up in it.
        return Collections.unmodifiableList(result);
    }

    public int getDeviceCount() {
        ensureCacheInitialized();
        return cache.size();
    }

    public boolean hasDevice(String address) {
        ensureCacheInitialized();
        return cache.containsKey(normalizeAddress(address));
    }

    public String getName(String address) {
        ensureCacheInitialized();
        DeviceInfo info = cache.get(normalizeAddress(address));
        return info != null ? info.name : null;
    }

    public CdmBleDeviceType getDeviceType(String address) {
        ensureCacheInitialized();
        DeviceInfo info = cache.get(normalizeAddress(address));
        if (info != null && info.deviceType != null) {
            return CdmBleDeviceType.fromString(info.deviceType);
        }
        // An unknown address or a stored null type both give BLE.
        return CdmBleDeviceType.BLE; // 默认值
    }

    public int getRssi(String address) {
        ensureCacheInitialized();
        DeviceInfo info = cache.get(normalizeAddress(address));
        // An unknown address gives 0, the same value as a device stored with rssi 0.
        return info != null ? info.rssi : 0;
    }

    private String normalizeAddress(String address) {
        String normalized = MacAddressUtil.normalize(address);
        // A valid MAC is formatted, so "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". An invalid one
        // is only trimmed and uppercased, so " dev1 " becomes "DEV1". A null address throws at
        // trim().
        return normalized != null ? normalized : address.trim().toUpperCase();
    }

    /**
     * Force refresh cache from disk
     */
    public void refresh() {
        // Reloads from MMKV. Any in-memory change whose write failed is lost.
        cacheInitialized.set(false);
        ensureCacheInitialized();
    }

    /**
     * Save any pending changes immediately
     */
    public void flush() {
        // Sets dirty unconditionally, so the whole cache is rewritten even when nothing changed.
        dirty.set(true);
        persistToDisk();
    }
}
