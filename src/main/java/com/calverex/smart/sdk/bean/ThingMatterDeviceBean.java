package com.calverex.smart.sdk.bean;

/** A commissioned Matter device: its SDK id and its node id on a fabric. */
public class ThingMatterDeviceBean {
    private String devId;
    private long fabricId;
    private long nodeId;

    public ThingMatterDeviceBean() {
    }

    public ThingMatterDeviceBean(String devId, long fabricId, long nodeId) {
        this.devId = devId;
        this.fabricId = fabricId;
        this.nodeId = nodeId;
    }

    public String getDevId() {
        return devId;
    }

    public long getFabricId() {
        return fabricId;
    }

    public long getNodeId() {
        return nodeId;
    }
}
