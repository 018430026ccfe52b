package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DiscoveryResult;

/** A device found and connected for commissioning, or why it could not be. */
public interface IDiscoveryServiceListener {
    void onServiceConnected(DiscoveryResult result);

    void onError(String code, String message);
}
