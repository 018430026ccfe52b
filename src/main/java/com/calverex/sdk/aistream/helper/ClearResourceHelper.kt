package com.calverex.sdk.aistream.helper

import com.calverex.sdk.aistream.IThingAiStream
import java.util.concurrent.CopyOnWriteArraySet

/** The AI stream clients alive in the process, from newInstance until destroy. */
object ClearResourceHelper {
    private val streams = CopyOnWriteArraySet<IThingAiStream>()

    fun addAiStream(stream: IThingAiStream) {
        streams.add(stream)
    }

    fun removeAiStream(stream: IThingAiStream) {
        streams.remove(stream)
    }
}
