/*
 * Waits impl.chunkSize milliseconds, then passes the session to processNextBleFile.
 */
package com.calverex.sdk.device.filetrans

import kotlinx.coroutines.delay

/**
 * 延迟 [FileTransferImpl.chunkSize] 毫秒后关闭会话。
 */
internal suspend fun closeSessionAfterDelay(impl: FileTransferImpl, session: FileTransferImpl.TransferSession) {
    delay(impl.chunkSize)
    impl.processNextBleFile(session)
}
