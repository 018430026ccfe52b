/*
 * Waits timeoutMs and, if devId's callback is still in callbackMap, removes it under the mutex and
 * reports errorCode to it on the main thread.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.sdk.device.BleErrorMessages
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 在 [timeoutMs] 毫秒后，若回调仍在 map 中，
 * 则在锁内取出并在主线程通知调用方超时。
 *
 * @param from 日志前缀
 */
internal suspend fun <T> CoroutineScope.ackTimeoutGuard(
    timeoutMs: Long,
    impl: FileTransferImpl,
    callbackMap: MutableMap<String, IThingResultCallback<T>>,
    mutex: Mutex,
    devId: String,
    from: String,
    errorCode: String
) {
    delay(timeoutMs)
    // A null result means the callback is no longer in the map for devId, so no timeout is
    // reported.
    val callbackObj = impl.removeCallback(callbackMap, mutex, devId)
    if (callbackObj != null) {
        L.w(impl.logTag, "$from ack timeout for $devId after ${timeoutMs}ms")
        // The error is delivered on the main dispatcher, in a child coroutine of this scope.
        launch(Dispatchers.Main) {
            ackTimeoutCallback(callbackObj, errorCode)
        }
    }
}

/** Tells the waiting caller that the device never answered. */
private fun ackTimeoutCallback(callback: IThingResultCallback<*>, errorCode: String) {
    // The error text is looked up from errorCode through BleErrorMessages.
    callback.onError(errorCode, BleErrorMessages().getErrorMessage(errorCode))
}
