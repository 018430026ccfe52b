package com.calverex.sdk.aistream.audio

import com.calverex.sdk.aistream.bean.RecordParams

/**
 * An audio player interface designed for scenarios where data is pushed continuously,
 * such as live audio streams or large file playback.
 *
 * For playback of a whole audio resource, please use
 * {@link IStreamPlayManager#startPlayAudio(StreamAudio, AudioPlayCallback)}.
 *
 * @see IStreamPlayManager
 */
interface IAudioPlayer {

    /**
     * Initializes the audio player.
     *
     * @param sampleRate The sample rate of the audio data (e.g., 8000Hz, 16000Hz).
     * @param channel    The number of audio channels (1 for mono, 2 for stereo).
     * @param bitWidth   The bit depth of the audio data (e.g., 8, 16).
     * @param recordParams Optional parameters passed on to the player engine.
     * @param initCallback Callback to receive the result of the initialization.
     */
    fun initPlayer(
        sampleRate: Int,
        channel: Int,
        bitWidth: Int,
        recordParams: RecordParams?,
        initCallback: AudioDetectManager.InitEngineCallback
    )

    /**
     * Checks if the audio player has been initialized.
     * @return true if initialized, false otherwise.
     */
    fun isPlayerInitialized(): Boolean

    /**
     * Checks if the audio playback has started.
     * After calling {@link #stopPlay()}, this should be checked again to ensure
     * the player has fully stopped before proceeding.
     *
     * @return true if playback is active, false otherwise.
     */
    fun isPlayStarted(): Boolean

    /**
     * Starts the playback service. It must be called before any audio data can be pushed.
     * The player must already be initialized; this prepares it to receive audio data.
     *
     * @return Please see {ErrorConstants} for the different error results.
     */
    fun startPlayer(): Int

    /**
     * Stops the current play session.
     *
     * This performs a "soft stop":
     *   - The existing playback queue is cleared, so any buffered but unplayed data
     *     will be discarded.
     *   - The `onPlayFinish` callback will be triggered (if set).
     *   - The player remains initialized and ready to accept new data via
     *     {@link #startPlayer()} and {@link #playAudioData(byte[])}.
     *
     * This method should be called when you want to cancel or end the current audio stream.
     * To complete the playback of all buffered data naturally, call {@link #signalDataComplete()} instead.
     *
     * @return Please see {ErrorConstants} for the different error results.
     * @see #signalDataComplete()
     */
    fun stopPlay(): Int

    /**
     * Signals that no more audio data will be added to the playback queue.
     * The player will automatically finish the playback session after all
     * previously queued data has been played.
     *
     * This is the recommended way to end a stream when the data source is confirmed to be
     * fully transferred, as it allows the player to complete the buffered audio gracefully.
     *
     * @see #stopPlay() immediately stops playback and clears the queue, while `signalDataComplete` lets the queue empty first.
     */
    fun signalDataComplete()

    /**
     * Releases all resources used by the player.
     * After calling this method, the player must be re-initialized before it can be used again.
     */
    fun releasePlayer()

    /**
     * Pushes an audio data chunk to the internal playback queue.
     *
     * @param data The byte array containing the audio data.
     * @return Please see {ErrorConstants} for the different error results.
     */
    fun playAudioData(data: ByteArray): Int

    /**
     * Sets a callback to listen for events during the playback session,
     * such as play completion or errors.
     * Any previously set callback is replaced; the callback is cleared once the session finishes or fails.
     *
     * @param callback The callback instance to receive playback status updates.
     */
    fun setPlayCallback(callback: AudioPlayCallback)
}
