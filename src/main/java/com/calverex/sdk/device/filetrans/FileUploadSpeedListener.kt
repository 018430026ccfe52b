/*
 * Receives BLE upload callbacks for one file and turns them into progress, success or failure
 * reports for the session listener. It shares the settled flag and the lastActiveAt timestamp with
 * watchFileUpload. Progress and speed events refresh the timestamp so the watchdog sees activity.
 * Whichever of onSuccess, onFail or the watchdog first flips settled from false to true handles
 * the outcome, and the others are ignored. A settle here also cancels the watchdog job. After a
 * success, the next file is handled after a delay through closeSessionAfterDelay.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.ble.api.DataCustomChannelSpeedListener
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * BLE 文件上传速度/结果监听：记录活动时间、派发进度与成功/失败，
 * 并在通道错误时中止剩余文件。
 */
internal class FileUploadSpeedListener(
    private val impl: FileTransferImpl,
    private val settled: AtomicBoolean,
    private val lastActiveAt: AtomicLong,
    private val watchdog: Job,
    private val session: FileTransferImpl.TransferSession,
    private val fileInfo: FileInfoModel,
    private val filePath: String,
    private val startTime: Long,
) : DataCustomChannelSpeedListener() {

    override fun onProgress(percent: Int) {
        // Refreshing the timestamp restarts the watchdog's inactivity window.
        lastActiveAt.set(System.currentTimeMillis())
        L.d(
            impl.logTag,
            "sendBLE: progress: $percent, speed:${session.getSpeed()}"
        )
        session.listener?.onFileTransfer(
            session.devId,
            FileStatusInfo().also {
                it.status = Status.Working
                it.fileId = fileInfo.fileId
                it.progress = percent
                it.fileSize = fileInfo.fileSize
                it.reqType = ReqType.PUT
                it.filePath = filePath
                it.fileType = fileInfo.fileType
                it.speed = session.getSpeed()
            }
        )
    }

    override fun onFail(code: Int, msg: String) {
        // Only the first settler goes on, so a failure after a success or a watchdog timeout is
        // dropped.
        if (!settled.compareAndSet(false, true)) {
            L.w(impl.logTag, "bleFileUpload fail ignored, already settled: ${fileInfo.fileId}")
            return
        }
        // Cancelling ends the watchdog's polling loop for this file.
        watchdog.cancel()
        L.d(impl.logTag, "bleFileUpload failed: $code, $msg")
        impl.handleFileTransferError(session, fileInfo, "bleFileUpload failed: $code, $msg")
        impl.reportBleTransferFailure(session, fileInfo, startTime, msg)
        // Only codes that isRetryableError accepts abort the session's remaining files here. Other
        // failures stop after the error and failure reports.
        if (impl.isRetryableError(code, session.devId)) {
            impl.abortRemainingBleFiles(
                session,
                "BLE channel error ($code: $msg), abort remaining files",
            )
        }
    }

    override fun onSpeed(speed: Int) {
        lastActiveAt.set(System.currentTimeMillis())
        L.d(impl.logTag, "sendBLE: speed: $speed")
        session.updateSpeed(speed)
    }

    override fun onDataFinish(data: MutableMap<String, Any>?) {
        L.d(impl.logTag, "sendBLE: onDataFinish")
    }

    override fun onSuccess(json: String) {
        if (!settled.compareAndSet(false, true)) {
            L.w(impl.logTag, "bleFileUpload success ignored, already settled: ${fileInfo.fileId}")
            return
        }
        watchdog.cancel()
        // A cancelled session still settles and stops the watchdog, but it reports nothing and
        // schedules no next file.
        if (session.isCancelled) {
            L.i(
                impl.logTag,
                "bleFileUpload success ignored, session cancelled: ${fileInfo.fileId}"
            )
            return
        }
        L.i(impl.logTag, "bleFileUpload success: ${fileInfo.fileId}")
        // Stats are sent only if the id was still pending, so a file is counted at most once. The
        // elapsed time is in seconds, so 2500 ms gives 2.5.
        if (impl.pendingFileIds.remove(fileInfo.fileId)) {
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            FileTransferStatHelper.reportSuccess(
                session.devId,
                impl.getDevice(session.devId)?.productId ?: "",
                fileInfo.fileId,
                0,
                fileInfo.fileSize.toLong(),
                elapsed,
            )
        }
        session.listener?.onFileTransfer(
            session.devId,
            FileStatusInfo().also {
                it.status = Status.Success
                it.fileId = fileInfo.fileId
                it.progress = 100
                it.fileSize = fileInfo.fileSize
                it.reqType = ReqType.PUT
                it.filePath = filePath
                it.fileType = fileInfo.fileType
            }
        )
        // The callback is not a coroutine, so the delayed next step runs on impl.scope.
        impl.scope.launch {
            closeSessionAfterDelay(impl, session)
        }
    }
}
