package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

/**
 * 获取 TCP socket 失败通知。
 *
 * @param listener 本通道的 [UdpModeListener]
 */
internal suspend fun notifyGetTcpSockFailed(listener: UdpModeListener) {
    // Fails the start with a fixed message and opens no connection.
    listener.onStart(false, "getTcpSock failed")
}
