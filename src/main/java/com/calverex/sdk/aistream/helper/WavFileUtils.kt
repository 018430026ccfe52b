/*
 * Writes a 44-byte PCM WAV header with zero sizes, appends audio after it, and on close seeks back
 * to fill in the RIFF size at offset 4 and the data size at offset 40. The calls must come in the
 * order createWavFile, writeAudioData as often as needed, then closeWavFile. Writes made before
 * create or after close are dropped.
 */
package com.calverex.sdk.aistream.helper

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Writes recorded PCM to a WAV file in the app's cache (ai-stream-record), the header's sizes filled on close. */
class WavFileUtils {
    private var file: File? = null
    private var output: RandomAccessFile? = null
    private var dataSize = 0L

    @Throws(IOException::class)
    fun createWavFile(context: Context, fileName: String, sampleRate: Int, channels: Int, bitsPerSample: Short) {
        val dir = File(context.cacheDir, "ai-stream-record").apply { mkdirs() }
        val target = File(dir, fileName)
        val raf = RandomAccessFile(target, "rw")
        // Truncates any earlier recording with the same name.
        raf.setLength(0)
        // Bytes per sample frame: 2 channels of 16 bits give 4, so a 16000 Hz rate gives a byte
        // rate of 64000.
        val blockAlign = channels * bitsPerSample / 8
        raf.write(header(0, sampleRate, channels, bitsPerSample.toInt(), blockAlign))
        file = target
        output = raf
        dataSize = 0
    }

    @Synchronized
    fun writeAudioData(data: ByteArray, length: Int) {
        val raf = output ?: return
        raf.write(data, 0, length)
        dataSize += length
    }

    /** Closes the file and returns its path, or null when no file is open. */
    @Synchronized
    fun closeWavFile(): String? {
        val raf = output ?: return null
        raf.seek(4)
        // 36 is the header's 44 bytes minus the 8 taken by the RIFF id and size, so 1000 data
        // bytes give 1036.
        raf.write(le(36 + dataSize, 4))
        raf.seek(40)
        raf.write(le(dataSize, 4))
        raf.close()
        output = null
        return file?.absolutePath
    }

    private fun header(dataSize: Long, sampleRate: Int, channels: Int, bits: Int, blockAlign: Int): ByteArray =
        "RIFF".toByteArray() + le(36 + dataSize, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) +
            le(channels.toLong(), 2) + le(sampleRate.toLong(), 4) + le(sampleRate.toLong() * blockAlign, 4) +
            le(blockAlign.toLong(), 2) + le(bits.toLong(), 2) + "data".toByteArray() + le(dataSize, 4)

    /**
     * Little-endian, as WAV requires, and cut to the given width: 1036 in 4 bytes becomes 0C 04 00
     * 00.
     */
    private fun le(value: Long, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }
}
