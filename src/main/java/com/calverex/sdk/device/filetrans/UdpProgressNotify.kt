/*
 * Turns one progress sample into a Working status for the listener, deriving the byte count from a
 * fraction and scaling the speed.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status

/**
 * UDP 传输进度通知回调。
 */
internal class UdpProgressNotify(
    private val listener: FileTransferListener?,
    private val devId: String,
    private val fileId: String,
    private val progressInt: Int,
    private val totalSize: Long,
    private val progress: Float,
    private val speedInt: Int
) {
    suspend fun execute() {
        if (listener != null) {
            val status = FileStatusInfo().apply {
                this.fileId = this@UdpProgressNotify.fileId
                this.status = Status.Working
                this.progress = progressInt
                this.fileSize = totalSize.toInt()
                // The Long times Float product is a Float, truncated toward zero: totalSize 2000
                // with progress 0.25 gives currentSize 500.
                this.currentSize = (totalSize * this@UdpProgressNotify.progress).toLong().toInt()
                // Speed is scaled by 1024, so speedInt 3 is reported as 3072.
                this.speed = speedInt * 1024
                this.reqType = ReqType.GET
            }
            listener.onFileTransfer(devId, status)
        }
    }
}
