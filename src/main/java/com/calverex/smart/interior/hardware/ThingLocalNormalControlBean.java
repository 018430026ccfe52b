/*
 * Holds one LAN frame request in private fields. Each setter returns this, so a frame can be built
 * in one chained expression and passed to IThingHardware.normalControl.
 */
package com.calverex.smart.interior.hardware;

import com.alibaba.fastjson.JSONObject;

/** A frame for a device on the LAN: its id, payload, protocol version, local key and frame type. */
public class ThingLocalNormalControlBean {
    private String devId;
    private JSONObject data;
    private String lpv;
    private String localKey;
    /**
     * Holds the frame type's int code, such as the value of FrameTypeEnum.getType(), not the enum
     * constant itself; unset, it stays 0.
     */
    private int frameTypeEnum;

    public ThingLocalNormalControlBean setDevId(String devId) { this.devId = devId; return this; }
    public ThingLocalNormalControlBean setData(JSONObject data) { this.data = data; return this; }
    public ThingLocalNormalControlBean setLpv(String lpv) { this.lpv = lpv; return this; }
    public ThingLocalNormalControlBean setLocalKey(String localKey) { this.localKey = localKey; return this; }
    public ThingLocalNormalControlBean setFrameTypeEnum(int frameTypeEnum) { this.frameTypeEnum = frameTypeEnum; return this; }
    public String getDevId() { return devId; }
    public JSONObject getData() { return data; }
    public String getLpv() { return lpv; }
    public String getLocalKey() { return localKey; }
    public int getFrameTypeEnum() { return frameTypeEnum; }
}
