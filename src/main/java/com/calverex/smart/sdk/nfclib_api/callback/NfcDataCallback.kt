package com.calverex.smart.sdk.nfclib_api.callback

/** Receives the data an NFC operation produced, or why it failed. */
interface NfcDataCallback {
    fun onSuccess(data: ByteArray)

    fun onFailure(code: Int, message: String?)
}
