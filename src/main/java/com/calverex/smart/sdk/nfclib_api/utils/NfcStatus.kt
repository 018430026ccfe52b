package com.calverex.smart.sdk.nfclib_api.utils

/** Whether the phone can use NFC now. */
enum class NfcStatus {
    ENABLED,
    DISABLED,
    NOT_SUPPORTED,
    PERMISSION_DENIED,
}
