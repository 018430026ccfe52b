/*
 * Decodes an MP3 file to PCM in pieces while the file may still be growing on disk. initialize
 * opens the file, creates and initializes a native decoder and takes the output format from
 * StreamPlayManager.getAudioTriple rather than from the MP3 data. Each decodeNextChunk call reads
 * from the saved file position in readChunkSize blocks and returns the first non-null PCM packet.
 * close releases the file and the decoder.
 */
package com.calverex.sdk.aistream.audio

import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.mp3codec.ThingMP3CodecManager
import com.calverex.smart.mp3codec.api.ThingMP3DecoderInterface
import java.io.RandomAccessFile

/**
 * readChunkSize sets both the reusable read buffer size and the largest single read.
 */
class Mp3FileDecoder(private val readChunkSize: Int) : IFileDecoder {
    private lateinit var raf: RandomAccessFile
    private lateinit var mp3Decoder: ThingMP3DecoderInterface
    /**
     * These format defaults apply until initialize overwrites them.
     */
    override var sampleRate: Int = 16000
    override var channels: Int = 1
    override var bitWidth: Int = 16
    private var isDecoderInitialized = false
    /**
     * Byte offset of the next unread MP3 data; it only moves forward.
     */
    private var lastPosition: Long = 0L
    private val tempReadBuffer = ByteArray(readChunkSize)

    companion object {
        // Runs codec setup once, when the class is first initialized, before any decoder is
        // created.
        init {
            ThingMP3CodecManager.init()
        }
    }

    override fun initialize(filePath: String, audioInfo: StreamAudio, isStreamComplete: Boolean): Boolean {
        // These locals record what was actually acquired, so a failure releases only those
        // resources.
        var opened: RandomAccessFile? = null
        var created: ThingMP3DecoderInterface? = null
        return try {
            raf = RandomAccessFile(filePath, "r").also { opened = it }
            mp3Decoder = ThingMP3CodecManager.createMP3Decoder().also { created = it }
            if (mp3Decoder.initialize() != 0) {
                L.e("ai_stream_MP3Decoder", "Failed to initialize ThingMP3Decoder")
                releaseFailedInit(opened, created)
                return false
            }

            val audioParams = StreamPlayManager.getAudioTriple(audioInfo)
            sampleRate = audioParams.first
            channels = audioParams.second
            bitWidth = audioParams.third

            isDecoderInitialized = true
            lastPosition = 0L
            true
        } catch (e: Exception) {
            L.e("ai_stream_MP3Decoder", "Failed to initialize Mp3FileDecoder", e)
            releaseFailedInit(opened, created)
            false
        }
    }

    private fun releaseFailedInit(file: RandomAccessFile?, decoder: ThingMP3DecoderInterface?) {
        isDecoderInitialized = false
        try {
            file?.close()
        } catch (e: Exception) {
            L.e("ai_stream_MP3Decoder", "Error closing MP3 file reader", e)
        }
        try {
            decoder?.destroy()
        } catch (e: Exception) {
            L.e("ai_stream_MP3Decoder", "Error destroying MP3 decoder", e)
        }
    }

    override fun decodeNextChunk(isStreamComplete: Boolean): ByteArray? {
        // Calling this before a successful initialize throws, because raf is lateinit.
        val fileLength = raf.channel.size()
        L.d("ai_stream_MP3Decoder", "decodeNextChunk fileLength=$fileLength lastPosition=$lastPosition isStreamComplete=$isStreamComplete")

        // Null means either the end of input or "wait for more"; the caller tells the two apart by
        // its own isStreamComplete.
        if (lastPosition >= fileLength) {
            return if (isStreamComplete) null
            else {
                L.d("ai_stream_MP3Decoder", "PCM waiting for more data. Pos: $lastPosition, Len: $fileLength")
                null
            }
        }

        while (lastPosition < fileLength) {
            // The file may still be growing, so its current size is read again for each chunk.
            val remainingCanRead = minOf(raf.channel.size() - lastPosition, readChunkSize.toLong()).toInt()

            // Example: readChunkSize 4096, size 10000, position 8192 reads 1808 bytes, and the
            // short read is copied into a 1808-byte array before decoding.
            raf.seek(lastPosition)
            val bytesRead = raf.read(tempReadBuffer, 0, remainingCanRead)
            if (bytesRead > 0) {
                lastPosition += bytesRead
                val dataToDecode = if (bytesRead == remainingCanRead) tempReadBuffer else tempReadBuffer.copyOf(bytesRead)
                val decodedResult = mp3Decoder.decodeData(dataToDecode, bytesRead)

                // A null packet means the decoder needs more input, so the loop reads further
                // instead of returning.
                if (decodedResult != null && decodedResult.packetData != null) {
                    return decodedResult.packetData
                } else {
                    L.d("ai_stream_MP3Decoder", "MP3 decode returned null result")
                }
            }
        }

        // Reached when the data read so far produced no PCM; later calls resume from lastPosition.
        return null
    }

    override fun close() {
        try {
            raf.close()
        } catch (e: Exception) {
            L.e("ai_stream_MP3Decoder", "Error closing MP3 file reader", e)
        }
        // After a failed init, releaseFailedInit has already destroyed the decoder and cleared
        // this flag, so it is not destroyed twice.
        if (isDecoderInitialized) {
            try {
                mp3Decoder.destroy()
            } catch (e: Exception) {
                L.e("ai_stream_MP3Decoder", "Error destroying MP3 decoder", e)
            }
        }
    }
}
