/*
 * Holds an in-memory cache of Matter device beans in one process-wide instance, reachable by
 * device id or by fabric id plus node id. devicesById holds the beans, and idByFabricNode maps a
 * "fabricId_nodeId" key to a device id. Lookups and removals by fabric and node therefore go
 * through the index first and then the bean map. Adding writes to both maps, and each remove
 * clears the entry in both. General device beans come from the device plugin, and connection
 * teardown is handed to ThingMatterDeviceConnectManager.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.device.IThingDevListCacheManager;
import com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MatterDeviceCacheManager implements IThingMatterDeviceCacheManager {
    public static final String keySeparator = "_";
    public static final String logTag = "thing_matter _ThingMatterDeviceCacheManager";
    /**
     * Index from "fabricId_nodeId" to device id; for fabric 1 and node 42 the key is "1_42".
     */
    public final Map<String, String> idByFabricNode = new ConcurrentHashMap();
    public final Map<String, ThingMatterDeviceBean> devicesById = new ConcurrentHashMap();

    /**
     * Holder idiom: the instance is built on the first call, and JVM class initialization makes
     * that happen exactly once.
     */
    public static MatterDeviceCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static class InstanceHolder {
        public static final MatterDeviceCacheManager INSTANCE = new MatterDeviceCacheManager();
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public synchronized void addMatterDevice(ThingMatterDeviceBean thingMatterDeviceBean) {
        // A bean without a device id is rejected because devicesById is keyed by that id, and
        // ConcurrentHashMap does not accept null keys.
        if (thingMatterDeviceBean == null || TextUtils.isEmpty(thingMatterDeviceBean.getDevId())) {
            L.e(logTag, "matterDeviceBean is empty or deviceId is null.");
        } else {
            this.devicesById.put(thingMatterDeviceBean.getDevId(), thingMatterDeviceBean);
            this.idByFabricNode.put(thingMatterDeviceBean.getFabricId() + keySeparator + thingMatterDeviceBean.getNodeId(), thingMatterDeviceBean.getDevId());
        }
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public void addMatterDevices(List<ThingMatterDeviceBean> list) {
        // Indexes each bean in both maps under the same two keys that addMatterDevice uses.
        for (ThingMatterDeviceBean thingMatterDeviceBean : list) {
            this.devicesById.put(thingMatterDeviceBean.getDevId(), thingMatterDeviceBean);
            this.idByFabricNode.put(thingMatterDeviceBean.getFabricId() + keySeparator + thingMatterDeviceBean.getNodeId(), thingMatterDeviceBean.getDevId());
        }
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public String getDevId(long j, long j2) {
        // Returns null when nothing was added under this fabric and node pair.
        return this.idByFabricNode.get(j + keySeparator + j2);
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public ThingMatterDeviceBean getMatterDeviceBean(long j, long j2) {
        // An empty bean map answers null at once, without building the key string.
        if (this.devicesById.isEmpty()) {
            return null;
        }
        String devId = this.idByFabricNode.get(j + keySeparator + j2);
        if (TextUtils.isEmpty(devId)) {
            return null;
        }
        return this.devicesById.get(devId);
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public boolean remove(long j, long j2) {
        if (this.devicesById.isEmpty()) {
            return false;
        }
        // The index entry is removed first to learn the device id; the result is true only if a
        // bean was then removed under that id.
        String str = this.idByFabricNode.remove(j + keySeparator + j2);
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return this.devicesById.remove(str) != null;
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public void removeCacheAndConnection(String str) {
        ThingMatterDeviceConnectManager.INSTANCE.removeDeviceCacheAndConnection(str);
    }

    /**
     * Reads the device plugin's general device list, not this cache; returns null when the plugin
     * or its list cache manager is unavailable.
     */
    public DeviceBean getDeviceBeanFromPlugin(String str) {
        IThingDevicePlugin iThingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (iThingDevicePlugin == null) {
            return null;
        }
        IThingDevListCacheManager devListCacheManager = iThingDevicePlugin.getDevListCacheManager();
        if (devListCacheManager == null) {
            return null;
        }
        return devListCacheManager.getDev(str);
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public ThingMatterDeviceBean getMatterDeviceBean(String str) {
        // A null or empty id returns null before the map is touched, since ConcurrentHashMap.get
        // rejects a null key.
        if (this.devicesById.isEmpty() || TextUtils.isEmpty(str)) {
            return null;
        }
        return this.devicesById.get(str);
    }

    @Override // com.calverex.smart.sdk.api.IThingMatterDeviceCacheManager
    public boolean remove(String str) {
        if (this.devicesById.isEmpty() || TextUtils.isEmpty(str)) {
            return false;
        }
        // The removed bean supplies its fabric and node ids, so the matching index key is rebuilt
        // and dropped too.
        ThingMatterDeviceBean remove = this.devicesById.remove(str);
        if (remove != null) {
            this.idByFabricNode.remove(remove.getFabricId() + keySeparator + remove.getNodeId());
        }
        if (remove != null) {
            return true;
        }
        return false;
    }
}
