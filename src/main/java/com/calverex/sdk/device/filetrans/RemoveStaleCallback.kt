package com.calverex.sdk.device.filetrans

/**
 * Drops any pending callback for the device under udpLock without invoking it.
 */
internal suspend fun FileTransferImpl.removeStaleCallback(devId: String) {
    removeCallbackLocked(listResponseCallbacks, udpLock, devId)
}
