package com.calverex.smart.android.aistream.bean;

/** The agent's business code and the data channels a session sends and receives. */
public class BizConfig {
    public final String bizCode;
    public final String[] sendData;
    public final String[] revData;

    public BizConfig(String bizCode, String[] sendData, String[] revData) {
        this.bizCode = bizCode;
        this.sendData = sendData;
        this.revData = revData;
    }
}
