/*
 * Builds the final FileStatusInfo for one downloaded file and sends it to the listener. The
 * message argument is read as the saved file path on success and as the error text on failure.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status

/**
 * UDP 传输完成通知回调。
 */
internal class UdpCompletionNotify(
    private val listener: FileTransferListener?,
    private val devId: String,
    private val fileId: String,
    private val finalStatus: Status,
    private val totalSize: Long,
    private val success: Boolean,
    private val message: String?,
    private val fileTransfer: FileTransferImpl,
    private val errorCode: Int
) {
    suspend fun execute() {
        // With no listener, nothing is built and nothing is logged.
        if (listener != null) {
            val status = FileStatusInfo().apply {
                this.fileId = this@UdpCompletionNotify.fileId
                this.status = finalStatus
                this.fileSize = totalSize.toInt()
                this.reqType = ReqType.GET
                // Success forces a full transfer: progress 100 and currentSize equal to fileSize,
                // whatever was last reported.
                if (success) {
                    this.progress = 100
                    this.currentSize = totalSize.toInt()
                    this.filePath = message
                    L.i(
                        fileTransfer.logTag,
                        "File transfer succeeded for fileId $fileId: path=$message"
                    )
                } else {
                    L.e(
                        fileTransfer.logTag,
                        "File transfer failed for fileId $fileId: code=$errorCode, msg=$message"
                    )
                    // Error is filled only on failure, and progress, currentSize and filePath are
                    // not set on this path.
                    this.error = com.calverex.smart.sdk.device.filetrans.Error(errorCode, message)
                }
            }
            listener.onFileTransfer(devId, status)
        }
    }
}
