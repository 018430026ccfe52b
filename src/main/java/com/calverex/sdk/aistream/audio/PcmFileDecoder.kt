/*
 * Reads raw PCM bytes bit by bit from a file that may still be growing, and returns at most
 * readChunkSize bytes per call. initialize takes the format from StreamPlayManager.getAudioTriple
 * and opens the file read-only, so it must run before decodeNextChunk or close touch the lateinit
 * raf. Each decodeNextChunk call picks up at lastPosition. It returns null both while waiting for
 * more bytes and once the stream is complete.
 */
package com.calverex.sdk.aistream.audio

import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L
import java.io.RandomAccessFile

class PcmFileDecoder(private val readChunkSize: Int) : IFileDecoder {
    private lateinit var raf: RandomAccessFile
    /**
     * Offset of the next unread byte; it moves forward only by the bytes actually read.
     */
    private var lastPosition: Long = 0
    override var sampleRate: Int = 0
    override var channels: Int = 0
    override var bitWidth: Int = 0

    override fun initialize(filePath: String, audioInfo: StreamAudio, isStreamComplete: Boolean): Boolean {
        val (sampleRate, channels, bitWidth) = StreamPlayManager.getAudioTriple(audioInfo)
        this.sampleRate = sampleRate
        this.channels = channels
        this.bitWidth = bitWidth

        raf = RandomAccessFile(filePath, "r")

        return true
    }

    override fun decodeNextChunk(isStreamComplete: Boolean): ByteArray? {
        val currentLength = raf.channel.size()
        if (lastPosition >= currentLength) {
            if (isStreamComplete) return null
            L.d("ai_stream_AudioDecoder", "PCM waiting for more data. Pos: $lastPosition, Len: $currentLength")
            return null
        }
        raf.seek(lastPosition)
        val availableBytes = currentLength - lastPosition
        // Capped at readChunkSize, so toInt cannot overflow; e.g. with 10000 bytes available and a
        // chunk size of 4096 this reads 4096.
        val bytesToRead = availableBytes.coerceAtMost(readChunkSize.toLong()).toInt()
        val buffer = ByteArray(bytesToRead)
        val bytesRead = raf.read(buffer)
        if (bytesRead > 0) {
            lastPosition += bytesRead
            // A short read is trimmed so the caller never gets unread zero bytes at the end.
            return if (bytesRead == bytesToRead) buffer else buffer.copyOf(bytesRead)
        }
        return null
    }

    override fun close() {
        try {
            raf.close()
        } catch (e: Exception) {
            L.e("ai_stream_AudioDecoder", "Error closing PCM file reader", e)
        }
    }
}
