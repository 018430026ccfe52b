package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.callback.ClientFileTransferCallback
import com.calverex.smart.android.device.callback.ProgressCallback
import com.calverex.smart.android.device.callback.UdpPackListener
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class FileTransferImpl {

    enum class ActiveTransferMode {
        NONE,
        AP,
        UDP,
        TCP
    }

    private var fileTransferListener: FileTransferListener? = null

    private var tempDir: File? = null

    private var fileServerListener: FileServerListener? = null

    private var isServerStarted = false

    private lateinit var devId: String

    private var activeTransferMode = ActiveTransferMode.NONE

    private val modeMutex = Mutex()

    private val clientHandles = ConcurrentHashMap<String, Long>()

    private val transferListeners = ConcurrentHashMap<String, FileTransferListener>()

    private val fileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    private val retryCounts = ConcurrentHashMap<String, Int>()

    private val tcpClientHandles = ConcurrentHashMap<String, Long>()

    private val tcpListeners = ConcurrentHashMap<String, FileTransferListener>()

    private val tcpFileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    private val retryCountByDev = ConcurrentHashMap<String, Int>()

    private val cancelledFiles = ConcurrentHashMap<String, Boolean>()

    private val activeDevices = ConcurrentHashMap<String, Boolean>()

    private val fileDeviceIds = ConcurrentHashMap<String, String>()

    private val fileSizeMap = ConcurrentHashMap<String, Long>()

    private val fileProgressMap = ConcurrentHashMap<String, Int>()

    /**
     * A synchronized set makes remove() atomic across the callback threads.
     */
    private val pendingFileIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private val logTag = "ThingFileTransfer"

    private val connectTimeoutMs = 6000L

    private val ackTimeoutMs = 6000L

    private val completionTimeoutMs = 10000L

    private val heartbeatMs = 8000L

    private val commandTimeoutMillis = 8000L

    private val ackTimeoutMs2 = 6000L

    private val retryDelayMs = 1000L

    private val chunkSize = 1000L

    private val errorCode = "data parse error"

    private val chunkSize2 = 16016

    private val errorCodeCancel = 16017

    private val busyErrorCode = 16018

    private val connectTimeoutMs2 = 30000L

    private val cmdTimeoutMs = 5000L

    private val scope = CoroutineScope(Dispatchers.IO)

    private val capabilityMutex = Mutex()

    private val deviceMutex = Mutex()

    private val apInfoMutex = Mutex()

    private val sessionMutex = Mutex()

    private val apLock = Mutex()

    private val cacheMutex = Mutex()

    private val capabilityCallbacks = mutableMapOf<String, IThingResultCallback<DeviceCapabilities>>()

    private val fileListCallbacks = mutableMapOf<String, IThingResultCallback<List<FileInfoModel>>>()

    private val apInfoCallbacks = mutableMapOf<String, IThingResultCallback<APInfo>>()

    private val fileResponseCallbacks = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    private val fileListCallbacks2 = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    private val fileListCallbacks3 = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    /**
     * Volatile makes a new session visible to other threads without holding a mutex.
     */
    @Volatile
    private var activeSession: TransferSession? = null

    private val activeJobs = mutableMapOf<String, Job>()

    private var config: FileTransferConfig? = null

    private val activeSinceByDev = ConcurrentHashMap<String, Long>()

    private val clientCallbackBridge = object : ClientFileTransferCallback {
        override fun onCompletion(fileId: String, success: Boolean, message: String, errorCode: Int) {
            L.i(logTag, "Client callback onCompletion: fileId=$fileId, success=$success, msg=$message, code=$errorCode")
            // A completion for a fileId with no device mapping is dropped, and no listener hears
            // of it.
            val deviceId = fileDeviceIds[fileId] ?: return
            val transferListener = getTransferListener(fileId, deviceId)
            val fileSizeBytes = fileSizeMap[fileId] ?: 0L
            val status = if (success) Status.Success else Status.Failure
            // remove() returns true only for the first completion of a pending fileId, so success
            // or failure stats are reported at most once per file. Completions for ids not in the
            // set report nothing.
            if (pendingFileIds.remove(fileId)) {
                // Start time is keyed by fileId here and recorded in onStart. The retry count
                // comes from fileProgressMap. If either entry is absent, stats are skipped.
                val startTime = activeSinceByDev[fileId]
                val retryCount = fileProgressMap[fileId]
                if (startTime != null && retryCount != null) {
                    // Elapsed time is in seconds, for example a start 2500 ms ago gives 2.5.
                    val elapsedSeconds = (System.currentTimeMillis() - startTime).toDouble() / 1000.0
                    if (success) {
                        FileTransferStatHelper.reportSuccess(
                            devId = deviceId,
                            productId = getDevice(deviceId)?.productId ?: "",
                            fileId = fileId,
                            retryCount = retryCount,
                            fileSize = fileSizeBytes,
                            timeConsuming = elapsedSeconds
                        )
                    } else {
                        FileTransferStatHelper.reportFailure(
                            devId = deviceId,
                            productId = getDevice(deviceId)?.productId ?: "",
                            fileId = fileId,
                            retryCount = retryCount,
                            fileSize = fileSizeBytes,
                            timeConsuming = elapsedSeconds,
                            failureReason = "CODE: $errorCode, MSG: $message"
                        )
                    }
                } else {
                    L.w(logTag, "Lost buried data, unable to report, fileId: $fileId")
                }
            }
            // The listener and size were read before the maps are cleared below, so this
            // Main-thread callback does not depend on the entries removed next.
            scope.launch(Dispatchers.Main) {
                transferListener?.onFileTransfer(deviceId, FileStatusInfo().apply {
                    this.fileId = fileId
                    this.status = status
                    // Narrowing to Int keeps only the low 32 bits, so sizes above Int.MAX_VALUE do
                    // not survive.
                    fileSize = fileSizeBytes.toInt()
                    progress = 0
                    currentSize = 0
                    speed = 0
                })
            }
            // The per-file state is cleared here. Any later onProgress for this fileId returns
            // early at the fileDeviceIds lookup.
            fileDeviceIds.remove(fileId)
            fileSizeMap.remove(fileId)
            val finishedRetryCount = fileProgressMap.remove(fileId)
            activeSinceByDev.remove(fileId)
            // The head of the device queue is dropped only when a retry-count entry existed for
            // this file. This runs on the IO scope, not Main.
            scope.launch {
                if (finishedRetryCount != null) {
                    fileQueues[deviceId]?.removeFirstOrNull()
                }
            }
        }

        override fun onProgress(fileId: String, progress: Float, speed: Float) {
            val deviceId = fileDeviceIds[fileId] ?: return
            val transferListener = getTransferListener(fileId, deviceId)
            val fileSizeBytes = fileSizeMap[fileId] ?: 0L
            // The float percent is truncated, for example 99.9 becomes 99.
            val progressPercent = progress.toInt()
            val speedKbps = speed.toInt()
            L.i(logTag, "Client callback onProgress: fileId=$fileId, progress=$progressPercent%, speed=$speedKbps KB/s")
            scope.launch(Dispatchers.Main) {
                transferListener?.onFileTransfer(deviceId, FileStatusInfo().apply {
                    this.fileId = fileId
                    this.progress = progressPercent
                    // The current size is derived from the percent, for example a 2000-byte file
                    // at 25.0 gives 500.
                    currentSize = (fileSizeBytes * progress / 100).toInt()
                    fileSize = fileSizeBytes.toInt()
                    this.speed = speedKbps
                    this.status = Status.Working
                })
            }
        }

        override fun onStart(fileId: String?, fileSize: Long) {
            if (fileId == null) {
                return
            }
            L.i(logTag, "Client callback onStart: fileId=$fileId, fileSize=$fileSize")
            // The start time is stored before the device lookup, so it is set even when the fileId
            // has no device mapping yet.
            activeSinceByDev[fileId] = System.currentTimeMillis()
            val deviceId = fileDeviceIds[fileId] ?: return
            val transferListener = getTransferListener(fileId, deviceId)
            fileSizeMap[fileId] = fileSize
            scope.launch(Dispatchers.Main) {
                transferListener?.onFileTransfer(deviceId, FileStatusInfo().apply {
                    this.fileId = fileId
                    this.fileSize = fileSize.toInt()
                    status = Status.Working
                })
            }
        }
    }

    private val fileInfoCache = mutableMapOf<String, FileInfoModel>()

    private val udpListener = object : UdpPackListener {
        override fun onDataReceived(seq: Long, type: Int, data: ByteArray?, fromIp: String?, fromPort: Int) {
            L.d(logTag, "onDataReceived: seq:$seq, type:$type, data:$data, fromIp:$fromIp, fromPort:$fromPort")
            if (data == null) {
                L.e(logTag, "onDataReceived: data is null")
            } else {
                scope.launch(Dispatchers.Main) {
                    // The payload is decoded as UTF-8 and handled on the Main thread. Null data is
                    // logged and ignored.
                    handleDeviceFile(String(data, Charsets.UTF_8))
                }
            }
        }

        override fun onError(sequence: Long, errorCode: Int, errorMessage: String?) {
            L.w(logTag, " udp session error: seq:$sequence, errorCode:$errorCode, message:$errorMessage")
        }
    }

    private val httpListener = object : ProgressCallback {
        // This state is shared by every file on this one listener. Only onStart resets lastBytes
        // and totalSize, so overlapping HTTP transfers would mix their values.
        private var lastBytes = 0L
        private var totalSize: Long = 0
        private var lastProgress = 0
        private var currentReqType: ReqType = ReqType.PUT

        override fun onEnd(reqType: Int, fileName: String?, status: Int) {
            L.i(logTag, "onEnd: reqType:$reqType, fileName:$fileName, status:$status")
            if (fileName == null) {
                L.e(logTag, "onStart: fileName is null")
                return
            }
            val fileInfoModel = fileInfoCache[fileName] ?: run {
                L.e(logTag, "onStart: fileInfoModel is null")
                return
            }
            val fileStatusInfo = FileStatusInfo().apply {
                fileId = fileInfoModel.fileId
                fileType = fileInfoModel.fileType
                this.reqType = currentReqType
                // Status 0 is success and reports 100% of totalSize. Any other status reports the
                // last progress and byte count seen.
                this.status = if (status == 0) Status.Success else Status.Failure
                filePath = fileName
                fileSize = totalSize.toInt()
                if (status == 0) {
                    progress = 100
                    currentSize = totalSize.toInt()
                } else {
                    progress = lastProgress
                    currentSize = lastBytes.toInt()
                }
            }
            // devId is lateinit, so reaching here before it is assigned throws
            // UninitializedPropertyAccessException.
            fileTransferListener?.onFileTransfer(devId, fileStatusInfo)
        }

        override fun onProgress(fileName: String?, progress: Int, currentBytes: Long, totalBytes: Long) {
            L.d(logTag, "onProgress: fileName:$fileName, progress:$progress")
            // A null or unknown fileName finds no cache entry, and the update is skipped.
            val fileInfoModel = fileInfoCache[fileName] ?: run {
                L.e(logTag, "onStart: fileInfoModel is null")
                return
            }
            // Speed is the byte delta since the previous callback, not a per-second rate. For
            // example, 4096 then 6144 gives 2048. A negative currentBytes gives 0.
            val speedBytes = if (currentBytes >= 0) (currentBytes - lastBytes).toInt() else 0
            lastBytes = currentBytes
            lastProgress = progress
            val fileStatusInfo = FileStatusInfo().apply {
                reqType = currentReqType
                status = Status.Working
                fileSize = totalBytes.toInt()
                currentSize = currentBytes.toInt()
                this.progress = progress
                fileId = fileInfoModel.fileId
                fileType = fileInfoModel.fileType
                speed = speedBytes
                // The progress path is prefixed with tempDir when one is set. onStart and onEnd
                // report the bare fileName.
                filePath = if (tempDir != null) "${tempDir?.absolutePath}${File.separator}$fileName" else fileName
            }
            fileTransferListener?.onFileTransfer(devId, fileStatusInfo)
        }

        override fun onStart(reqType: Int, fileName: String?, totalBytes: Long) {
            // reqType 0 maps to GET and any other value maps to PUT. It is set before the null
            // checks, so onEnd and onProgress use it even when this start is otherwise ignored.
            currentReqType = if (reqType == 0) ReqType.GET else ReqType.PUT
            L.i(logTag, "onStart: reqType:$reqType, fileName:$fileName")
            if (fileName == null) {
                L.e(logTag, "onStart: fileName is null")
                return
            }
            val fileInfoModel = fileInfoCache[fileName] ?: run {
                L.e(logTag, "onStart: fileInfoModel is null")
                return
            }
            lastBytes = 0L
            totalSize = totalBytes
            val fileStatusInfo = FileStatusInfo().apply {
                fileId = fileInfoModel.fileId
                fileType = fileInfoModel.fileType
                filePath = fileName
                fileSize = totalBytes.toInt()
                this.reqType = currentReqType
                status = Status.Begin
            }
            fileTransferListener?.onFileTransfer(devId, fileStatusInfo)
        }
    }

    private var lastSessionId = -1L

    // Called when the local HTTP file server has stopped.
    private fun onHttpServerStopped() {
        // The listener is cleared after notifying, so a repeated stop finds null and notifies no
        // one.
        L.i(logTag, "http server stop")
        fileServerListener?.onStopped()
        fileServerListener = null
    }
}
