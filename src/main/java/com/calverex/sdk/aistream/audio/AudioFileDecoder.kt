package com.calverex.sdk.aistream.audio

import com.calverex.smart.android.aistream.data.StreamAudio

/**
 * Factory function that returns the appropriate decoder for the given audio configuration.
 * Returns null if the codec type is not supported.
 */
internal fun createFileDecoder(audio: StreamAudio, readChunkSize: Int): IFileDecoder? =
    when (audio.codecType) {
        -1000 -> WavFileDecoder(readChunkSize)
        101 -> PcmFileDecoder(readChunkSize)
        // The MP3 decoder uses a fixed chunk of 256 and ignores readChunkSize.
        109 -> Mp3FileDecoder(256)
        else -> null
    }
