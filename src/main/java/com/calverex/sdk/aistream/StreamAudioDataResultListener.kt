package com.calverex.sdk.aistream

import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L

/**
 * Listener for stream audio data result.
 * 
 * @param streamAudio Stream audio data.
 * @param thingAiStream Instance of ThingAiStream.
 * @param callback Callback for stream result.
 * @param stopHandler Handler for stopping audio data processing.
 * @param code Code of the audio data.
 */
internal class StreamAudioDataResultListener(
    private val streamAudio: StreamAudio,
    private val thingAiStream: ThingAiStream,
    private val callback: StreamResultCallback?,
    private val stopHandler: (String?, StreamResultCallback?) -> Unit,
    private val code: String?,
) : StreamResultCallback {
    /**
     * Handle success response from the stream audio data API.
     * 
     */
    override fun onSuccess() {
        L.v("ai_stream_ThingAiStreamManager", "onStreamAudioData send")
        // Only the frame with streamFlag 1 reports success, so the caller hears once per stream
        // rather than once per packet.
        if (streamAudio.streamFlag == 1) {
            // start return
            thingAiStream.mainHandler.post {
                callback?.onSuccess()
            }
        }
    }

    /**
     * Handle failure response from the stream audio data API.
     * 
     * @param errorCode Error code.
     * @param errorMessage Error message.
     */
    override fun onError(errorCode: Int, errorMessage: String) {
        L.e("ai_stream_ThingAiStreamManager", "Audio data send error: $errorMessage")
        // The error is posted to the main thread, but stopping runs right away on the calling
        // thread.
        thingAiStream.mainHandler.post {
            callback?.onError(errorCode, errorMessage)
        }
        // Stop is passed a null callback, so the caller gets only the onError above and no
        // separate stop result.
        stopHandler.invoke(code, null)
    }
}
