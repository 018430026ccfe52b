/*
 * Measures one connect with elapsedRealtime, which keeps counting through deep sleep and is not
 * moved by clock changes. Each start call records a moment and its end call turns that into a
 * duration. connectEnd logs the whole time together with both phase times.
 */
package com.calverex.sdk.aistream.helper

import android.os.SystemClock
import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.common.utils.L

/** Times one connect: the whole, the server-info request and the socket, logged when the connect ends. */
class ConnectMetricsHelper {
    private var start = 0L
    private var atopStart = 0L
    /**
     * Stays -1, and is logged as -1, when no server-info request was timed.
     */
    private var atopMs = -1L
    private var socketStart = 0L
    private var socketMs = -1L

    fun connectStart() { start = SystemClock.elapsedRealtime() }

    fun atopStart() { atopStart = SystemClock.elapsedRealtime() }

    fun atopEnd(info: ThingStreamConnectInfo?) {
        if (atopStart > 0) atopMs = SystemClock.elapsedRealtime() - atopStart
        L.d(TAG, "connect info ${info?.host}:${info?.port} after ${atopMs} ms")
    }

    fun socketStart() { socketStart = SystemClock.elapsedRealtime() }

    fun socketEnd() { socketMs = SystemClock.elapsedRealtime() - socketStart }

    fun connectEnd() {
        L.i(TAG, "connected in ${SystemClock.elapsedRealtime() - start} ms (info $atopMs ms, socket $socketMs ms)")
    }

    private companion object {
        const val TAG = "ai_stream_ConnectMetrics"
    }
}
