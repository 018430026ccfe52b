package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L

import kotlinx.coroutines.delay

// Fails the pending stop callback if the device does not confirm in time.
internal suspend fun FileTransferImpl.handleStopTimeout(devId: String) {
    delay(ackTimeoutMs)
    // Removal happens under cacheMutex; a null result means the callback was already taken, so no
    // error is raised.
    val callback = removeCallback(fileListCallbacks3, cacheMutex, devId)
    if (callback != null) {
        L.w(logTag, "Timeout waiting for stopTransportFiles response from device $devId")
        callback.onError("16006", "Timeout: Did not receive stop confirmation")
    }
}
