/*
 * Reports a failed start to the listener, saying another mode is running.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

internal fun notifyUdpModeBusy(listener: UdpModeListener) {
    listener.onStart(false, "other mode is running")
}
