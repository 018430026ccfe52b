package com.calverex.smart.sdk.api;

/**
 * The outcome of a call that returns nothing; errors carry the cloud's code and message.
 */
public interface IResultCallback {
    void onSuccess();
    void onError(String code, String error);
}
