/*
 * Loads one home from the cloud and spreads each of its devices through the SDK's shared state:
 * the device response cache, the DP config store, the connect-status reporter, the device plugin
 * and the room map of ThingHomeDataManager. getHomeDetail runs these steps per device in a fixed
 * order, comparing each fresh answer with the cached one before replacing it. addRoom only relays
 * the created room. toDeviceBean is also called by the multi-mode activator, so a paired device
 * gets the same DeviceBean shape as one loaded with its home.
 */
package com.calverex.smart.home.sdk.impl;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.device.DeviceRespCache;
import com.calverex.sdk.device.DpConfigManager;
import com.calverex.sdk.device.analysis.ConnectStatusManager;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.RoomBean;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.home.sdk.callback.IThingRoomResultCallback;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.SchemaBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One home of the account.
 */
public final class ThingHome {
    /** The connect-status source of devices the cloud reports online. */
    static final int FROM_CLOUD = 1;

    private final long homeId;
    /**
     * Shared room map, written here per device and read through getDeviceRoomBean.
     */
    private final ThingHomeDataManager data;
    /**
     * Receives every DeviceBean built from the detail answer.
     */
    private final ThingDevicePlugin devices;

    public ThingHome(long homeId, ThingHomeDataManager data, ThingDevicePlugin devices) {
        this.homeId = homeId;
        this.data = data;
        this.devices = devices;
    }

    /**
     * Loads the home with its rooms and devices. Each device answer is merged with the previous one
     * (DPs and cloud online state), cached, and a device newly seen online is reported as connected.
     */
    public void getHomeDetail(final IThingHomeResultCallback callback) {
        // A failed request goes straight to the callback's onError; only a parsed answer reaches
        // onAnswer below.
        SdkBusiness.INSTANCE.request("home.detail", SdkBusiness.params("homeId", homeId), JSONObject.class,
                new SdkBusiness.Answer<JSONObject>(callback::onError) {
                    @Override
                    void onAnswer(JSONObject answer) {
                        HomeBean home = new HomeBean();
                        home.homeId = answer.getLongValue("homeId");
                        home.name = answer.getString("name");
                        home.rooms = answer.getJSONArray("rooms").toJavaList(RoomBean.class);
                        home.deviceList = new ArrayList<>();
                        for (DeviceRespBean fresh : answer.getJSONArray("devices").toJavaList(DeviceRespBean.class)) {
                            // The cached bean is read before the put below replaces it, because
                            // both the DP merge and the online comparison need the previous
                            // answer.
                            DeviceRespBean cached = DeviceRespCache.getInstance().getDevRespBean(fresh.devId);
                            ConnectStatusManager.INSTANCE.mergeDeviceRespBeanDps(fresh, cached);
                            ConnectStatusManager.INSTANCE.updateCloudOnlineFromAtop(fresh, cached);
                            DeviceRespCache.getInstance().put(fresh);
                            DpConfigManager.getInstance().putDpConfig(
                                    DpConfigManager.buildKey(fresh.productId, fresh.productVer), fresh.schema);
                            // Reports only the offline-to-online edge: a device never cached, or
                            // cached as offline, that is now online. A device online in both
                            // answers is not reported again.
                            if (fresh.cloudOnline && (cached == null || !cached.cloudOnline)) {
                                ConnectStatusManager.INSTANCE.reportConnectStatus(fresh.devId, FROM_CLOUD);
                            }
                            DeviceBean device = toDeviceBean(fresh, home.homeId);
                            devices.put(device);
                            home.deviceList.add(device);
                            // A roomId that matches no room, or is 0 or less, gives null, which
                            // removes any room recorded for the device.
                            data.setDeviceRoom(device.devId, room(home.rooms, fresh.roomId));
                        }
                        callback.onSuccess(home);
                    }
                });
    }

    /**
     * The created room is only passed on; it is added neither to a HomeBean nor to the room map.
     */
    public void addRoom(String name, final IThingRoomResultCallback callback) {
        SdkBusiness.INSTANCE.request("room.add", SdkBusiness.params("homeId", homeId, "name", name), RoomBean.class,
                new SdkBusiness.Answer<RoomBean>(callback::onError) {
                    @Override
                    void onAnswer(RoomBean room) {
                        callback.onSuccess(room);
                    }
                });
    }

    /**
     * Linear search. The roomId > 0 test makes ids of 0 or less return null even when a room
     * carries such an id.
     */
    private static RoomBean room(List<RoomBean> rooms, long roomId) {
        for (RoomBean room : rooms) {
            if (room.roomId == roomId && roomId > 0L) {
                return room;
            }
        }
        return null;
    }

    /**
     * Static and package-visible; the activator calls it too for a paired device. It reads no
     * cache, only the answer and the home id.
     */
    static DeviceBean toDeviceBean(DeviceRespBean answer, long homeId) {
        DeviceBean device = new DeviceBean();
        device.devId = answer.devId;
        device.name = answer.name;
        device.productId = answer.productId;
        device.uuid = answer.uuid;
        device.mac = answer.mac;
        device.localKey = answer.localKey;
        // isOnline is taken from the cloud online flag alone.
        device.isOnline = answer.cloudOnline;
        device.homeId = homeId;
        // A missing DP map becomes an empty one, so device.dps is never null. Otherwise the
        // answer's own map object is shared, not copied.
        device.dps = answer.dps == null ? new LinkedHashMap<String, Object>() : answer.dps;
        // Schema entries are keyed by DP id in answer order, and a repeated id keeps the last
        // entry.
        Map<String, SchemaBean> schema = new LinkedHashMap<>();
        if (answer.schema != null) {
            for (SchemaBean dp : answer.schema) {
                schema.put(dp.id, dp);
            }
        }
        device.schemaMap = schema;
        return device;
    }
}
