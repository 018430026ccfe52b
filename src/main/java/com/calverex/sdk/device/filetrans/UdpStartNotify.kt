/*
 * Sends a Begin status that carries only the file id, the size and the GET request type, with no
 * progress or current size set.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status

/**
 * UDP 传输开始通知回调。
 */
internal class UdpStartNotify(
    private val listener: FileTransferListener?,
    private val devId: String,
    private val fileId: String,
    private val fileSize: Long
) {
    suspend fun execute() {
        if (listener != null) {
            val status = FileStatusInfo().apply {
                this.fileId = this@UdpStartNotify.fileId
                // Long.toInt keeps the low 32 bits, so the reported size matches fileSize only up
                // to Int.MAX_VALUE.
                this.fileSize = this@UdpStartNotify.fileSize.toInt()
                this.status = Status.Begin
                this.reqType = ReqType.GET
            }
            listener.onFileTransfer(devId, status)
        }
    }
}
