/*
 * Sends a string of device ids to the cloud API "device.connect.status.report" as one asynchronous
 * request, and passes the result or the error to the caller's callback.
 */
package com.calverex.sdk.device;

import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the cloud which devices the SDK has seen connect (a JSON array of device ids).
 */
public class ConnectStatusReporter extends Business {

    /**
     * The devIds string is sent unchanged as a single parameter. The callback must not be null,
     * because both outcomes call it.
     */
    public void reportConnectStatus(String devIds, final IThingDataCallback<Object> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("devIds", devIds);
        asyncRequest("device.connect.status.report", params, Boolean.class, new ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean data, String apiName) {
                // On failure the caller gets the response's error code and message, not the
                // Boolean result.
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean data, String apiName) {
                callback.onSuccess(data);
            }
        });
    }
}
