/*
 * Error codes from 30001 to 30009 for physical NFC reads, covering missing NFC support or
 * permission, rejected cards, reader start failure, timeout and user cancellation.
 */
package com.calverex.smart.sdk.nfclib_api.bean

object PhysicalNfcReadErrorCode {
    const val NFC_NOT_SUPPORTED = 30001
    const val NFC_DISABLED = 30002
    const val NFC_PERMISSION_MISSING = 30003
    const val CARD_TYPE_UNSUPPORTED = 30004
    const val CARD_ID_UNAVAILABLE = 30005
    const val CARD_ID_UNSTABLE = 30006
    const val READER_START_FAILED = 30007
    const val SESSION_TIMEOUT = 30008
    const val USER_CANCELLED = 30009
}
