package com.calverex.sdk.device.analysis

import com.alibaba.fastjson.JSONObject

/**
 * The DP switches of the SDK's control config ("sdk:control" / "dp_buried"): whether cached DPs
 * that are newer may overwrite the cloud's.
 */
class DpBuriedConfig(private val dpOverwrite: Boolean) {
    fun enableDpOverwrite(): Boolean = dpOverwrite

    companion object {
        /** Null while there is no config; a config without the key turns overwriting off. */
        fun parse(config: String?): DpBuriedConfig? {
            if (config.isNullOrEmpty()) return null
            val json = runCatching { JSONObject.parseObject(config) }.getOrNull() ?: return null
            return DpBuriedConfig(json.getBoolean("enable_dp_overwrite") == true)
        }
    }
}
