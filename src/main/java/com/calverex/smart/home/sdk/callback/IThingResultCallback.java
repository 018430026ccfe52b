package com.calverex.smart.home.sdk.callback;

/** The result of an SDK call: its value, or an error code and message. */
public interface IThingResultCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
