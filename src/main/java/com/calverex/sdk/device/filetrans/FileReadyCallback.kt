/*
 * Handles the reply to a file-ready request for one file in a transfer session. A single response
 * with code 0 moves the session on to FileTransferImpl.startFileUpload. Any other reply, or a
 * request error, goes to handleFileTransferError with the same session and file.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse

internal class FileReadyCallback(
    private val fileTransfer: FileTransferImpl,
    private val session: FileTransferImpl.TransferSession,
    private val fileInfo: FileInfoModel,
) : IThingResultCallback<List<FileResponse>> {

    override fun onSuccess(data: List<FileResponse>) {
        val resultFile = data.getOrNull(0)
        // Both conditions are needed: an empty list gives a null first entry and fails, and two
        // entries fail even if both have code 0.
        if ((data.size == 1) && (resultFile?.code == 0)) {
            L.i(fileTransfer.logTag, "file ready success, startFileUpload")
            fileTransfer.startFileUpload(session, fileInfo)
        } else {
            L.e(
                fileTransfer.logTag,
                "fileList size: ${data.size}, code for first: ${data.getOrNull(0)?.code}"
            )
            fileTransfer.handleFileTransferError(
                session,
                fileInfo,
                "[publishTransparentDataAsync] File ready failed: ${fileInfo.fileName}, code: ${resultFile?.code}"
            )
        }
    }

    override fun onError(errorCode: String, errorMessage: String) {
        fileTransfer.handleFileTransferError(
            session,
            fileInfo,
            "[publishTransparentDataAsync] File ready error: $errorCode, $errorMessage"
        )
    }
}
