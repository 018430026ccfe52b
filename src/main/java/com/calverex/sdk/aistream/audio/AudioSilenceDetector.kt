package com.calverex.sdk.aistream.audio

import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L
import java.io.File

/**
 * Detects whether a short audio clip is entirely silence.
 *
 * Decodes the file chunk by chunk, accumulating PCM bytes and exiting early (false)
 * as soon as a non-zero byte is found or the silence duration limit is reached.
 *
 * Files at or above the estimated size limit are assumed non-silent to protect CPU.
 * Codec types without a decoder are assumed non-silent.
 */
internal object AudioSilenceDetector {

    private const val TAG = "ai_stream_SilenceDetector"

    private const val SILENCE_MAX_DURATION_MS = 1000L
    private const val COMPRESSED_FILE_MAX_BYTES = 4 * 1024L
    private const val DETECT_CHUNK = 8 * 1024
    

    fun isSilentShortAudio(filePath: String, audio: StreamAudio): Boolean {
        // Any failure to read the length counts as not silent. A missing file gives length 0 and
        // is rejected below.
        val fileSize = try { File(filePath).length() } catch (e: Exception) {
            L.e(TAG, "silence detect: read file length failed for $filePath", e)
            return false
        }

        if (fileSize <= 0) return false
        val maxBytes = estimateMaxFileBytes(audio)
        // Codecs 109 and 111 must be under 4 KiB; all others under 32 KiB.
        if (fileSize >= maxBytes) {
            L.d(TAG, "silence detect skipped, file too large: $fileSize >= $maxBytes")
            return false
        }

        val decoder = createFileDecoder(audio, DETECT_CHUNK) ?: run {
            L.d(TAG, "silence detect skipped, unsupported codec=${audio.codecType}")
            return false
        }

        try {
            if (!decoder.initialize(filePath, audio, true)) {
                L.w(TAG, "silence detect: decoder init failed for $filePath")
                return false
            }

            // Bytes per second of decoded PCM. For example, 16000 Hz × 1 channel × 2 bytes =
            // 32000, which with a 1000 ms cap gives a targetBytes of 32000.
            val bps = decoder.sampleRate * decoder.channels * (decoder.bitWidth / 8)
            if (bps <= 0) {
                L.w(TAG, "silence detect: invalid pcm params for $filePath")
                return false
            }
            val targetBytes = bps * SILENCE_MAX_DURATION_MS / 1000
            var totalBytes = 0L
            var decoded = false

            var pcm = decoder.decodeNextChunk(true)
            while (pcm != null) {
                // Empty chunks are skipped without counting. If every chunk is empty, decoded
                // stays false and the result is not silent.
                if(pcm.size == 0){
                    pcm = decoder.decodeNextChunk(true)
                    continue
                }
                decoded = true
                // A single non-zero byte means the clip is not silent.
                for (b in pcm) { if (b != 0.toByte()) return false }
                totalBytes += pcm.size
                // A clip with a full second or more of zeros is not treated as short silence, so
                // only clips under the cap can hit.
                if (totalBytes >= targetBytes) return false
                pcm = decoder.decodeNextChunk(true)
            }

            val isSilent = decoded && totalBytes < targetBytes
            if (isSilent) {
                L.w(TAG, "silence detect HIT: $filePath totalBytes=$totalBytes bps=$bps")
            }
            return isSilent
        } catch (e: Exception) {
            L.e(TAG, "silence detect error for $filePath", e)
            return false
        } finally {
            // The decoder is closed on every path once it exists, including the early returns.
            decoder.close()
        }
    }

    private fun estimateMaxFileBytes(audio: StreamAudio): Long {
        return when (audio.codecType) {
            109, 111 ->
                COMPRESSED_FILE_MAX_BYTES
            else -> 32 * 1024L
        }
    }
}
