package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkBinder

/** Logs how the transfer sockets are bound to the device's network. */
class NetworkBinderListener : ThingNetworkBinder.BindListener {
    override fun onBind(networkHandle: Long, socket: Int, success: Boolean) {
        L.i("FileTransferImpl", "bind socket $socket to network $networkHandle: $success")
    }
}
