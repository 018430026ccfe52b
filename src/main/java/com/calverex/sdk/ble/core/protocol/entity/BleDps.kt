package com.calverex.sdk.ble.core.protocol.entity

/** DPs a device reported: the report's type and flag, the time it took them (ms, 0 if untimed) and the values by DP id. */
class BleDps(val type: Int, val flag: Int, val time: Long, val bleDpResponseBean: Map<Int, ByteArray>)
