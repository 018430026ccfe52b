package com.calverex.smart.sdk.bean;

import java.util.Map;

/**
 * A device of a home, as the cloud reports it: its identity, whether it is online, its DP schema by DP id and its current DP values by DP id.
 */
public class DeviceBean {
    public String devId;
    public String name;
    public String productId;
    public String uuid;
    public String mac;
    /** The device's key for its local links (file transfers over UDP and TCP). */
    public String localKey;
    public Boolean isOnline;
    public long homeId;
    public Map<String, SchemaBean> schemaMap;
    public Map<String, Object> dps;

    /** The id the LAN layer reaches the device under (its own). */
    public String getCommunicationId() {
        return devId;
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

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public Map<String, SchemaBean> getSchemaMap() {
        return schemaMap;
    }

    public void setSchemaMap(Map<String, SchemaBean> schemaMap) {
        this.schemaMap = schemaMap;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }
}
