package com.calverex.smart.android.user.bean;

/** A highway access token. */
public class HighwayTokenBean {
    public String accessToken;
}
