package com.calverex.sdk.ble.core.bean

/** DPs to send together: their ids, their types and their values, index by index. */
class DpsCombine(
    val dpIdList: List<Int>?,
    val dpTypeList: List<Int>?,
    val valueList: List<Value>?,
) {
    /** One DP value's bytes. */
    class Value(val data: ByteArray) {
        val len: Int get() = data.size
    }
}
