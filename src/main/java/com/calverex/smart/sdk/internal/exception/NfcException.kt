package com.calverex.smart.sdk.internal.exception

/**
 * A failed NFC operation: 1001 no ISO-DEP tag, 1002 the link to the tag broke, 1004 the device
 * refused, 1005 no keys for the device, 1006 invalid input.
 */
class NfcException(val code: Int, message: String) : Exception(message)
