package com.calverex.smart.sdk.bean;

/**
 * A SIG mesh network: its network key, application key (hex) and IV index.
 */
public class SigMeshBean {
    private final String netWorkkey;
    private final String appkey;
    private final int ivIndex;

    public SigMeshBean(String netWorkkey, String appkey, int ivIndex) {
        this.netWorkkey = netWorkkey;
        this.appkey = appkey;
        this.ivIndex = ivIndex;
    }

    public String getNetWorkkey() {
        return netWorkkey;
    }

    public String getAppkey() {
        return appkey;
    }

    public int getIvIndex() {
        return ivIndex;
    }
}
