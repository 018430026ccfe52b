/*
 * A closed set of audio events, each with a version number and one payload: start, data, provide
 * or transparent-response arguments, an integer status, or a dialog id string. A `when` over
 * AudioEvent can cover every subclass without an else branch.
 */
package com.calverex.sdk.ble.core.spp

import com.calverex.sdk.ble.core.packet.bean.AudioTransparentResp
import com.calverex.smart.android.ble.api.audio.ThingLEAudioDataArgs
import com.calverex.smart.android.ble.api.audio.ThingLEAudioProvideArgs
import com.calverex.smart.android.ble.api.audio.ThingLEAudioStartArgs

/**
 * Audio event types
 */
sealed class AudioEvent(val version: Int) {
    class StartEvent(version: Int, val args: ThingLEAudioStartArgs) : AudioEvent(version)
    class DataEvent(version: Int, val dataArgs: ThingLEAudioDataArgs) : AudioEvent(version)
    class StatusEvent(version: Int, val status: Int) : AudioEvent(version)
    class ProvideEvent(version: Int, val args: ThingLEAudioProvideArgs) : AudioEvent(version)
    /**
     * DialogEvent and DialogIdEvent carry the same single String field, so receivers can tell them
     * apart only by subclass.
     */
    class DialogEvent(version: Int, val dialogId: String) : AudioEvent(version)
    class DialogIdEvent(version: Int, val dialogId: String) : AudioEvent(version)
    class TransparentRespEvent(version: Int, val resp: AudioTransparentResp) : AudioEvent(version)
}
