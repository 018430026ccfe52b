// Part of the stand-in for the SDK's network library (see Business): the highway, the cloud's developer gateway,
// answered by the same in-memory cloud with the path as the API's name.
package com.calverex.smart.android.network.highway;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

public class HighwayBusiness extends Business {

    public interface ResultListener<T> {
        void onFailure(BusinessResponse response, T data, String apiName);

        void onSuccess(BusinessResponse response, T data, String apiName);
    }

    public <T> void asyncRequest(ApiParams params, Class<T> type, final ResultListener<T> listener) {
        asyncRequest(params.getApiName(), params.getParams(), type, new Business.ResultListener<T>() {
            @Override
            public void onFailure(BusinessResponse response, T data, String apiName) {
                listener.onFailure(response, data, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, T data, String apiName) {
                listener.onSuccess(response, data, apiName);
            }
        });
    }
}
