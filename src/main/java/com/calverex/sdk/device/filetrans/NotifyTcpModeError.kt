/*
 * Reports a failed start to the listener, with the client id in the message.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

internal fun notifyTcpModeError(listener: UdpModeListener, clientId: Long) {
    listener.onStart(false, "error: $clientId")
}
