package com.calverex.sdk.aistream

import com.calverex.smart.android.aistream.TimestampProvider

/** The clock that stamps sent audio and that the connection reads: milliseconds since the epoch. */
class StreamTimestampProvider private constructor() : TimestampProvider {

    override fun getCurrentTimestamp(): Long = System.currentTimeMillis()

    companion object {
        private val instance = StreamTimestampProvider()

        @JvmStatic
        fun getInstance(): StreamTimestampProvider = instance
    }
}
