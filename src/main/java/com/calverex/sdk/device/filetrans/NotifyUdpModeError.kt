/*
 * Reports a failed start to the listener, with a message carrying clientId.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.sdk.device.filetrans.UdpModeListener

internal fun notifyUdpModeError(listener: UdpModeListener, clientId: Long) {
    listener.onStart(false, "error: $clientId")
}
