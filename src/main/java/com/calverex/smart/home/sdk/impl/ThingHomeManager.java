/*
 * Fetches the account's home list with no parameters and hands the answer's homes array, mapped to
 * HomeBeans, to the callback. Failures go to the callback's onError.
 */
package com.calverex.smart.home.sdk.impl;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback;

/**
 * The account's homes.
 */
public final class ThingHomeManager {

    public void queryHomeList(final IThingGetHomeListCallback callback) {
        SdkBusiness.INSTANCE.request("home.list", SdkBusiness.params(), JSONObject.class,
                new SdkBusiness.Answer<JSONObject>(callback::onError) {
                    @Override
                    void onAnswer(JSONObject data) {
                        // Only the homes array is read; other fields of the answer are ignored.
                        callback.onSuccess(data.getJSONArray("homes").toJavaList(HomeBean.class));
                    }
                });
    }
}
