/*
 * Reports a successful start to the listener, with no message.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

internal fun notifyTcpModeStarted(listener: UdpModeListener) {
    listener.onStart(true, null)
}
