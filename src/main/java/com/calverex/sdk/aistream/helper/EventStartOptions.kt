package com.calverex.sdk.aistream.helper

import com.alibaba.fastjson.JSON

/**
 * What sendEventStart(options) starts: the session, an explicit event id or a prefix for a generated one, and the
 * user data sent with the event.
 */
class EventStartOptions(
    val sessionId: String,
    val eventId: String? = null,
    val eventIdPrefix: String? = null,
    val userData: Map<String, Any?>? = null,
) {
    /** The user data as JSON, or null when there is none. */
    fun buildUserData(): String? = if (userData.isNullOrEmpty()) null else JSON.toJSONString(userData)
}
