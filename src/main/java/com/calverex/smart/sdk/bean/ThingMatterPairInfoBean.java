package com.calverex.smart.sdk.bean;

/** The cloud's pairing info for a device: its setup passcode and the pairing status. */
public class ThingMatterPairInfoBean {
    public String passcode;
    public int status;
}
