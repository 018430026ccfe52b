package com.calverex.smart.android.user.api;

import com.calverex.smart.android.user.bean.User;

/**
 * The outcome of a login: the user and the home the account starts with.
 */
public interface IUidLoginCallback {
    void onSuccess(User user, long homeId);
    void onError(String code, String error);
}
