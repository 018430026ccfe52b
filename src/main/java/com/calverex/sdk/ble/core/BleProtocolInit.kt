package com.calverex.sdk.ble.core

import android.content.Context
import com.calverex.smart.android.base.ThingSmartSdk

/** The BLE protocol layer's context: the application the SDK was started with. */
class BleProtocolInit private constructor() {
    val context: Context
        get() = ThingSmartSdk.getApplication()

    companion object {
        private val instance = BleProtocolInit()

        @JvmStatic
        fun getInstance(): BleProtocolInit = instance
    }
}
