package com.calverex.sdk.aistream

import com.calverex.sdk.aistream.audio.AudioDetectManager.AudioDetectionListener
import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.sdk.aistream.helper.WavFileUtils
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.sdk.ThingBaseSdk
import java.io.IOException

/**
 * Listener for audio recording detection.
 * 
 * @param saveAudio Whether to save audio file.
 * @param thingAiStream Instance of ThingAiStream.
 * @param recordParams Parameters for recording.
 * @param sessionId Session ID.
 * @param stopHandler Handler for stopping audio data processing.
 * @param code Code of the audio data.
 * @param callback Callback for stream result.
 */
internal class AudioRecordingDetectionListener(
    private val saveAudio: Boolean,
    private val thingAiStream: ThingAiStream,
    private val sessionId: String,
    private val recordParams: RecordParams,
    private val stopHandler: (String?, StreamResultCallback?) -> Unit,
    private val code: String?,
    private val callback: StreamResultCallback?,
): AudioDetectionListener {
    /**
     * Called when voice detection starts.
     */
    override fun onVoiceDetected() {
        L.i("ai_stream_ThingAiStreamManager", "onVoiceDetected")
        // A new writer is made on every voice detection and replaces any earlier one held by
        // thingAiStream.
        if (saveAudio) {
            try {
                val wavFileUtils = WavFileUtils()
                // Use current time as timestamp for filename
                val fileName = "${sessionId}_${System.currentTimeMillis()}.wav"

                // The header is mono, 16-bit PCM at the recording sample rate. Data written later
                // must match this layout.
                wavFileUtils.createWavFile(
                    ThingBaseSdk.getApplication(),
                    fileName,
                    recordParams.sampleRate,
                    1, // Mono channel
                    16.toShort() // Use 16-bit PCM
                )
                // The writer is stored only after the file is created, so a failed create leaves
                // it null and writes are skipped.
                thingAiStream.wavFileUtils = wavFileUtils
            } catch (e: IOException) {
                L.e("ai_stream_ThingAiStreamManager", "Failed to create WAV file: $e")
                thingAiStream.wavFileUtils = null
            }
        }
    }

    /**
     * Called when voice detection fails.
     * 
     * @param code Error code.
     * @param msg Error message.
     */
    override fun onVoiceDetectError(
        code: Int,
        msg: String?
    ) {
        thingAiStream.mainHandler.post {
            L.i("ai_stream_ThingAiStreamManager", "onVoiceDetectError ${code} ${msg}")
            callback?.onError(code, "Voice detection error: $msg")
        }
        // this.code is the constructor's stop code, not the detection error code parameter that
        // shadows it.
        stopHandler.invoke(this.code, null)
    }

    /**
     * Called when voice data is received.
     * 
     * @param voice Voice data.
     * @param voiceLength Length of voice data.
     * @param pcmType PCM type.
     */
    override fun onVoiceData(
        voice: ByteArray?,
        voiceLength: Int,
        pcmType: Int
    ) {
        // Data is dropped while not recording, even when it is non-empty.
        if(voice != null && voiceLength > 0 && thingAiStream.isRecording) {
            L.v("ai_stream_ThingAiStreamManager", "onVoiceData received length: $voiceLength from original sampleRate: ${recordParams.sampleRate}")
            // Store original sample rate for processing when stopping
            thingAiStream.originalSampleRate = recordParams.sampleRate
            
            // Save audio data to WAV file
            thingAiStream.wavFileUtils?.writeAudioData(voice, voiceLength)
        }else{
            L.d("ai_stream_ThingAiStreamManager", "onVoiceData received null or empty voice data")
        }
    }

    /**
     * Called when stream audio data is received.
     * 
     * @param streamAudio Stream audio data.
     */
    override fun onStreamAudioData(streamAudio: StreamAudio) {
        // For start frame (first frame after start), set streamFlag to START (1)
        if (thingAiStream.isFirstAudioPacket) {
            // The first packet after start is forced to flag 1 so that its listener reports
            // success. Clearing the flag leaves later packets with their own flag.
            streamAudio.streamFlag = 1
            thingAiStream.isFirstAudioPacket = false
        }
        // Each packet gets its own listener, carrying that packet's flag.
        thingAiStream.sendAudioData(sessionId, streamAudio, StreamAudioDataResultListener(streamAudio, thingAiStream, callback, stopHandler, code))
    }

    /**
     * Called when voice detection ends.
     */
    override fun onVoiceEnd() {
        L.i("ai_stream_ThingAiStreamManager", "onVoiceEnd")
    }
}
