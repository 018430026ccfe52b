/*
 * Sends the list of product ids to the cloud API "product.report" asynchronously. The caller's
 * listener receives the Boolean result.
 */
package com.calverex.sdk.hardware;

import com.calverex.smart.android.network.Business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the cloud which products this phone uses.
 */
public class ProductReportBusiness extends Business {

    public void reportProductIds(List<String> productIds, ResultListener<Boolean> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("productIds", productIds);
        asyncRequest("product.report", params, Boolean.class, listener);
    }
}
