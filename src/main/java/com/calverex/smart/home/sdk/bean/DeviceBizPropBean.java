package com.calverex.smart.home.sdk.bean;

/**
 * Business properties the cloud keeps for a device: when its cloud connection last changed (ms).
 */
public class DeviceBizPropBean {
    public long cloudConnectLastUpdateTime;

    public long getCloudConnectLastUpdateTime() {
        return cloudConnectLastUpdateTime;
    }

    public void setCloudConnectLastUpdateTime(long cloudConnectLastUpdateTime) {
        this.cloudConnectLastUpdateTime = cloudConnectLastUpdateTime;
    }
}
