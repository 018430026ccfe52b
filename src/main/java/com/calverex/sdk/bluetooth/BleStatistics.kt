package com.calverex.sdk.bluetooth

import com.calverex.sdk.core.PluginManager
import com.calverex.smart.interior.log.IThingLogPlugin

/** Link statistics, sent as analytics events through the log plugin. */
object BleStatistics {
    fun report(name: String, value: Long) {
        PluginManager.service(IThingLogPlugin::class.java)?.event("ble_statistics", mapOf("name" to name, "value" to value))
    }
}
