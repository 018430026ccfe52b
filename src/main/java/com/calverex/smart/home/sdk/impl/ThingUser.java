/*
 * Keeps the logged-in account in memory and keeps the network session in step with it. Login
 * stores the returned uid and sid, sets the session and then tells the callback. Logout clears
 * both only after the cloud accepts it.
 */
package com.calverex.smart.home.sdk.impl;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.api.IUidLoginCallback;
import com.calverex.smart.android.user.bean.User;

/**
 * The cloud account the SDK is logged in to.
 */
public final class ThingUser {
    /**
     * volatile, so a login or logout written in an answer callback is seen by getUser and isLogin
     * on any thread.
     */
    private volatile User user;

    /** The logged-in user, or null. */
    public User getUser() {
        return user;
    }

    public boolean isLogin() {
        return user != null;
    }

    public void logout(final ILogoutCallback callback) {
        SdkBusiness.INSTANCE.request("user.logout", SdkBusiness.params(), Boolean.class,
                new SdkBusiness.Answer<Boolean>(callback::onError) {
                    @Override
                    void onAnswer(Boolean data) {
                        // A failed logout reaches only onError and leaves the user and the session
                        // in place.
                        user = null;
                        Business.setSession(null);
                        callback.onSuccess();
                    }
                });
    }

    /** Logs in with the uid and password, registering the account (with a home) when asked to. */
    public void loginOrRegisterWithUid(String countryCode, String uid, String password, boolean createHome,
            final IUidLoginCallback callback) {
        SdkBusiness.INSTANCE.request("user.login",
                SdkBusiness.params("countryCode", countryCode, "uid", uid, "passwd", password, "createHome", createHome),
                JSONObject.class, new SdkBusiness.Answer<JSONObject>(callback::onError) {
                    @Override
                    void onAnswer(JSONObject data) {
                        User logged = new User();
                        logged.uid = data.getString("uid");
                        logged.sid = data.getString("sid");
                        // The session is set before user is published, so a reader that sees
                        // isLogin true finds the session already set.
                        Business.setSession(logged.sid);
                        user = logged;
                        // homeId is 0 when the answer lacks it, since fastjson's getLongValue
                        // returns 0 for a missing key.
                        callback.onSuccess(logged, data.getLongValue("homeId"));
                    }
                });
    }
}
