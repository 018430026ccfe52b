package com.calverex.smart.sdk.nfclib_api.exception

/** An intent that carries no NFC tag the SDK can read. */
class NfcParseException(message: String) : Exception(message)
