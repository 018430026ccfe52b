package com.calverex.smart.android.tangram.api;

import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's remote config: values of a group that the cloud serves, read when asked.
 */
public final class ThingConfig extends Business {
    private final String group;

    private ThingConfig(String group) {
        this.group = group;
    }

    public static ThingConfig path(String group) {
        return new ThingConfig(group);
    }

    /** The value, or {@code defaultValue} when the cloud has none or cannot be asked. */
    public String valueString(String key, String defaultValue) {
        Map<String, Object> params = new HashMap<>();
        params.put("group", group);
        params.put("key", key);
        BusinessResponse response = syncRequest("config.get", params);
        if (!response.isSuccess() || response.getResult() == null) {
            return defaultValue;
        }
        String value = com.alibaba.fastjson.JSON.parseObject(response.getResult(), String.class);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
