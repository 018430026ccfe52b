package com.calverex.sdk.bluetooth

import com.calverex.sdk.ble.core.packet.bean.Ret

/** Decodes one frame's payload into a packet, or null when it holds none. */
fun interface PackReceiver {
    fun decode(payload: ByteArray): Ret?
}
