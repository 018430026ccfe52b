package com.calverex.sdk.device.filetrans

/**
 * Drops any pending callback for the device under cacheMutex without invoking it.
 */
internal suspend fun FileTransferImpl.removeStaleCallback(devId: String) {
    removeCallback(fileListCallbacks3, cacheMutex, devId)
}
