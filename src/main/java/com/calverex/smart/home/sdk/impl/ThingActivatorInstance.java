package com.calverex.smart.home.sdk.impl;

import com.calverex.smart.sdk.api.IThingActivatorGetToken;

/**
 * Activator tokens: a device that presents one to the cloud joins the home it was issued for.
 */
public final class ThingActivatorInstance {

    public void getActivatorToken(long homeId, final IThingActivatorGetToken callback) {
        SdkBusiness.INSTANCE.request("activator.token", SdkBusiness.params("homeId", homeId), String.class,
                new SdkBusiness.Answer<String>(callback::onFailure) {
                    @Override
                    void onAnswer(String token) {
                        callback.onSuccess(token);
                    }
                });
    }
}
