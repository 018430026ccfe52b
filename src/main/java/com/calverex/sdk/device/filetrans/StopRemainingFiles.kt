/*
 * Reports each remaining file to the session listener as a failed PUT with zero progress, then
 * sends data to the device through publishTransparentData. A failed send passes the error to
 * completeCallback and returns early. A successful send registers resultCallback in
 * fileListCallbacks3 under cacheMutex. It then launches handleStopTimeout in scope and stores that
 * job in activeJobs under devId, so the callback is failed if it is still registered after
 * ackTimeoutMs.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status

import java.io.IOException

import kotlinx.coroutines.launch

internal suspend fun FileTransferImpl.stopRemainingFiles(
    remainingFiles: List<FileInfoModel>,
    devId: String,
    data: ByteArray,
    session: FileTransferImpl.TransferSession?,
    resultCallback: IThingResultCallback<List<FileResponse>>?,
) {
    // These reports go out before the send, so they happen whether or not the send succeeds; a
    // null session or listener skips them.
    remainingFiles.forEach { fileInfo ->
        session?.listener?.onFileTransfer(
            devId,
            FileStatusInfo().also {
                it.status = Status.Failure
                it.fileId = fileInfo.fileId
                it.fileSize = fileInfo.fileSize
                it.reqType = ReqType.PUT
                it.fileType = fileInfo.fileType
                it.progress = 0
            },
        )
    }
    val result = publishTransparentData(devId, data, ackTimeoutMs, false)
    result.exceptionOrNull()?.let { error ->
        L.e(logTag, "stopTransportFiles: BLE channel exception, error: ${error.message}")
        // The last argument is true only for an IOException whose message is exactly "BLE send
        // timeout".
        completeCallback(
            devId,
            "16012",
            "16006",
            cacheMutex,
            fileListCallbacks3,
            resultCallback,
            error is IOException && error.message == "BLE send timeout",
        )
    }
    if (result.isSuccess) {
        L.d(logTag, "stopTransportFiles: BLE channel, registerCallback.")
        // The callback is registered only after a successful send; the launched job fails it if no
        // reply arrives within ackTimeoutMs.
        resultCallback?.let { registerCallback(fileListCallbacks3, cacheMutex, devId, it) }
        activeJobs[devId] = scope.launch {
            handleStopTimeout(devId)
        }
    } else {
        L.i(logTag, "stopTransportFiles: BLE channel, cancelling remaining tasks.")
        return
    }
    L.i(logTag, "stopTransportFiles: BLE channel, cancelling remaining tasks.")
}
