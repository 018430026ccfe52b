/*
 * Runs once a file finishes and decides whether the per-device queue keeps draining, using maps
 * held on the shared FileTransferImpl and keyed by device id.
 */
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
        // A null channel takes the UDP branch as well.
        if (channel != null && channel == 3) {
            // Removing the entry both reads and clears the cancel mark, so a mark stops at most
            // one step; a missing entry counts as not cancelled.
            val wasTransferring = fileTransfer.cancelledFiles.remove(devId) == true
            if (wasTransferring) {
                L.i(
                    fileTransfer.logTag,
                    "TCP transfer cancelled for $devId, skip next file"
                )
                fileTransfer.pendingDownloads[devId]?.clear()
                fileTransfer.tcpListeners[devId]?.onFinish(devId)
            } else {
                fileTransfer.processNextTcpFile(devId)
            }
        } else {
            // This is the same consume-on-read check as the TCP branch, but against the UDP flag
            // map.
            val wasActive = fileTransfer.activeFlags.remove(devId) == true
            if (wasActive) {
                L.i(
                    fileTransfer.logTag,
                    "UDP transfer cancelled for $devId, skip next file"
                )
                fileTransfer.fileQueues[devId]?.clear()
                fileTransfer.transferListeners[devId]?.onFinish(devId)
            } else {
                fileTransfer.processNextUdpFile(devId)
            }
        }
    }
}
