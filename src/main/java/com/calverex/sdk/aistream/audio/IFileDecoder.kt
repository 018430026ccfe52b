package com.calverex.sdk.aistream.audio

import com.calverex.smart.android.aistream.data.StreamAudio

/** Reads an audio file, which may still be growing, as PCM chunk by chunk. */
interface IFileDecoder {
    val sampleRate: Int
    val channels: Int
    val bitWidth: Int

    fun initialize(filePath: String, audioInfo: StreamAudio, isStreamComplete: Boolean): Boolean

    /** The next PCM chunk, or null at the file's current end. */
    fun decodeNextChunk(isStreamComplete: Boolean): ByteArray?

    fun close()
}
