package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.List;

/** The commissioned Matter devices the SDK knows, by device id or by fabric and node. */
public interface IThingMatterDeviceCacheManager {
    void addMatterDevice(ThingMatterDeviceBean bean);

    void addMatterDevices(List<ThingMatterDeviceBean> beans);

    String getDevId(long fabricId, long nodeId);

    ThingMatterDeviceBean getMatterDeviceBean(long fabricId, long nodeId);

    ThingMatterDeviceBean getMatterDeviceBean(String devId);

    boolean remove(long fabricId, long nodeId);

    boolean remove(String devId);

    /** Forgets the device and drops its connection. */
    void removeCacheAndConnection(String devId);
}
