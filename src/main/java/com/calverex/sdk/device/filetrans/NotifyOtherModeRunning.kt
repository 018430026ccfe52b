/*
 * Tells the listener that starting failed because another upload mode is already running.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

/**
 * 其它上传通道已在运行时通知调用方启动失败。
 *
 * @param listener 本通道的 [UdpModeListener]
 */
internal suspend fun notifyOtherModeRunning(listener: UdpModeListener) {
    listener.onStart(false, "other mode is running")
}
