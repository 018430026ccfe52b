package com.calverex.sdk.bluetooth

import com.calverex.sdk.ble.core.protocol.entity.BleDps
import com.calverex.sdk.ble.core.spp.AudioEvent

/** The outcome of opening a Bluetooth classic link. */
interface Listener {
    fun onSuccess()

    fun onFailure(msg: String?)
}

/** What arrives on an open link: its bytes, and its end. */
interface NotifyListener {
    fun onNotify(data: ByteArray)

    fun onDisconnect()
}

/** The outcome of writing one request to the link. */
interface SendCallback {
    fun onSuccess()

    fun onError(msg: String?)
}

/** The outcome of connecting and authenticating an SPP audio channel. */
interface ConnectCallback {
    fun onSuccess()

    fun onError(msg: String)
}

/** An SPP audio channel's state and what the device sends on it. */
interface AudioListener {
    fun onConnecting()

    fun onConnectDone()

    fun onDisconnected(reason: String)

    fun onEvent(event: AudioEvent)

    fun onDps(dps: BleDps)
}

/** The device's local key (16 bytes), which the SDK's caller has from the cloud. */
fun interface KeyProvider {
    fun localKey(): ByteArray
}
