package com.calverex.smart.android.user.api;

/**
 * The outcome of a logout.
 */
public interface ILogoutCallback {
    void onSuccess();
    void onError(String errorCode, String errorMsg);
}
