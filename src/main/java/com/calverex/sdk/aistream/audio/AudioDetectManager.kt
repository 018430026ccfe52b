/*
 * Keeps at most one recorder thread and one playback engine reference, both owned by the instance
 * that getInstance returns. initEngine only probes the microphone. startDetector opens a fresh
 * AudioRecord and hands it to a worker thread that owns and releases it; stopRecord interrupts
 * that thread and waits up to a second. initPlayer swaps in a TrackEngine, whose startPlayback
 * starts its own pull loop. The amplitude callback and part count are volatile and read on every
 * frame, so they can change mid-recording. The dump directory is read once when each recording
 * starts.
 */
package com.calverex.sdk.aistream.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.calverex.sdk.aistream.AudioAmplitudesCallback
import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.audioengine.api.ThingVoiceDetectorInterface
import com.calverex.smart.audioengine.callback.ThingPlayerListener
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlin.math.sqrt

/**
 * The microphone and the speaker. Recording reads mono 16-bit PCM from AudioRecord in 20 ms frames and detects
 * voice by its loudness: a frame whose RMS reaches [VOICE_RMS] starts an utterance, [SILENCE_END_MS] of quieter
 * frames end it. Each frame of an utterance goes out as a PCM StreamAudio (flag 1 first, 0 then, 2 last); every
 * frame read goes to onVoiceData. Playback is an engine on AudioTrack that pulls its data from a player listener.
 */
class AudioDetectManager private constructor() {

    interface InitEngineCallback {
        fun onInitSuccess()
        fun onInitFailed(error: String)
    }

    interface AudioDetectionListener {
        fun onVoiceDetected()
        fun onVoiceDetectError(code: Int, msg: String?)
        fun onVoiceData(voice: ByteArray?, voiceLength: Int, pcmType: Int)
        fun onStreamAudioData(streamAudio: StreamAudio)
        fun onVoiceEnd()
    }

    /** The playback engine made by initPlayer. */
    @Volatile
    var currentVADManager: ThingVoiceDetectorInterface? = null
        /**
         * Only initPlayer and destroyDetector change it.
         */
        private set

    /**
     * Cleared before the interrupt, so a second stopRecord returns at once.
     */
    @Volatile private var recorder: Thread? = null
    @Volatile private var amplitudeParts = 0
    @Volatile private var amplitudesCallback: AudioAmplitudesCallback? = null

    /** Checks that the microphone opens at the sample rate. */
    fun initEngine(recordParams: RecordParams, callback: InitEngineCallback) {
        // The probe record is released right away; startDetector opens its own.
        val record = openRecord(recordParams.sampleRate)
        if (record == null) {
            callback.onInitFailed("Microphone unavailable at ${recordParams.sampleRate} Hz")
            return
        }
        record.release()
        callback.onInitSuccess()
    }

    /** Records on its own thread until stopRecord; an earlier recording is stopped first. */
    fun startDetector(recordParams: RecordParams, listener: AudioDetectionListener) {
        // The previous thread is interrupted and given up to a second to release its AudioRecord
        // before a new one opens.
        stopRecord()
        val record = openRecord(recordParams.sampleRate)
        if (record == null) {
            listener.onVoiceDetectError(ERROR_RECORD, "Microphone unavailable")
            return
        }
        // The thread owns record from here on, and record() releases it in its finally block.
        val thread = Thread({ record(record, recordParams.sampleRate, listener) }, "thing-aistream-record")
        recorder = thread
        thread.start()
    }

    fun stopRecord() {
        val thread = recorder ?: return
        recorder = null
        thread.interrupt()
        // Listener callbacks run on the recorder thread. Joining itself would just wait out the
        // whole second, so the join is skipped there.
        if (thread !== Thread.currentThread()) thread.join(1000)
    }

    /** Stops recording and playback and drops the playback engine. */
    fun destroyDetector() {
        stopRecord()
        currentVADManager?.stopPlayback()
        currentVADManager = null
    }

    fun registerAmplitudesCallback(parts: Int, callback: AudioAmplitudesCallback) {
        amplitudeParts = parts
        amplitudesCallback = callback
    }

    fun unregisterAmplitudesCallback(callback: AudioAmplitudesCallback) {
        // The identity check means a late unregister of an older callback leaves a newer
        // registration in place.
        if (amplitudesCallback === callback) amplitudesCallback = null
    }

    /** Makes the playback engine for this format (16-bit PCM); one of another format is stopped first. */
    fun initPlayer(channel: Int, sampleRate: Int, recordParams: RecordParams?, callback: InitEngineCallback) {
        // Only mono or stereo with a positive rate is accepted; a rejected format leaves the
        // current engine as it is.
        if (channel !in 1..2 || sampleRate <= 0) {
            callback.onInitFailed("Unsupported format: $sampleRate Hz, $channel channels")
            return
        }
        // The old engine's thread is stopped before the reference is replaced, so it does not keep
        // playing unreferenced.
        currentVADManager?.stopPlayback()
        currentVADManager = TrackEngine(sampleRate, channel)
        callback.onInitSuccess()
    }

    private fun openRecord(sampleRate: Int): AudioRecord? {
        // getMinBufferSize returns a negative error code for an unsupported rate or format.
        val min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        return try {
            // The buffer holds at least four 20 ms frames; at 16000 Hz that is 4 × 640 = 2560
            // bytes.
            val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, frameBytes(sampleRate) * 4))
            // The constructor can yield an uninitialized record without throwing, so state is
            // checked and the object freed.
            if (record.state == AudioRecord.STATE_INITIALIZED) record else null.also { record.release() }
        } catch (e: Exception) {
            L.e(TAG, "AudioRecord failed", e)
            null
        }
    }

    private fun record(record: AudioRecord, sampleRate: Int, listener: AudioDetectionListener) {
        val frame = ByteArray(frameBytes(sampleRate))
        var inVoice = false
        var quietMs = 0
        var dump: FileOutputStream? = null
        try {
            record.startRecording()
            // A directory or file that cannot be created throws here, after recording has started,
            // and is reported through the catch block.
            dump = dumpDir?.let { dir -> File(dir).apply { mkdirs() }.let { FileOutputStream(File(it, "detect_${System.currentTimeMillis()}.pcm")) } }
            // A blocking read returns after about one frame, so an interrupt is seen within
            // roughly 20 ms.
            while (!Thread.currentThread().isInterrupted) {
                val read = record.read(frame, 0, frame.size)
                // A negative read is an AudioRecord error code; it ends the loop but still runs
                // the closing step below.
                if (read < 0) {
                    listener.onVoiceDetectError(ERROR_RECORD, "AudioRecord read $read")
                    break
                }
                if (read == 0) continue
                // The listener gets its own copy because frame is reused on the next read.
                val pcm = frame.copyOf(read)
                dump?.write(pcm)
                listener.onVoiceData(pcm, read, 0)
                amplitudes(pcm)
                // Example: a frame with every sample at ±500 has an RMS of exactly 500 and counts
                // as loud.
                val loud = rms(pcm) >= VOICE_RMS
                // Quiet frames outside an utterance are not sent. The first loud frame opens an
                // utterance with flag 1.
                if (!inVoice && loud) {
                    inVoice = true
                    quietMs = 0
                    listener.onVoiceDetected()
                    listener.onStreamAudioData(packet(pcm, 1, sampleRate))
                } else if (inVoice) {
                    // A loud frame resets the count. At 20 ms per frame, 30 quiet frames in a row
                    // reach 600, and that 30th frame goes out with flag 2.
                    quietMs = if (loud) 0 else quietMs + FRAME_MS
                    val end = quietMs >= SILENCE_END_MS
                    listener.onStreamAudioData(packet(pcm, if (end) 2 else 0, sampleRate))
                    if (end) {
                        inVoice = false
                        listener.onVoiceEnd()
                    }
                }
            }
            // Reached after an interrupt or a read error. An empty flag-2 packet closes an open
            // utterance so receivers still see its end. The exception path sends no such packet.
            if (inVoice) {
                listener.onStreamAudioData(packet(ByteArray(0), 2, sampleRate))
                listener.onVoiceEnd()
            }
        } catch (e: Exception) {
            listener.onVoiceDetectError(ERROR_RECORD, e.message)
        } finally {
            dump?.close()
            // stop throws IllegalStateException if recording never started; it is ignored so that
            // release still runs.
            try { record.stop() } catch (ignored: IllegalStateException) { }
            record.release()
        }
    }

    /**
     * Packets are mono, 16-bit, at the recording rate, tagged with CODEC_PCM.
     */
    private fun packet(pcm: ByteArray, flag: Int, sampleRate: Int) =
        StreamAudio(pcm, 0, flag, -1L, CODEC_PCM, sampleRate, 1, 16)

    private fun amplitudes(pcm: ByteArray) {
        val callback = amplitudesCallback ?: return
        val parts = amplitudeParts
        val samples = pcm.size / 2
        if (parts <= 0 || samples == 0) return
        // Each part's slice runs from part*samples/parts up to the next part's start.
        callback.onAmplitudes(FloatArray(parts) { part ->
            val from = part * samples / parts
            // The end is kept at least from+1 so no slice is empty when parts exceeds samples. For
            // 500 parts over 320 samples, part 0 covers sample 0 only, and part 499 covers 319 to
            // 320. The coercion keeps the end within the frame.
            val to = maxOf(from + 1, (part + 1) * samples / parts).coerceAtMost(samples)
            (from until to).maxOf { kotlin.math.abs(sample(pcm, it)) } / 32768f
        })
    }

    /** The engine that plays what its listener hands it, one 20 ms buffer at a time, on AudioTrack. */
    private class TrackEngine(private val sampleRate: Int, private val channels: Int) : ThingVoiceDetectorInterface {
        /**
         * The current pull thread; it is cleared before the interrupt, as in stopRecord.
         */
        @Volatile private var player: Thread? = null

        override fun startPlayback(listener: ThingPlayerListener) {
            stopPlayback()
            // One 20 ms buffer for all channels: 640 bytes for 16000 Hz mono, 1280 bytes for
            // stereo.
            val bytes = frameBytes(sampleRate) * channels
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(bytes * 4).setTransferMode(AudioTrack.MODE_STREAM).build()
            // The thread owns track and stops and releases it when the loop ends.
            val thread = Thread({
                val buffer = ByteBuffer.allocateDirect(bytes)
                track.play()
                try {
                    var due = System.nanoTime()
                    while (!Thread.currentThread().isInterrupted) {
                        // The listener returns how many bytes it filled. A count of zero or less
                        // skips the write, but the loop still keeps its 20 ms pace.
                        val filled = listener.onGetPlayerAudioData(buffer, bytes)
                        if (filled > 0) track.write(buffer, filled, AudioTrack.WRITE_BLOCKING)
                        // A buffer holds 20 ms of sound: the loop sleeps only what the write did not already wait.
                        due += FRAME_MS * 1_000_000L
                        // due is an absolute deadline, so time lost on one pass shortens later
                        // sleeps. For example, a write that blocked 15 ms leaves a 5 ms sleep.
                        Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000L))
                    }
                } catch (ignored: InterruptedException) {
                } finally {
                    // Runs whether the loop ends by an interrupt or by another exception.
                    track.stop()
                    track.release()
                }
            }, "thing-aistream-play")
            player = thread
            thread.start()
        }

        override fun stopPlayback() {
            val thread = player ?: return
            player = null
            thread.interrupt()
            // Skips joining when stopPlayback is called from the play thread itself, such as from
            // the listener.
            if (thread !== Thread.currentThread()) thread.join(1000)
        }
    }

    companion object {
        private const val TAG = "ai_stream_AudioDetect"
        private const val FRAME_MS = 20
        /**
         * On the 16-bit sample scale, where full scale is 32768.
         */
        private const val VOICE_RMS = 500.0
        /**
         * That is 30 frames of 20 ms.
         */
        private const val SILENCE_END_MS = 600
        private const val CODEC_PCM = 101
        /**
         * The error code every recording failure reports to onVoiceDetectError.
         */
        private const val ERROR_RECORD = 39010

        /**
         * Shared by the whole process; null turns dumping off.
         */
        @Volatile private var dumpDir: String? = null
        private val instance = AudioDetectManager()

        @JvmStatic
        fun getInstance(): AudioDetectManager = instance

        /** Recorded PCM is also written to [dir] while enabled. */
        @JvmStatic
        fun enableAudioDetectDump(enable: Boolean, dir: String?) {
            dumpDir = if (enable) dir else null
        }

        /**
         * Multiplying before dividing keeps most rates exact: 16000 Hz gives 640 bytes and 44100
         * Hz gives 1764. 11025 Hz truncates 220.5 samples to 220, giving 440 bytes.
         */
        private fun frameBytes(sampleRate: Int) = sampleRate * FRAME_MS / 1000 * 2

        /**
         * Little-endian: the high byte keeps its sign and the low byte is masked to unsigned.
         * Bytes 0x00, 0x80 give −32768.
         */
        private fun sample(pcm: ByteArray, i: Int) = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)).toFloat()

        private fun rms(pcm: ByteArray): Double {
            val samples = pcm.size / 2
            if (samples == 0) return 0.0
            var sum = 0.0
            // The squares are summed as doubles, so a long frame of full-scale samples does not
            // overflow.
            for (i in 0 until samples) sample(pcm, i).let { sum += it * it }
            return sqrt(sum / samples)
        }
    }
}
