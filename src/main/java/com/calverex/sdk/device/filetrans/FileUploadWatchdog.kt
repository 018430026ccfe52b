/*
 * Polls every impl.retryDelayMs for a stalled BLE upload of one file, reading the lastActiveAt
 * timestamp that FileUploadSpeedListener refreshes. If there has been no activity for
 * impl.connectTimeoutMs and the file is not yet settled, it claims the settled flag. It then stops
 * the upload, reports the failure and aborts the session's remaining files. The loop ends as soon
 * as anything settles the file.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 单个文件启动后的 BLE 进度超时 watchdog：超过 [FileTransferImpl.connectTimeoutMs] 无活动未结算时，
 * 标记失败、清模式并 resume；lastActiveAt 的更新由 [FileUploadSpeedListener] 的回调完成，不在此循环。
 */
internal suspend fun watchFileUpload(
    impl: FileTransferImpl,
    settled: AtomicBoolean,
    lastActiveAt: AtomicLong,
    session: FileTransferImpl.TransferSession,
    fileInfo: FileInfoModel,
    startTime: Long
) {
    if (settled.get()) {
        return
    }
    delay(impl.retryDelayMs)
    while (true) {
        // With connectTimeoutMs at 10000, a last event at t=0 trips this check on the first poll
        // at or after t=10000.
        if (System.currentTimeMillis() - lastActiveAt.get() >= impl.connectTimeoutMs) {
            if (settled.compareAndSet(false, true)) {
                // Settled is already claimed at this point, so a cancelled session ends without
                // the listener reporting anything either.
                if (session.isCancelled) {
                    return
                }
                val errorMessage =
                    "bleFileUpload no progress in ${impl.connectTimeoutMs}ms"
                L.e(
                    impl.logTag,
                    "[startFileUpload] $errorMessage, fileId=${fileInfo.fileId}"
                )
                impl.stopBleFileUpload(session.devId)
                impl.reportBleTransferFailure(session, fileInfo, startTime, errorMessage)
                impl.handleFileTransferError(
                    session,
                    fileInfo,
                    errorMessage,
                    impl.chunkSize2
                )
                impl.abortRemainingBleFiles(
                    session,
                    errorMessage,
                    errorCode = impl.chunkSize2,
                )
            }
            return
        }
        if (settled.get()) {
            return
        }
        delay(impl.retryDelayMs)
    }
}
