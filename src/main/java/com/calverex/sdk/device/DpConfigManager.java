/*
 * Singleton cache of DP schema lists, keyed by strings that buildKey makes. Callers must build the
 * key the same way for both put and get.
 */
package com.calverex.sdk.device;

import com.calverex.smart.sdk.bean.SchemaBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DP schema of each product version the SDK has loaded, under "productId_version".
 */
public final class DpConfigManager {
    private static final DpConfigManager INSTANCE = new DpConfigManager();

    private final Map<String, List<SchemaBean>> configs = new ConcurrentHashMap<>();

    public static DpConfigManager getInstance() {
        return INSTANCE;
    }

    public static String buildKey(String productId, String productVer) {
        // For example, "p1" and "2.0" give "p1_2.0". A null part becomes the text "null".
        return productId + "_" + productVer;
    }

    public List<SchemaBean> getDpConfig(String key) {
        return configs.get(key);
    }

    public void putDpConfig(String key, List<SchemaBean> schema) {
        // A null schema is ignored, so any schema already stored under the key stays.
        if (schema != null) {
            configs.put(key, schema);
        }
    }
}
