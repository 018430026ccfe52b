package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

/**
 * TCP 建连失败通知。
 *
 * @param listener 本通道的 [UdpModeListener]
 * @param rc TCP 连接返回码
 */
internal suspend fun notifyTcpConnectFailed(listener: UdpModeListener, rc: Int) {
    // The return code goes into the message so failures can be told apart.
    listener.onStart(false, "tcp connect failed: $rc")
}
