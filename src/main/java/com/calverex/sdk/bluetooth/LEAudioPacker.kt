package com.calverex.sdk.bluetooth

import com.calverex.smart.android.ble.api.audio.LEAudioResult
import java.nio.ByteBuffer

/** A recognition result for the device: sequence (2), status (1) and the text in UTF-8. */
object LEAudioPacker {
    fun pack(sequence: Int, result: LEAudioResult): ByteArray? {
        val text = result.text.toByteArray()
        return ByteBuffer.allocate(3 + text.size).putShort(sequence.toShort()).put(result.status.toByte()).put(text).array()
    }
}
