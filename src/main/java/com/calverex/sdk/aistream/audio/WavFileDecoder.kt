/*
 * Streams the sample data of a WAV file that may still be growing, in chunks of at most
 * readChunkSize bytes. It skips a fixed 44-byte header and never parses it. The format comes from
 * audioInfo through StreamPlayManager.getAudioTriple. initialize opens the file and must run
 * first. decodeNextChunk then reads from lastPosition on and returns null while the header or new
 * data has not arrived yet, and also at the end.
 */
package com.calverex.sdk.aistream.audio

import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L
import java.io.RandomAccessFile

class WavFileDecoder(private val readChunkSize: Int) : IFileDecoder {
    private lateinit var raf: RandomAccessFile
    /**
     * Starts past the header, so the first chunk begins with sample data.
     */
    private var lastPosition: Long = WAV_HEADER_SIZE
    override var sampleRate: Int = 0
    override var channels: Int = 0
    override var bitWidth: Int = 0

    override fun initialize(filePath: String, audioInfo: StreamAudio, isStreamComplete: Boolean): Boolean {
        val (sampleRate, channels, bitWidth) = StreamPlayManager.getAudioTriple(audioInfo)
        this.sampleRate = sampleRate
        this.channels = channels
        this.bitWidth = bitWidth

        raf = RandomAccessFile(filePath, "r")
        val length = raf.channel.size()
        // A stream that is not yet complete may still be writing its header, so a short file is
        // rejected only once the stream is complete.
        if (isStreamComplete && length < WAV_HEADER_SIZE) {
            L.e("ai_stream_AudioDecoder", "Complete WAV file is too small: $length bytes")
            return false
        }
        return true
    }

    override fun decodeNextChunk(isStreamComplete: Boolean): ByteArray? {
        val currentLength = raf.channel.size()

        // Until the full header exists there is no sample data to return.
        if (currentLength < WAV_HEADER_SIZE) {
            L.d("ai_stream_AudioDecoder", "WAV waiting for header data. Current length: $currentLength")
            return null
        }
        // With exactly 44 bytes this matches (44 >= 44), so a file that holds only a header waits,
        // or ends if complete.
        if (lastPosition >= currentLength) {
            if (isStreamComplete) return null
            L.d("ai_stream_AudioDecoder", "WAV waiting for more data. Pos: $lastPosition, Len: $currentLength")
            return null
        }
        raf.seek(lastPosition)
        val availableBytes = currentLength - lastPosition
        // For example, a 5000-byte file at position 44 with chunk size 4096 reads 4096, then 860
        // on the next call.
        val bytesToRead = availableBytes.coerceAtMost(readChunkSize.toLong()).toInt()
        val buffer = ByteArray(bytesToRead)
        val bytesRead = raf.read(buffer)

        if (bytesRead > 0) {
            lastPosition += bytesRead
            return if (bytesRead == bytesToRead) buffer else buffer.copyOf(bytesRead)
        }
        return null
    }

    override fun close() {
        try {
            raf.close()
        } catch (e: Exception) {
            L.e("ai_stream_AudioDecoder", "Error closing WAV file reader", e)
        }
    }

    companion object {
        private const val WAV_HEADER_SIZE = 44L
    }
}
