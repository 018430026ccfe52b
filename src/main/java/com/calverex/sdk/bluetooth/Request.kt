package com.calverex.sdk.bluetooth

/** Bytes to write to a link, and who to tell how it went. */
class Request(private val bytes: ByteArray, private val callback: SendCallback?) {
    fun toBytes(): ByteArray = bytes

    fun onSuccess() {
        callback?.onSuccess()
    }

    fun onFailure(msg: String) {
        callback?.onError(msg)
    }
}
