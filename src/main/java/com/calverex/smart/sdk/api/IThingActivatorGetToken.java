package com.calverex.smart.sdk.api;

/**
 * Receives an activator token, which a device presents to the cloud to join the home it was issued for.
 */
public interface IThingActivatorGetToken {
    void onSuccess(String token);
    void onFailure(String code, String error);
}
