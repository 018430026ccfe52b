package com.calverex.sdk.bluetooth

import java.nio.ByteBuffer

/**
 * One speech dialog's state on the app's side: the dialog the device started, the protocol version,
 * the largest packet and the sequence of the controls sent. A control is command (1), ack flag (1)
 * and its content.
 */
class AudioProcessManager {
    private var dialogId = -1
    private var version = 0
    private var maxSize = 0
    private var sequence = -1

    fun reset() {
        dialogId = -1
        version = 0
        maxSize = 0
        sequence = -1
    }

    fun setDialogId(dialogId: Int) {
        this.dialogId = dialogId
    }

    fun setVersion(version: Int) {
        this.version = version
    }

    fun setMaxSize(maxSize: Int) {
        this.maxSize = maxSize
    }

    fun dialogId(): Int = dialogId

    /** The sequence of the last control sent; -1 before the first. */
    fun sequence(): Int = sequence

    fun buildControl(ack: Boolean, cmd: Int, content: ByteArray): ByteArray {
        sequence++
        return byteArrayOf(cmd.toByte(), if (ack) 1 else 0) + content
    }

    /** The answer to the device's start: its dialog and the status. */
    fun startSpeech(status: Int): ByteArray =
        buildControl(true, 1, ByteBuffer.allocate(5).putInt(dialogId).put(status.toByte()).array())

    fun stopSpeech(stopCode: Int): ByteArray =
        buildControl(false, 4, ByteBuffer.allocate(5).putInt(dialogId).put(stopCode.toByte()).array())

    override fun toString() = "AudioProcessManager(dialogId=$dialogId, version=$version, maxSize=$maxSize, sequence=$sequence)"
}
