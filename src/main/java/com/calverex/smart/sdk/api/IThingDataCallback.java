package com.calverex.smart.sdk.api;

/**
 * The outcome of a call that returns a value.
 */
public interface IThingDataCallback<T> {
    void onSuccess(T result);
    void onError(String errorCode, String errorMessage);
}
