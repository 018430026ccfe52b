package com.calverex.sdk.ble.core.protocol.api

/** The outcome of an action on a device: its result, or a code and message. */
interface ActionResponse<T> {
    fun onSuccess(result: T)

    fun onError(code: Int, msg: String)
}
