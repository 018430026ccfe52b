/*
 * Reports a successful start to the listener, passing a null message.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

internal fun notifyUdpModeStarted(listener: UdpModeListener) {
    listener.onStart(true, null)
}
