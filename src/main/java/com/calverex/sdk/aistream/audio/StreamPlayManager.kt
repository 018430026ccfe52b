/*
 * Keeps one current decode thread. play stops the previous thread and stores the new one in
 * feeder, and feed loops only while feeder still points at its own thread, so replacing or
 * clearing feeder ends it. The complete map is shared between the receive path and the decode
 * threads. handleReceivedAudio and handleEventEnd set a path to true; the loop passes that flag to
 * the decoder and ends once a complete file yields no more chunks. receiving links a session to
 * its file, so server events, which carry no path, can still complete it. Pushed PCM bypasses all
 * of this and goes to the player directly.
 */
package com.calverex.sdk.aistream.audio

import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamEvent
import com.calverex.smart.android.common.utils.L
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays audio files through AudioTrackPlayer. A file is decoded on its own thread while it may still grow: received
 * audio starts playing with its first chunk (flag 1) and its file is complete at the last chunk (flag 2) or at the
 * server's end event. A short all-silent file is not played. Streams pushed by the caller go to the player as they
 * are.
 */
object StreamPlayManager : IStreamPlayManager {
    private const val TAG = "ai_stream_StreamPlayManager"
    /**
     * The chunk size handed to createFileDecoder.
     */
    private const val READ_CHUNK = 4096
    /**
     * How long the loop waits before polling a growing file again when it has no new data.
     */
    private const val WAIT_MS = 20L

    /**
     * One player is shared by file playback and pushed streams, so starting either one affects the
     * other.
     */
    private val player = AudioTrackPlayer.getInstance()
    /** Growing files by path: false while more bytes may come. */
    private val complete = ConcurrentHashMap<String, Boolean>()
    /** The file each session is playing from the server. */
    private val receiving = ConcurrentHashMap<String, String>()
    /**
     * The decode thread whose loop may continue; null when nothing is decoding.
     */
    @Volatile private var feeder: Thread? = null
    /**
     * When set, each file is deleted once its feed ends, whether it succeeded or failed.
     */
    @Volatile private var autoDelete = false

    /**
     * A null field falls back to its default: 16000 Hz, 1 channel, 16 bits.
     */
    fun getAudioTriple(audio: StreamAudio): Triple<Int, Int, Int> =
        Triple(audio.sampleRate ?: 16000, audio.channels ?: 1, audio.bitDepth ?: 16)

    /** Received audio: the first chunk starts playback of its file, the last one completes it. */
    fun handleReceivedAudio(audio: StreamAudio) {
        val path = audio.filePath ?: return
        // The path is marked growing before play, so the decoder initializes with isStreamComplete
        // false.
        if (audio.streamFlag == 1) {
            complete[path] = false
            audio.sessionId?.let { receiving[it] = path }
            play(audio, path, null, null)
        }
        if (audio.streamFlag == 2) {
            complete[path] = true
            // The two-argument remove drops the entry only if the session still maps to this path,
            // so a newer file of the same session stays tracked.
            audio.sessionId?.let { receiving.remove(it, path) }
        }
    }

    /** The server's end (2) or chat break (4) completes the session's file; a chat break also stops playing it. */
    fun handleEventEnd(event: StreamEvent) {
        if (event.eventType != 2 && event.eventType != 4) return
        // With no file tracked for the session there is nothing to complete, and a chat break then
        // does not stop playback either.
        val path = event.sessionId?.let { receiving.remove(it) } ?: return
        complete[path] = true
        // stopPlayAudio stops whatever is currently playing.
        if (event.eventType == 4) stopPlayAudio()
    }

    override fun startPlayAudio(audio: StreamAudio, callback: AudioPlayCallback, recordParams: RecordParams?) {
        val path = audio.filePath
        if (path.isNullOrEmpty() || !File(path).exists()) {
            callback.onPlayError(ERROR_FILE, "Audio file not found: $path")
            return
        }
        // complete[path] != false is true both for paths never seen and for finished files. A file
        // still growing skips the silence check, since its length is not final.
        if (complete[path] != false && AudioSilenceDetector.isSilentShortAudio(path, audio)) {
            L.i(TAG, "silent short audio not played: $path")
            // The caller still receives start and finish, as if the audio had played.
            callback.onPlayStart()
            callback.onPlayFinish()
            return
        }
        play(audio, path, callback, recordParams)
    }

    private fun play(audio: StreamAudio, path: String, callback: AudioPlayCallback?, recordParams: RecordParams?) {
        // Checked before stopping the current playback, so an unsupported file leaves the current
        // playback running.
        val decoder = createFileDecoder(audio, READ_CHUNK)
        if (decoder == null) {
            callback?.onPlayError(ERROR_CODEC, "Unsupported codec ${audio.codecType}")
            return
        }
        stopPlayAudio()
        val thread = Thread({ feed(decoder, audio, path, callback, recordParams) }, "thing-aistream-decode")
        feeder = thread
        thread.start()
    }

    private fun feed(decoder: IFileDecoder, audio: StreamAudio, path: String, callback: AudioPlayCallback?, recordParams: RecordParams?) {
        try {
            // A path missing from complete counts as complete.
            if (!decoder.initialize(path, audio, complete[path] != false)) {
                callback?.onPlayError(ERROR_CODEC, "Can't decode $path")
                return
            }
            // A one-slot array lets the anonymous callback record the result. It is read as soon
            // as initPlayer returns, so feeding goes on only if onInitSuccess ran by then and
            // startPlayer returned 0.
            val started = arrayOf(false)
            player.initPlayer(decoder.sampleRate, decoder.channels, decoder.bitWidth, recordParams, object : AudioDetectManager.InitEngineCallback {
                override fun onInitSuccess() {
                    // Received audio has no callback, so setPlayCallback is skipped for it.
                    callback?.let { player.setPlayCallback(it) }
                    val result = player.startPlayer()
                    started[0] = result == 0
                    if (result != 0) callback?.onPlayError(result, "Player start failed")
                }

                override fun onInitFailed(error: String) {
                    callback?.onPlayError(ERROR_PLAYER, error)
                }
            })
            if (!started[0]) return
            while (feeder === Thread.currentThread()) {
                // done is read before decoding. A null chunk then ends playback only if the file
                // was already complete when the chunk was asked for, which avoids ending on data
                // that arrived in between.
                val done = complete[path] != false
                val pcm = decoder.decodeNextChunk(done)
                if (pcm != null) {
                    player.playAudioData(pcm)
                } else if (done) {
                    player.signalDataComplete()
                    break
                } else {
                    Thread.sleep(WAIT_MS)
                }
            }
        } catch (ignored: InterruptedException) {
        } catch (e: Exception) {
            L.e(TAG, "play $path failed", e)
            callback?.onPlayError(ERROR_CODEC, e.message ?: "decode failed")
        } finally {
            decoder.close()
            // The entry is dropped however the feed ends.
            complete.remove(path)
            if (autoDelete) File(path).delete()
        }
    }

    override fun stopPlayAudio(): Int {
        val thread = feeder
        feeder = null
        thread?.interrupt()
        // If the player was never initialized, this returns 0 without calling stopPlay.
        return if (player.isPlayerInitialized()) player.stopPlay() else 0
    }

    /**
     * Pushed streams have no decode thread. The caller feeds playAudioData and ends the stream
     * with signalDataComplete.
     */
    override fun startPlayer(sampleRate: Int, channel: Int, bitWidth: Int, callback: AudioPlayCallback) {
        player.initPlayer(sampleRate, channel, bitWidth, null, object : AudioDetectManager.InitEngineCallback {
            override fun onInitSuccess() {
                player.setPlayCallback(callback)
                val result = player.startPlayer()
                if (result != 0) callback.onPlayError(result, "Player start failed")
            }

            override fun onInitFailed(error: String) {
                callback.onPlayError(ERROR_PLAYER, error)
            }
        })
    }

    override fun signalDataComplete() = player.signalDataComplete()

    override fun playAudioData(data: ByteArray): Int = player.playAudioData(data)

    override fun releaseAudioPlayer() {
        stopPlayAudio()
        // The decode thread is stopped first, so it does not feed a released player.
        player.releasePlayer()
    }

    override fun destroy() {
        releaseAudioPlayer()
        complete.clear()
        receiving.clear()
    }

    override fun autoDeleteFile(enable: Boolean) {
        autoDelete = enable
    }

    private const val ERROR_FILE = 31001
    private const val ERROR_CODEC = 31002
    private const val ERROR_PLAYER = 31020
}
