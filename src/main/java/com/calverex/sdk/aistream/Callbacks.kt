/*
 * Declares the callback types through which the AI stream client reports back. One listener
 * carries connection state, session state and every kind of received data and event. One-shot
 * success and error pairs cover connecting, creating a session, plain requests, stopping a
 * recording and starting an event. A separate callback reports recording loudness for each frame.
 * Each error pairs an integer code with a message.
 */
package com.calverex.sdk.aistream

import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamEvent
import com.calverex.smart.android.aistream.data.StreamFile
import com.calverex.smart.android.aistream.data.StreamImage
import com.calverex.smart.android.aistream.data.StreamText
import com.calverex.smart.android.aistream.data.StreamVideo

/** What the app hears from the stream, on the main thread. */
interface ThingAiStreamListener {
    fun onConnectStateChanged(connectionId: String, state: Int, errorCode: Int)
    fun onSessionStateChanged(sessionId: String, state: Int, code: Int)
    fun onVideoReceived(data: StreamVideo)
    fun onAudioReceived(data: StreamAudio)
    fun onImageReceived(data: StreamImage)
    fun onFileReceived(data: StreamFile)
    fun onTextReceived(data: StreamText)
    fun onEventReceived(event: StreamEvent)
}

interface ConnectCallback {
    fun onSuccess(connectionId: String)
    fun onError(errorCode: Int, errorMessage: String)
}

interface SessionCallback {
    /**
     * The two maps are keyed by String with Int values.
     */
    fun onSuccess(sessionId: String, sendDataIds: Map<String, Int>, recvDataIds: Map<String, Int>)
    fun onError(errorCode: Int, errorMessage: String?)
}

interface StreamResultCallback {
    fun onSuccess()
    fun onError(errorCode: Int, errorMessage: String)
}

interface StopRecordCallback {
    /**
     * filePath is nullable, so a success can carry no file.
     */
    fun onSuccess(filePath: String?, codec: Int, sampleRate: Int, bitDepth: Int, channels: Int)
    fun onError(errorCode: Int, errorMessage: String)
}

interface EventStartCallback {
    fun onSuccess(eventId: String)
    fun onError(errorCode: Int, errorMessage: String)
}

/** The loudness of the recording, in [parts] levels of 0..1 per voice packet. */
interface AudioAmplitudesCallback {
    /**
     * AudioDetectManager calls this for each frame it reads while registered, with one value per
     * part. Each value is the peak absolute sample of that slice divided by 32768. For example, 4
     * parts over a 320-sample frame cover samples 0–79, 80–159, 160–239 and 240–319.
     */
    fun onAmplitudes(amplitudes: FloatArray)
}
