package com.calverex.sdk.device.filetrans

import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.device.BleErrorMessages
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.Error
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles file commands and transfers per device. The maps below are keyed by device ID, except
 * the per-file maps, which are keyed by file ID.
 */
class FileTransferImpl(
    private val ackTimeoutMs: Long,
) {

    private val fileDeviceIds = ConcurrentHashMap<String, String>()

    private val fileProgressMap = ConcurrentHashMap<String, Int>()

    private var transferMode: ActiveTransferMode = ActiveTransferMode.NONE

    /**
     * Starts the next queued TCP download for devId, one file per call, taking files in queue
     * order.
     */
    private fun processNextTcpFile(devId: String) {
        // Cancellation is checked before the queue, so a cancelled device drops its remaining
        // files and still gets onFinish.
        if (cancelledFiles[devId] == true) {
            L.i(logTag, "TCP transfer cancelled for $devId, skip next file in processNextTcpFile")
            pendingDownloads[devId]?.clear()
            tcpListeners[devId]?.onFinish(devId)
            return
        }
        val queue = pendingDownloads[devId]
        // A missing or empty queue both count as done, and the listener is told the device
        // finished.
        if (queue.isNullOrEmpty()) {
            L.i(logTag, "TCP transfer queue for device $devId is empty. Finishing.")
            tcpListeners[devId]?.onFinish(devId)

            return
        }

        val handle = tcpClientHandles[devId]
        // Without a client handle, each queued file is reported to the listener as a GET failure
        // with code -1. The queue is then dropped, and onFinish is not called on this path.
        if (handle == null) {
            L.e(logTag, "Cannot process next TCP file, client for $devId is not available.")
            // Report every queued file as failed
            val listener = tcpListeners[devId]
            queue.forEach { task ->
                listener?.onFileTransfer(
                    devId,
                    FileStatusInfo().apply {
                        status = Status.Failure
                        fileId = task.fileId
                        reqType = ReqType.GET
                        error = Error(-1, "TCP client not available.")
                    },
                )
            }
            pendingDownloads.remove(devId)
            return
        }

        // The task is removed from the queue before the download starts, so a later call moves on
        // to the following file.
        val nextTask = queue.removeFirst()
        L.i(logTag, "processNextTcpFile next TCP file for device $devId: ${nextTask.fileId}")

        // Update state for the next file
        fileDeviceIds[nextTask.fileId] = devId
        fileProgressMap[nextTask.fileId] = 3

        // A device with no retry count yet downloads with mode 0.
        val mode = retryCountByDev[devId] ?: 0
        L.d(logTag, "Starting TCP download for file ${nextTask.fileId} with mode $mode")

        ThingNetworkApi.tcpDownloadFileWithMode(
            handle,
            nextTask.fileType,
            nextTask.fileId.toByteArray(StandardCharsets.UTF_8),
            mode,
        )
    }
    private val logTag = "FileTransferImpl"

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others in this
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val retryCounts = ConcurrentHashMap<String, Int>()

    private val udpClientIds = ConcurrentHashMap<String, Long>()

    private val transferListeners = ConcurrentHashMap<String, FileTransferListener>()

    private val fileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    private val tcpClientHandles = ConcurrentHashMap<String, Long>()

    private val tcpListeners = ConcurrentHashMap<String, FileTransferListener>()

    private val pendingDownloads = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    // Per-device TCP retry count, passed as the download mode
    private val retryCountByDev = ConcurrentHashMap<String, Int>()

    // Devices whose TCP transfer was cancelled
    private val cancelledFiles = ConcurrentHashMap<String, Boolean>()

    private val capabilityCallbacks: MutableMap<String, IThingResultCallback<DeviceCapabilities>> = ConcurrentHashMap()

    private val fileListCallbacks3: MutableMap<String, IThingResultCallback<List<FileResponse>>> = ConcurrentHashMap()

    private val cacheMutex = Mutex()

    private val activeJobs = mutableMapOf<String, Job>()

    private enum class ActiveTransferMode {
        NONE,
        AP,
        UDP,
        TCP
    }

    /**
     * Used only to label log lines. Codes 0x16 to 0x19 have names here, but handleReceive treats
     * them as unknown.
     */
    private fun describeCommand(cmd: Int): String {
        return when (cmd) {
            0x10 -> "query device capability"
            0x11 -> "toggle AP/LAN"
            0x12 -> "prepare upload"
            0x13 -> "prepare download"
            0x14 -> "delete file"
            0x15 -> "stop transfer"
            0x16 -> "file summary"
            0x17 -> "file block"
            0x18 -> "multi-block"
            0x19 -> "stream start"
            0x02 -> "query file list"
            else -> "unknown"
        }
    }

    /**
     * Both NONE and AP report as "ap".
     */
    private fun getTransferModeName(): String = when (transferMode) {
        ActiveTransferMode.UDP -> "udp"
        ActiveTransferMode.TCP -> "tcp"
        else -> "ap"
    }

    private suspend fun handleReceive(data: ByteArray, deviceId: String, channel: String) {
        val receiveDataObject = BleTransferSession.PacketParser.parse(data)
        // Masking with 0xFF logs the command as an unsigned byte, so a byte value of -1 logs as
        // FF.
        val cmdValue = receiveDataObject.cmd().toInt() and 0xFF
        L.i(logTag, "receive[$channel]: cmd=0x${"%02X".format(cmdValue)}, [${describeCommand(cmdValue)}]")
        // Every recognised response stops the device's ack timeout before it is handled, so that
        // timeout cannot also report an error.
        when (receiveDataObject.cmd().toInt()) {
            0x10 -> {
                cancelAckTimeout(deviceId)
                handleDeviceCapabilityResponse(deviceId, receiveDataObject.payload())
            }
            0x11 -> {
                cancelAckTimeout(deviceId)
                handleWifiConfigResponse(deviceId, receiveDataObject.payload())
            }
            0x12, 0x13 -> {
                cancelAckTimeout(deviceId)
                handleTransferReadyResponse(deviceId, receiveDataObject.payload())
            }
            0x14 -> {
                cancelAckTimeout(deviceId)
                handleDeleteFileResponse(deviceId, receiveDataObject.payload())
            }
            0x15 -> {
                cancelAckTimeout(deviceId)
                handleCancelTransferResponse(deviceId, receiveDataObject.payload())
            }
            0x02 -> {
                cancelAckTimeout(deviceId)
                handleFileListResponse(deviceId, receiveDataObject.payload())
            }
            else -> {
                L.w(logTag, "error cmd: ${receiveDataObject.cmd()}")
            }
        }
    }

    /**
     * Does nothing but log when no job is stored for deviceId.
     */
    fun cancelAckTimeout(deviceId: String) {
        activeJobs[deviceId]?.cancel()
        activeJobs.remove(deviceId)
        L.i(logTag, "Cancelled timeout job for device $deviceId")
    }

    private suspend fun <K, V> registerCallback(
        map: MutableMap<K, V>,
        mutex: Mutex,
        key: K,
        callback: V,
    ) {
        // A second registration for the same key replaces the earlier callback.
        mutex.withLock {
            map[key] = callback
            L.d(logTag, "Registered callback for key $key")
        }
    }

    private suspend fun <K, V : Any> removeCallback(
        map: MutableMap<K, V>,
        mutex: Mutex,
        key: K,
    ): V? {
        return mutex.withLock {
            map.remove(key)
        }
    }

    /**
     * Wrap the logic for handling any BLE error and send the standard error callback.
     * @param deviceId         The ID of the device.
     * @param errorCode        The specific error code resulting from the failure.
     * @param errorType        The error code reported instead of errorCode when isTimeout is set.
     * @param callbackMapMutex The mutex guarding the callback map.
     * @param callbackMap      The map containing the callback to be notified.
     * @param resultCallback   The callback instance to notify.
     */
    private fun <T> handleBleError(
        deviceId: String,
        errorCode: String,
        errorType: String,
        callbackMapMutex: Mutex,
        callbackMap: MutableMap<String, IThingResultCallback<T>>,
        resultCallback: IThingResultCallback<T>,
        isTimeout: Boolean = false,
    ) {
        // The callback is removed under the mutex before onError runs, so a later lookup by
        // deviceId finds no callback. onError is always delivered on the main dispatcher.
        scope.launch(Dispatchers.Main) {
            removeCallback(callbackMap, callbackMapMutex, deviceId)
            var errorCode = errorCode
            // A timeout reports errorType instead. For example, with errorCode "1" and errorType
            // "2", a timeout reports "2".
            if (isTimeout) {
                errorCode = errorType
            }
            L.e(logTag, "Handling BLE error for device $deviceId: errorCode=$errorCode, errorMessage=${BleErrorMessages().getErrorMessage(errorCode)}")
            resultCallback.onError(errorCode, BleErrorMessages().getErrorMessage(errorCode))
        }
    }

    private fun <T> startAckTimeoutGuard(
        devId: String,
        timeoutMs: Long,
        callbackMap: MutableMap<String, IThingResultCallback<T>>,
        mutex: Mutex,
        errorCode: String,
        logTag: String
    ) {
        // The job is stored under devId so that cancelAckTimeout can stop it when the device
        // answers.
        activeJobs[devId] = scope.launch {
            ackTimeoutGuard(
                timeoutMs = timeoutMs,
                impl = this@FileTransferImpl,
                callbackMap = callbackMap,
                mutex = mutex,
                devId = devId,
                logTag = logTag,
                errorCode = errorCode,
            )
        }
    }

    companion object {

        fun <T> onStopTransportFilesResult(
            impl: FileTransferImpl,
            resultCallback: IThingResultCallback<T>,
            devId: String,
            seq: Long,
            errorCode: Int,
        ) {
            // A failed send starts a background retry and reports "16012" at once. No ack timeout
            // is started on this path.
            if (errorCode != 0) {
                L.w(impl.logTag, "send stopTransportFiles error: seq:$seq, errorCode:$errorCode")
                impl.scope.launch {
                    impl.stopTransportFilesRetry(devId)
                }
                resultCallback.onError("16012", "errorCode: $errorCode")
                return
            }
            L.i(impl.logTag, "send stopTransportFiles success: seq:$seq")
            // Wait for the device's ack under a timeout
            impl.startAckTimeoutGuard(
                devId = devId,
                timeoutMs = impl.ackTimeoutMs,
                callbackMap = impl.fileListCallbacks3,
                mutex = impl.cacheMutex,
                errorCode = "16006",
                logTag = "stopTransportFiles(AP/LAN)"
            )
        }

        fun onTcpCommandSent(
            impl: FileTransferImpl,
            devId: String,
            seq: Long,
            errorCode: Int,
        ) {
            L.i(impl.logTag, "$devId 0x15 sent via tcp: seq=$seq errorCode=$errorCode")
        }

        fun onCloseApSent(
            impl: FileTransferImpl,
            seq: Long,
            errorCode: Int,
        ) {
            L.i(impl.logTag, "closeDeviceAp(UDP) 0x11 sent: seq=$seq errorCode=$errorCode")
        }
    }

    private fun getDevice(devId: String): DeviceBean? {
        // Returns null when the device plugin service is not available.
        val plugin = PluginManager.service(IThingDevicePlugin::class.java)
        if (plugin != null) {
            return plugin.devListCacheManager.getDev(devId)
        }
        return null
    }

}
