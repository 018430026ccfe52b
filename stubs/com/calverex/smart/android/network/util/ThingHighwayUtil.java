// Part of the stand-in for the SDK's network library (see Business): the highway's address (setting
// vdb.highway.url) and its cached access token, none until one is stored.
package com.calverex.smart.android.network.util;

public final class ThingHighwayUtil {
    private static volatile String accessToken;

    private ThingHighwayUtil() {
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getServerUrl() {
        return System.getProperty("vdb.highway.url");
    }
}
