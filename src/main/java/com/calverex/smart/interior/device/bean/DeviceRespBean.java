/*
 * Carries one device's cloud answer as public fields with bean accessors; ThingHome fills it with
 * fastjson, merges it with the cached copy, caches it, and turns it into a DeviceBean. The nested
 * Communication type names the node that carries the device's frames.
 */
package com.calverex.smart.interior.device.bean;

import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;
import com.calverex.smart.sdk.bean.SchemaBean;

import java.util.List;
import java.util.Map;

/**
 * A device as the cloud answers for it: identity, product and version, DP values with the time each was reported, whether the cloud sees it online, its business properties, activation time (s), room and schema.
 */
public class DeviceRespBean {
    public String devId;
    public String name;
    public String productId;
    /**
     * Together with productId it forms the DP config key under which ThingHome stores the schema.
     */
    public String productVer;
    public String uuid;
    public String mac;
    public String localKey;
    /**
     * DP values by DP id. It may be null in an answer, and toDeviceBean then gives the DeviceBean
     * an empty map.
     */
    public Map<String, Object> dps;
    public Map<String, Long> dpsTime;
    /**
     * ThingHome compares this with the cached copy to report a newly online device, and
     * toDeviceBean copies it to DeviceBean.isOnline.
     */
    public boolean cloudOnline;
    public DeviceBizPropBean deviceBizPropBean;
    public long activeTime;
    /**
     * A value of 0 or less means no room to ThingHome's room lookup, which then removes the
     * device's recorded room.
     */
    public long roomId;
    /**
     * Keyed by DP id into DeviceBean.schemaMap, and also stored whole as the product's DP config.
     */
    public List<SchemaBean> schema;

    /** How the device is reached: the node that carries its frames (itself, or its gateway). */
    public static class Communication {
        public String communicationNode;

        public String getCommunicationNode() {
            return communicationNode;
        }
    }

    /**
     * Null when the answer carries none; getCommunication returns it as is.
     */
    public Communication communication;

    public Communication getCommunication() {
        return communication;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductVer() {
        return productVer;
    }

    public void setProductVer(String productVer) {
        this.productVer = productVer;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }

    public Map<String, Long> getDpsTime() {
        return dpsTime;
    }

    public void setDpsTime(Map<String, Long> dpsTime) {
        this.dpsTime = dpsTime;
    }

    public boolean isCloudOnline() {
        return cloudOnline;
    }

    public void setCloudOnline(boolean cloudOnline) {
        this.cloudOnline = cloudOnline;
    }

    public DeviceBizPropBean getDeviceBizPropBean() {
        return deviceBizPropBean;
    }

    public void setDeviceBizPropBean(DeviceBizPropBean deviceBizPropBean) {
        this.deviceBizPropBean = deviceBizPropBean;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public List<SchemaBean> getSchema() {
        return schema;
    }

    public void setSchema(List<SchemaBean> schema) {
        this.schema = schema;
    }
}
