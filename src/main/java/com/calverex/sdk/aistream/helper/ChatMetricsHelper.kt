/*
 * Keeps a Turn for each client event id in a concurrent map. Each Turn gets an increasing seq, so
 * the newest turn of a session, or the newest turn without a server id, can be found.
 * startClientEvent creates a turn. audioSendStart and the receive calls update the newest turn of
 * their session. serverEventStart pairs the newest unpaired turn, in any session, with the
 * server's event id, and serverEventEnd logs and drops the turn matching either id. The network
 * metrics are process-wide and hold only the last values reported.
 */
package com.calverex.sdk.aistream.helper

import android.os.SystemClock
import com.calverex.smart.android.common.utils.L
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Metrics of each chat turn, by event id: from the client's start, the bytes sent and the time to the server's first
 * answer (audio or text) and to its end; logged with the last network metrics when the server ends the turn.
 */
object ChatMetricsHelper {
    private const val TAG = "ai_stream_ChatMetrics"

    private class Turn(val sessionId: String, val solution: String) {
        val start = SystemClock.elapsedRealtime()
        /**
         * Uses the uptime clock and a shared counter, so later turns always get a larger seq.
         */
        val seq = nextSeq.incrementAndGet()
        var sentBytes = 0L
        var receivedBytes = 0L
        /**
         * Stays −1 until the first audio or text of the turn arrives.
         */
        var firstAnswerMs = -1L
        var serverEventId: String? = null
    }

    private val nextSeq = AtomicLong()
    private val turns = ConcurrentHashMap<String, Turn>()
    @Volatile private var rtt = 0
    @Volatile private var srtt = 0
    @Volatile private var lossRate = 0.0

    fun startClientEvent(eventId: String, sessionId: String, solution: String) {
        // Reusing an event id replaces its turn and starts its clock again.
        turns[eventId] = Turn(sessionId, solution)
    }

    fun audioSendStart(sessionId: String, size: Int) {
        latest(sessionId)?.let { it.sentBytes += size }
    }

    fun clientEventEnd(eventId: String) {
        turns[eventId]?.let { L.d(TAG, "client end $eventId sent=${it.sentBytes}") }
    }

    fun serverEventStart(eventId: String) {
        // Looks across all sessions: for example, if turns with seq 3 and seq 5 are both unpaired,
        // seq 5 gets the id.
        turns.values.filter { it.serverEventId == null }.maxByOrNull { it.seq }?.serverEventId = eventId
    }

    fun audioReceive(sessionId: String, size: Int) = answered(sessionId, size.toLong())

    fun textReceive(sessionId: String, text: String) = answered(sessionId, text.length.toLong())

    fun serverEventEnd(eventId: String) {
        // Matches either the server's event id or the client's own event id.
        val entry = turns.entries.firstOrNull { it.value.serverEventId == eventId || it.key == eventId } ?: return
        val turn = entry.value
        L.i(TAG, "turn ${entry.key} (${turn.solution}): sent=${turn.sentBytes} received=${turn.receivedBytes} " +
            "firstAnswer=${turn.firstAnswerMs} ms total=${SystemClock.elapsedRealtime() - turn.start} ms " +
            "rtt=$rtt srtt=$srtt loss=$lossRate")
        turns.remove(entry.key)
    }

    fun onNetworkMetrics(rtt: Int, srtt: Int, lossRate: Double) {
        this.rtt = rtt
        this.srtt = srtt
        this.lossRate = lossRate
    }

    fun removeMetrics(eventId: String) {
        turns.remove(eventId)
        // Also drops a turn whose server event id matches, so either id clears it.
        turns.entries.removeIf { it.value.serverEventId == eventId }
    }

    fun removeMetricsBySessionId(sessionId: String) {
        turns.entries.removeIf { it.value.sessionId == sessionId }
    }

    fun clearAllMetrics() = turns.clear()

    private fun latest(sessionId: String) = turns.values.filter { it.sessionId == sessionId }.maxByOrNull { it.seq }

    private fun answered(sessionId: String, size: Long) {
        val turn = latest(sessionId) ?: return
        // Only the first answer sets the delay; later answers only add bytes, and text adds its
        // character count.
        if (turn.firstAnswerMs < 0) turn.firstAnswerMs = SystemClock.elapsedRealtime() - turn.start
        turn.receivedBytes += size
    }
}
