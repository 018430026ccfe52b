package com.calverex.sdk.aistream.bean

/** How the microphone records (mono 16-bit PCM) and the player plays: the sample rate, 16000 Hz by default. */
class RecordParams private constructor(val sampleRate: Int) {

    class Builder {
        private var sampleRate = 16000

        fun sampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }

        fun build() = RecordParams(sampleRate)
    }
}
