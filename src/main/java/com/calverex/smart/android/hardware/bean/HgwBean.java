package com.calverex.smart.android.hardware.bean;

/** A device as the LAN layer knows it: its activation state and protocol version. */
public class HgwBean {
    private String devId;
    private int active;
    private String version;

    public HgwBean(String devId, int active, String version) {
        this.devId = devId;
        this.active = active;
        this.version = version;
    }

    public String getDevId() { return devId; }
    public int getActive() { return active; }
    public String getVersion() { return version; }
}
