/*
 * Turns a file-transfer error code string into readable text; any code not in the table gets the
 * generic "Error " text with the code appended.
 */
package com.calverex.sdk.device

/** The text of the file-transfer error codes. */
class BleErrorMessages {
    /**
     * Codes are matched as exact strings, so "16010", which has no entry, yields "Error 16010".
     */
    fun getErrorMessage(code: String): String = when (code) {
        "16001" -> "Ability query could not be sent"
        "16002" -> "File list request could not be sent"
        "16003" -> "AP request could not be sent"
        "16005" -> "No answer to the delete request"
        "16006" -> "No answer to the stop request"
        "16007" -> "Ability query timed out"
        "16008" -> "File list request timed out"
        "16009" -> "AP request timed out"
        "16011" -> "Delete request could not be sent"
        "16012" -> "Not supported on this channel"
        "16014" -> "Transfer channel not started"
        else -> "Error $code"
    }
}
