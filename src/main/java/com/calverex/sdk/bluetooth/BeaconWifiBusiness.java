package com.calverex.sdk.bluetooth;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.sdk.bean.BWAuthData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud's beacon-Wi-Fi APIs: flash data (key and uuid) of adverts whose sign it accepts, as a
 * JSON object by MAC, and the rcs config, as JSON text.
 */
public class BeaconWifiBusiness extends Business {

    public void requestFlashData(List<BWAuthData> devices, ResultListener<String> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("devices", JSON.toJSONString(devices));
        asyncRequest("beacon.wifi.flash.data", params, String.class, listener);
    }

    public void requestRcs(ResultListener<String> listener) {
        asyncRequest("beacon.wifi.rcs", new HashMap<String, Object>(), String.class, listener);
    }
}
