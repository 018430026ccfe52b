/*
 * Sends one pairing-info request through the inherited Business request and passes its outcome to
 * an IThingDataCallback. The failure branch forwards the response's error code and message, and
 * the success branch forwards the parsed bean.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ThingMatterPairInfoBean;

import java.util.HashMap;
import java.util.Map;

/** Asks the cloud for a device's pairing info (its setup passcode) by its identity ([{uuid, counter, encryptedStr}]). */
public class PairInfoRequester extends Business {
    public void requestPairInfo(String devices, final IThingDataCallback<ThingMatterPairInfoBean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("devices", devices);
        // The devices string is sent unchanged as the only "devices" parameter, and the reply is
        // read as a ThingMatterPairInfoBean.
        asyncRequest("matter.pair.info", params, ThingMatterPairInfoBean.class, new ResultListener<ThingMatterPairInfoBean>() {
            @Override
            public void onFailure(BusinessResponse response, ThingMatterPairInfoBean data, String apiName) {
                // The bean given on failure is ignored. Neither branch checks callback for null,
                // so a null callback throws here or on success.
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, ThingMatterPairInfoBean data, String apiName) {
                callback.onSuccess(data);
            }
        });
    }
}
