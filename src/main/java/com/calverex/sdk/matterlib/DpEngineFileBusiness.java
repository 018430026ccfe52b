/*
 * Fetches the DP-engine file descriptions of several products from the cloud in one asynchronous
 * call and returns them as a list.
 */
package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ProductCloudFileBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Asks the cloud for the DP-engine files of products ([{productId, engineVersion, version}]). */
public class DpEngineFileBusiness extends Business {
    public void requestProductFiles(String products, final IThingDataCallback<ArrayList<ProductCloudFileBean>> callback) {
        Map<String, Object> params = new HashMap<>();
        // Sent unchanged, so the caller passes the products already as the JSON array string
        // described above.
        params.put("products", products);
        asyncRequest("matter.dp.engine.files", params, String.class, new ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse response, String data, String apiName) {
                // Failures pass the response's error code and message straight through.
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, String data, String apiName) {
                // The answer is parsed as a JSON array of ProductCloudFileBean and copied into a
                // new ArrayList to fit the callback's type.
                callback.onSuccess(new ArrayList<>(JSON.parseArray(data, ProductCloudFileBean.class)));
            }
        });
    }
}
