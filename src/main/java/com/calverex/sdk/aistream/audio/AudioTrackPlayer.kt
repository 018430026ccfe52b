/*
 * Buffers pushed PCM bytes and hands them to a native playback engine that pulls audio through a
 * listener. initPlayer sets up the engine via AudioDetectManager and records the audio format.
 * startPlayer starts native playback once and opens a session, and playAudioData queues whole
 * 4-byte frames. The listener drains the queue and pads any gap with silence, until
 * signalDataComplete or stopPlay ends the session; releasePlayer tears the engine down. The
 * synchronized public methods and the pull callback share volatile flags, a blocking queue and a
 * chunk cursor, and client callbacks are posted to the main thread.
 */
package com.calverex.sdk.aistream.audio

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.audioengine.api.ThingVoiceDetectorInterface
import com.calverex.smart.audioengine.callback.ThingPlayerListener
import com.calverex.smart.sdk.ThingBaseSdk
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

/**
 * Single shared instance; callers obtain it through getInstance, so all streams share one queue
 * and one session state.
 */
class AudioTrackPlayer private constructor() : IAudioPlayer {

    private var playCallback: AudioPlayCallback? = null
    /**
     * Holds frame-aligned chunks produced by playAudioData and consumed by the listener; it is
     * cleared on session start, stop and reset.
     */
    private val audioQueue = LinkedBlockingQueue<ByteArray>()

    /**
     * isPlayStarted means native playback is running and is cleared only by resetPlayerState;
     * isAcceptingData marks an open session; isDataComplete tells the listener to finish once the
     * queue runs dry.
     */
    @Volatile private var isPlayStarted = false
    @Volatile private var isAcceptingData = false
    @Volatile private var isDataComplete = false

    /**
     * Holds at most 3 trailing bytes that did not fill a 4-byte frame, and prepends them to the
     * next pushed array.
     */
    private val bufferCache = mutableListOf<Byte>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cursor into the chunk being copied, so one chunk can be spread over several engine pulls.
     */
    private var currentChunk: ByteArray? = null
    private var currentChunkOffset = 0

    @Volatile private var playerInitialized = false
    /**
     * Format of the last successful init, compared by initPlayer to decide between reuse and
     * reinitialisation.
     */
    private var initializedSampleRate = 0
    private var initializedChannel = 0
    private var initializedBitWidth = 0

    companion object {
        private const val TAG = "ai_stream_AudioTrackPlayer"

        @Volatile private var instance: AudioTrackPlayer? = null

        @JvmStatic
        fun getInstance(): AudioTrackPlayer {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock prevents two instances.
            return instance ?: synchronized(this) {
                instance ?: AudioTrackPlayer().also { instance = it }
            }
        }

        private fun resetAudioRoute() {
            val application = ThingBaseSdk.getApplication() ?: return
            val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    private val playerListener = object : ThingPlayerListener {

        // Fills the engine buffer from the queue and returns the byte count, which equals len
        // whenever len > 0 because gaps are zero-padded. Example: len 640 with one 400-byte chunk
        // queued copies 400 bytes, finds the queue empty, appends 240 zero bytes and returns 640.
        override fun onGetPlayerAudioData(playAudio: ByteBuffer?, len: Int): Int {
            if (playAudio == null || len <= 0) {
                return 0
            }
            playAudio.clear()
            var bytesCopied = 0

            // Keep filling the requested buffer length until either it is full
            // or the queue has been fully consumed.
            while (bytesCopied < len) {
                // Load the next chunk only when the current one is exhausted.
                if (currentChunk?.let { currentChunkOffset >= it.size } != false) {
                    // poll does not block; null means no audio is queued yet.
                    currentChunk = audioQueue.poll()
                    currentChunkOffset = 0

                    if (currentChunk == null) {
                        if (isDataComplete) {
                            // This can be posted on many pulls while the queue stays empty, but
                            // only the first one acts, because onPlayFinish checks and clears
                            // isAcceptingData.
                            mainHandler.post {
                                onPlayFinish()
                            }
                        }

                        val remaining = len - bytesCopied
                        if (remaining > 0) {
                            // Zeros keep the engine fed; after stopPlay the native playback keeps
                            // running and receives only silence until new data arrives.
                            val silence = ByteArray(remaining)
                            playAudio.put(silence)
                            bytesCopied += remaining
                        }
                        break
                    }
                }

                val chunk = currentChunk ?: continue
                val bytesAvailableInChunk = chunk.size - currentChunkOffset
                // Copies the smaller of the room left in the buffer and the bytes left in the
                // chunk, e.g. 240 free with 1000 remaining copies 240 and keeps the chunk for the
                // next pull.
                val bytesToCopy = minOf(len - bytesCopied, bytesAvailableInChunk)

                playAudio.put(chunk, currentChunkOffset, bytesToCopy)

                currentChunkOffset += bytesToCopy
                bytesCopied += bytesToCopy
            }
            // Sets limit to bytesCopied and position to 0, so the engine reads the filled bytes
            // from the start.
            playAudio.flip()
            return bytesCopied
        }
    }

    override fun initPlayer(sampleRate: Int, channel: Int, bitWidth: Int, recordParams: RecordParams?, initCallback: AudioDetectManager.InitEngineCallback) {
        L.d(TAG, "initPlayer called with SampleRate: $sampleRate, Channels: $channel, BitWidth: $bitWidth")

        // A format change forces a full release, which also ends any open session, before the
        // engine is set up again.
        if (playerInitialized && (sampleRate != initializedSampleRate || channel != initializedChannel || bitWidth != initializedBitWidth)) {
            L.i(TAG, "Audio params changed, need to reinitialize. Old: ($initializedSampleRate, $initializedChannel, $initializedBitWidth), New: ($sampleRate, $channel, $bitWidth)")
            releasePlayer() // Reset the player before applying the new audio format.
        }

        // Same format: the engine is reused and success is reported at once.
        if (playerInitialized) {
            L.i(TAG, "Player already initialized with same params.")
            initCallback.onInitSuccess()
            return
        }

        // The format is stored only on success, so a failed init leaves playerInitialized false;
        // bitWidth is not passed to the engine and is only recorded for the comparison above.
        AudioDetectManager.getInstance().initPlayer(channel, sampleRate, recordParams, object : AudioDetectManager.InitEngineCallback {
            override fun onInitSuccess() {
                playerInitialized = true
                initializedSampleRate = sampleRate
                initializedChannel = channel
                initializedBitWidth = bitWidth
                L.i(TAG, "Player engine initialized successfully.")
                initCallback.onInitSuccess()

            }

            override fun onInitFailed(error: String) {
                playerInitialized = false
                L.e(TAG, "Player engine initialization failed: $error")
                initCallback.onInitFailed(error)
            }
        })
    }

    override fun isPlayerInitialized(): Boolean = playerInitialized

    /**
     * Reports the session flag, not whether native playback is running; it turns false as soon as
     * a session finishes, even though the engine keeps pulling.
     */
    override fun isPlayStarted(): Boolean = isAcceptingData

    override fun startPlayer(): Int {
        synchronized(this) {
            if (!isPlayerInitialized()) {
                L.e(TAG, "startPlayer() failed: player is not initialized.")
                return 31020 // player not initialized
            }

            // Native playback is started once and then reused; later sessions only reset the
            // buffers below.
            if (!isPlayStarted) {
                L.i(TAG, "Native player is not running. Starting it now.")
                val playManager = getPlayManager()
                if (playManager == null) {
                    L.e(TAG, "startPlayer() failed: playManager is null.")
                    return 31020 // player not initialized
                }
                try {
                    playManager.startPlayback(playerListener)
                    isPlayStarted = true
                    L.i(TAG, "Native player started successfully.")
                } catch (e: Exception) {
                    L.e(TAG, "Error starting native player", e)
                    return 31019 // native player failed to start
                }
            } else {
                L.i(TAG, "Native player already running. Ready to accept new data.")
            }

            // Drops leftovers from the previous session; with currentChunk null, the listener
            // polls a fresh chunk and resets the offset to 0.
            audioQueue.clear()
            bufferCache.clear()
            currentChunk = null
            isDataComplete = false

            isAcceptingData = true
            onPlayStarted()
            return 0
        }
    }

    private fun onPlayStarted() {
        mainHandler.post {
            playCallback?.onPlayStart()
        }
    }

    override fun stopPlay(): Int {
        synchronized(this) {
            L.i(TAG, "stopPlay() called (Soft Stop). Clearing data queue and finishing the stream.")

            // Soft stop: buffered audio is discarded but the engine stays running, so a later
            // startPlayer opens a new session without restarting it.
            audioQueue.clear()
            bufferCache.clear()
            currentChunk = null

            onPlayFinish()
            return 0
        }
    }

    /**
     * Signals that no more audio data will be added for the current play session.
     * Playback will end automatically once the internal buffer is empty.
     */
    override fun signalDataComplete() {
        L.d(TAG, "signalDataComplete() called. No more data will be added. Will finish after queue is empty.")
        // Not synchronized: the volatile write is picked up by the listener on its next pull after
        // the queue empties.
        isDataComplete = true
    }

    @Synchronized
    override fun releasePlayer() {
        L.i(TAG, "releasePlayer() called (Hard Stop). Stopping native player and releasing all resources.")

        // stopPlayback is called only if startPlayback succeeded earlier.
        if (isPlayStarted) {
            getPlayManager()?.stopPlayback()
        }


        val detector = AudioDetectManager.getInstance()
        detector.destroyDetector()

        // Must run before resetPlayerState, because onPlayFinish acts only while isAcceptingData
        // is still true.
        onPlayFinish()
        resetPlayerState()

        playerInitialized = false
    }

    private fun resetPlayerState() {
        isPlayStarted = false
        isAcceptingData = false
        isDataComplete = false
        audioQueue.clear()
        bufferCache.clear()
        currentChunk = null

        currentChunkOffset = 0
        // Zeroing the format means the next initPlayer cannot match the old parameters.
        initializedSampleRate = 0
        initializedChannel = 0
        initializedBitWidth = 0
        L.d(TAG, "Player state has been reset.")
    }

    /**
     * Playback goes through the engine object currently held by AudioDetectManager; this returns
     * null when none exists.
     */
    private fun getPlayManager(): ThingVoiceDetectorInterface? {
        return AudioDetectManager.getInstance().currentVADManager
    }

    @Synchronized
    override fun playAudioData(data: ByteArray): Int {
        if (!playerInitialized) {
            L.e(TAG, "playAudioData() failed: player is not initialized.")
            return 31020 // player not initialized
        }
        // Outside a session the data is dropped, yet 0 is returned.
        if (!isAcceptingData) {
            L.w(TAG, "Player is not in an active stream session. Ignoring playAudioData call.")
            return 0
        }

        if (data.isEmpty()) {
            return 31021 // audio data could not be queued
        }
        try {
            var currentData = data
            // Cached tail bytes go in front of the new data so frames stay aligned across calls.
            if (bufferCache.isNotEmpty()) {
                val newDataWithCache = ByteArray(bufferCache.size + currentData.size)
                System.arraycopy(bufferCache.toByteArray(), 0, newDataWithCache, 0, bufferCache.size)
                System.arraycopy(currentData, 0, newDataWithCache, bufferCache.size, currentData.size)
                currentData = newDataWithCache
                bufferCache.clear()
            }

            // Only whole 4-byte frames are queued; leftover bytes wait for the next call.
            val remainder = currentData.size % 4
            // Example: 2 cached bytes plus 7 new bytes give 9; 8 are queued and 1 is cached for
            // the next call.
            val bytesToQueue = currentData.size - remainder
            if (bytesToQueue > 0) {
                val chunkToQueue = currentData.copyOfRange(0, bytesToQueue)
                audioQueue.offer(chunkToQueue)
            }

            if (remainder > 0) {
                for (i in (currentData.size - remainder) until currentData.size) {
                    bufferCache.add(currentData[i])
                }
            }
            return 0
        } catch (e: Exception) {
            L.e(TAG, "Error adding audio data to queue", e)
            return 31021 // audio data could not be queued
        }
    }

    /**
     * The callback is cleared when a session finishes, so it must be set again for each new
     * session.
     */
    override fun setPlayCallback(callback: AudioPlayCallback) {
        this.playCallback = callback
    }

    private fun onPlayError(errorCode: Int, errorMessage: String) {
        L.e(TAG, "onPlayError() - code: $errorCode, message: $errorMessage")
        mainHandler.post {
            playCallback?.onPlayError(errorCode, errorMessage)
            playCallback = null
        }
    }

    /**
     * Guarded by isAcceptingData, so repeated calls from the listener, stopPlay and releasePlayer
     * deliver the finish callback at most once per session.
     */
    private fun onPlayFinish() {
        if (isAcceptingData) {
            L.i(TAG, "onPlayFinish() called for the current stream.")
            isAcceptingData = false
            isDataComplete = false
            // The callback is captured and cleared right away, so a callback set for the next
            // session is not the one notified or cleared by this post.
            val callback = playCallback
            playCallback = null
            mainHandler.post {
                callback?.onPlayFinish()
            }
        }
    }
}
