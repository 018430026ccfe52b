package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.ble.api.OnBleSendChannelListener

/** Sends a file command frame to a device over the BLE plugin (which prefixes it with 0x8003). */
class FileTransferChannel private constructor() {

    fun sendBytes(devId: String, data: ByteArray, listener: OnBleSendChannelListener) {
        val manager = FileTransfer.getBleManager()
        if (manager == null) {
            listener.onFailure(-1, "BLE plugin unavailable")
            return
        }
        manager.publishTransparentData(devId, data, false, listener)
    }

    companion object {
        val instance = FileTransferChannel()
    }
}
