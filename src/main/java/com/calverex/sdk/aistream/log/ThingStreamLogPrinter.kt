/*
 * Maps android.util.Log priorities to the SDK log's matching calls; ERROR and any other level,
 * such as ASSERT, go to error.
 */
package com.calverex.sdk.aistream.log

import android.util.Log
import com.calverex.smart.android.aistream.LogPrinter
import com.calverex.smart.android.common.utils.L

/** Prints the connection's log lines through the SDK's log. */
object ThingStreamLogPrinter : LogPrinter {
    override fun print(level: Int, tag: String, message: String) {
        when (level) {
            Log.VERBOSE -> L.v(tag, message)
            Log.DEBUG -> L.d(tag, message)
            Log.INFO -> L.i(tag, message)
            Log.WARN -> L.w(tag, message)
            else -> L.e(tag, message)
        }
    }
}
