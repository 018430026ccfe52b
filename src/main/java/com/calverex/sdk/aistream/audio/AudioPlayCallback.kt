package com.calverex.sdk.aistream.audio

/** Playback of one audio: started, finished, or failed. */
interface AudioPlayCallback {
    fun onPlayStart()
    fun onPlayFinish()
    fun onPlayError(errorCode: Int, errorMessage: String)
}
