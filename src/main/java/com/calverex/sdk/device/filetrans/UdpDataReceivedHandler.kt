/*
 * Parses one received UDP payload against whatever device id and UDP session id FileTransferImpl
 * holds at the moment execute runs.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L

/**
 * 将 UDP 接收到的数据交给 [FileTransferImpl.handleReceive] 解析。
 */
internal class UdpDataReceivedHandler(
    private val fileTransfer: FileTransferImpl,
    private val data: ByteArray
) {
    suspend fun execute() {
        try {
            val currentDevId = fileTransfer.devId
            val sessionId = fileTransfer.udpSessionId.toString()
            fileTransfer.handleReceive(data, currentDevId, sessionId)
        } catch (e: Exception) {
            L.e(fileTransfer.logTag, "onDataReceived: parseResponseData error: ${e.message} ")
        }
    }
}
