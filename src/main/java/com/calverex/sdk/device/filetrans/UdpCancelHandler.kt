package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.sdk.device.filetrans.FileTransferListener

/**
 * 单个文件传输结束后的处理。
 *
 * 若该设备的传输已被取消，则清空待传队列并通知监听器结束；否则继续处理下一个文件。
 * 通道为 3 时走 TCP，其余走 UDP。
 */
internal class UdpCancelHandler(
    private val channel: Int?,
    private val fileTransfer: FileTransferImpl,
    private val devId: String
) {
    suspend fun execute() {
        // Channel 3 uses the TCP maps; a null or any other channel takes the UDP branch.
        if (channel != null && channel == 3) {
            // remove() reads and clears the flag in one step, so a cancel is acted on once; a
            // missing entry counts as not cancelled.
            val wasTransferring = FileTransferImpl.getPendingFlags(fileTransfer).remove(devId) == true
            if (wasTransferring) {
                L.i(
                    FileTransferImpl.getLogTag(fileTransfer),
                    "TCP transfer cancelled for $devId, skip next file"
                )
                // Queued files for this device are dropped before the listener receives onFinish.
                FileTransferImpl.getQueuedFilesByDev(fileTransfer)[devId]?.clear()
                FileTransferImpl.getTcpListeners(fileTransfer)[devId]?.onFinish(devId)
            } else {
                FileTransferImpl.clearListeners(fileTransfer, devId)
            }
        } else {
            val wasActive = FileTransferImpl.getActiveFlags(fileTransfer).remove(devId) == true
            if (wasActive) {
                L.i(
                    FileTransferImpl.getLogTag(fileTransfer),
                    "UDP transfer cancelled for $devId, skip next file"
                )
                FileTransferImpl.getPendingQueues(fileTransfer)[devId]?.clear()
                FileTransferImpl.getListenersByDev(fileTransfer)[devId]?.onFinish(devId)
            } else {
                FileTransferImpl.cancelPending(fileTransfer, devId)
            }
        }
    }
}
