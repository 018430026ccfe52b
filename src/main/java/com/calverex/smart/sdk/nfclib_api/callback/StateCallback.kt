package com.calverex.smart.sdk.nfclib_api.callback

/** Receives each state of an NFC operation, on the main thread. */
fun interface StateCallback<T> {
    fun onStateChanged(state: T)
}
