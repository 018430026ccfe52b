package com.calverex.sdk.hardware;

import com.calverex.smart.android.network.Business;
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the cloud what it knows of a product before one of its devices is paired.
 */
public class ConfigProductInfoBusiness extends Business {

    public void getConfigProductInfo(String productId, String uuid, String mac,
            ResultListener<ConfigProductInfoBean> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("productId", productId);
        params.put("uuid", uuid);
        params.put("mac", mac);
        asyncRequest("product.config.info", params, ConfigProductInfoBean.class, listener);
    }
}
