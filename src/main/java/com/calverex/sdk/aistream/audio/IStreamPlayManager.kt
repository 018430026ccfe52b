package com.calverex.sdk.aistream.audio

import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.smart.android.aistream.data.StreamAudio

/**
 * Interface for managing audio playback in a stream.
 *
 * This class is responsible for playing audio data.
 * It supports both non-blocking (file/URL) and blocking (stream data push) playback methods.
 *
 * @see IAudioPlayer
 */
interface IStreamPlayManager {

    /**
     * Starts playing an audio stream from a file path or URL without blocking the current thread.
     * Playback progress and status will be communicated through the provided callback.
     *
     * @param audio    The `StreamAudio` object containing details of the audio resource.
     * @param callback The callback to be notified of playback events (e.g., start, finish, error).
     * @param recordParams Optional parameters passed on to the player engine.
     */
    fun startPlayAudio(audio: StreamAudio, callback: AudioPlayCallback, recordParams: RecordParams? = null)

    /**
     * Stops the current audio playback initiated by {@link #startPlayAudio(StreamAudio, AudioPlayCallback)}.
     * If playback is not active, this method has no effect.
     * @return Please see {ErrorConstants} for the different error results.
     */
    fun stopPlayAudio(): Int



    /**
     * Starts the audio player for a stream of data.
     * Use this method if you plan to push audio data manually via {@link #playAudioData(byte[])}.
     *
     * @param sampleRate The sample rate of the audio data (e.g., 8000Hz, 16000Hz).
     * @param channel    The number of audio channels.
     * @param bitWidth   The bit depth of the audio data.
     * @param callback   The callback to be notified of playback events for this session.
     */
    fun startPlayer(sampleRate: Int, channel: Int, bitWidth: Int, callback: AudioPlayCallback)

    /**
     * Signals that the audio stream has ended, allowing the player to finish playing any buffered data.
     */
    fun signalDataComplete()

    /**
     * Pushes an audio data chunk to the playback queue.
     * The player must be initialized first using {@link #startPlayer(int, int, int, AudioPlayCallback)}.
     *
     * @param data The byte array containing the audio data to be played.
     * @return Please see {ErrorConstants} for the different error results.
     */
    fun playAudioData(data: ByteArray): Int

    /**
     * Releases the resources used by the streaming audio player.
     */
    fun releaseAudioPlayer()

    /**
     * Destroys the entire StreamPlayManager instance, releasing all resources.
     */
    fun destroy()

    /**
     * Sets whether to automatically delete the downloaded audio file after playback completes.
     *
     * @param enable `true` to delete the file after playing; `false` to keep it.
     */
    fun autoDeleteFile(enable: Boolean)
}
