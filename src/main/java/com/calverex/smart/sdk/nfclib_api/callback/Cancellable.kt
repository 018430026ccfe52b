package com.calverex.smart.sdk.nfclib_api.callback

/** A running NFC operation that can be stopped. */
interface Cancellable {
    fun cancel()
}
