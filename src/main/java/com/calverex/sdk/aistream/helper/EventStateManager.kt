/*
 * Keeps, per session, the event id of the client's open turn and of the server's turn in progress,
 * in concurrent maps that callers on any thread can update. Ends remove an entry only while it
 * still holds that event id, so an end for an older turn leaves a newer one in place. Chat breaks
 * drop the server's turn whatever its id.
 */
package com.calverex.sdk.aistream.helper

import com.calverex.smart.android.aistream.data.StreamEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * Per session, the turn the client started (until it ends or breaks) and the server's turn in progress (from its
 * start event until its end or a chat break).
 */
object EventStateManager {
    private val clientStart = ConcurrentHashMap<String, String>()
    private val serverActive = ConcurrentHashMap<String, String>()

    fun getStartEventId(sessionId: String?): String? = sessionId?.let { clientStart[it] }

    fun getActiveServerEventId(sessionId: String?): String? = sessionId?.let { serverActive[it] }

    fun markClientStart(sessionId: String, eventId: String) {
        clientStart[sessionId] = eventId
    }

    fun markClientEnd(sessionId: String, eventId: String) {
        clientStart.remove(sessionId, eventId)
    }

    fun markClientChatBreak(sessionId: String, eventId: String) {
        clientStart.remove(sessionId, eventId)
        serverActive.remove(sessionId)
    }

    fun markServerChatBreak(sessionId: String, eventId: String) {
        clientStart.remove(sessionId, eventId)
        serverActive.remove(sessionId)
    }

    fun onServerEventReceived(event: StreamEvent) {
        val sessionId = event.sessionId ?: return
        when (event.eventType) {
            // Type 0 records the event as active, types 2 and 4 clear it only if it is that same
            // event, and other types change nothing.
            0 -> serverActive[sessionId] = event.eventId
            2, 4 -> serverActive.remove(sessionId, event.eventId)
        }
    }

    fun clearSession(sessionId: String) {
        clientStart.remove(sessionId)
        serverActive.remove(sessionId)
    }
}
