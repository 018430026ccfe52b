package com.calverex.sdk.user.api;

import com.calverex.smart.android.user.api.IHighwayTokenCallback;

/** Asks the cloud for a highway access token of the logged-in developer. */
public interface IThingUserHighwayManager {
    void requestHighwayToken(IHighwayTokenCallback callback);
}
