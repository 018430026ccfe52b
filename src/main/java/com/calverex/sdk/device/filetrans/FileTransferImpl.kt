/*
 * Moves files between the app and one or more devices over five command channels. BLE commands and
 * uploads go through the BLE manager, AP and LAN commands go over a UDP session beside a local
 * HTTP server, and UDP and TCP modes each run one native client per device. Each request stores a
 * callback per device in a map guarded by its own mutex; handleReceive later parses the device's
 * answer, picks a handler by command byte, and that handler removes and completes the callback. An
 * ack timeout job kept in activeJobs ends requests that get no answer. Per-file maps keyed by
 * fileId let native progress and completion events find their device, listener and statistics, and
 * queued UDP, TCP or BLE files are sent one at a time.
 */
package com.calverex.sdk.device.filetrans

import android.net.Network
import android.text.TextUtils
import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.device.BleErrorMessages
import com.calverex.sdk.device.CommandPacketBuilder
import com.calverex.sdk.device.NetworkHandleResolver
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.ble.IThingBleManager
import com.calverex.smart.android.ble.api.DataCustomChannelSpeedListener
import com.calverex.smart.android.ble.api.OnBleSendChannelListener
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.android.device.ThingNetworkBinder
import com.calverex.smart.android.device.callback.ClientFileTransferCallback
import com.calverex.smart.android.device.callback.ProgressCallback
import com.calverex.smart.android.device.callback.SendUdpCallback
import com.calverex.smart.android.device.callback.UdpPackListener
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.interior.api.IThingBlePlugin
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.Error
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileRequest
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status
import com.calverex.smart.sdk.device.filetrans.TcpModeConfig
import com.calverex.smart.sdk.device.filetrans.TransferMode
import com.calverex.smart.sdk.device.filetrans.UdpModeConfig
import com.calverex.smart.sdk.device.filetrans.UdpModeListener
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.coroutines.resume
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One instance holds the state for every device and channel at once. The single devId, baseDir,
 * fileTransferListener and config fields are overwritten by each public call, while the per-device
 * maps keep separate entries per device.
 */
class FileTransferImpl {

    /**
     * Tracks which client mode owns the native layer and is read and written under modeMutex. In
     * this class only NONE, UDP and TCP are ever assigned; startUdpMode and startTcpMode refuse to
     * start while the value is anything other than NONE.
     */
    enum class ActiveTransferMode {
        NONE,
        AP,
        UDP,
        TCP
    }

    /**
     * Set by sendDeviceFilesWithMode. httpListener reports AP HTTP begin, progress and end events
     * to it, tagged with the current devId.
     */
    private var fileTransferListener: FileTransferListener? = null

    /**
     * Set by sendDeviceFilesWithMode. startHttpServer uses it as the upload directory, and
     * httpListener prefixes progress paths with it.
     */
    private var baseDir: File? = null

    /**
     * The listener handed to startHttpServer. It is kept only after a successful start, so
     * onHttpServerStopped can report the stop and then drop it.
     */
    private var fileServerListener: FileServerListener? = null

    /**
     * Becomes true only when ThingNetworkApi.startServer returns a value of zero or more, and
     * becomes false again in closeTransport. AP and LAN deletes, stops and AP sends check it
     * before sending anything over UDP.
     */
    private var httpServerReady = false

    /**
     * Every public entry point writes the device it was called with here. httpListener then
     * reports AP events under whichever device was set last. Reading it before any such call
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var devId: String

    /**
     * Starts at NONE and returns to NONE when a mode fails to start or when its stop method runs.
     */
    private var activeTransferMode = ActiveTransferMode.NONE

    /**
     * Serializes the bodies of startUdpMode, startTcpMode, stopUdpMode and stopTcpMode. Client
     * creation, destruction and changes to activeTransferMode therefore never interleave.
     */
    private val modeMutex = Mutex()

    /**
     * Maps a device to the native UDP client handle returned by createClient. A handle is stored
     * only when it is greater than zero, and the entry is removed after destroyClient.
     */
    private val udpClientIds = ConcurrentHashMap<String, Long>()

    /**
     * Maps a device to the listener of its current UDP batch. findListener returns it for files
     * whose channel value is 1 or 2.
     */
    internal val transferListeners = ConcurrentHashMap<String, FileTransferListener>()

    /**
     * Holds the UDP files still waiting per device. processNextUdpFile takes the head each time it
     * runs, and a stop clears the queue after reporting the files in it.
     */
    internal val fileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    /**
     * Holds the transferMode integer passed to startUdpMode for each device. processNextUdpFile
     * passes it to downloadFileWithMode and compares it with TransferMode.Reliable.value.
     */
    private val retryCounts = ConcurrentHashMap<String, Int>()

    /**
     * Maps a device to the native TCP client handle. It is filled only after tcpStartConnect
     * returns 0.
     */
    private val tcpClientHandles = ConcurrentHashMap<String, Long>()

    /**
     * Maps a device to the listener of its current TCP batch. findListener returns it for files
     * whose channel value is 3.
     */
    internal val tcpListeners = ConcurrentHashMap<String, FileTransferListener>()

    /**
     * Holds the TCP files still waiting per device. It is the TCP counterpart of fileQueues and is
     * consumed by processNextTcpFile.
     */
    internal val pendingDownloads = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    /**
     * Holds the transferMode integer passed to startTcpMode for each device. processNextTcpFile
     * passes it to tcpDownloadFileWithMode, using 0 when the device has none.
     */
    private val retryCountByDev = ConcurrentHashMap<String, Int>()

    /**
     * A TCP stop flag per device, set by stopTransportFiles on the TCP channel. While it is true,
     * processNextTcpFile clears the queue and finishes instead of starting a file. A new TCP batch
     * removes the flag.
     */
    internal val cancelledFiles = ConcurrentHashMap<String, Boolean>()

    /**
     * The UDP counterpart of cancelledFiles. stopTransportFiles on the UDP channel sets it, and
     * the UDP start listener removes it when a new batch begins.
     */
    internal val activeFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * Maps a fileId to its device. Native client callbacks carry only the fileId, so a file with
     * no entry here has all of its callbacks ignored.
     */
    private val fileDeviceIds = ConcurrentHashMap<String, String>()

    /**
     * Holds the size reported by the native onStart for each file. Progress and completion use it,
     * with 0 when the entry is missing.
     */
    private val fileSizeMap = ConcurrentHashMap<String, Long>()

    /**
     * Holds the channel type of each file: 1 for UDP normal, 2 for UDP reliable, 3 for TCP.
     * findListener uses it to choose a listener, the stop methods use it to pick which entries to
     * clear, and it is reported as channelType in statistics.
     */
    private val fileProgressMap = ConcurrentHashMap<String, Int>()

    /**
     * Holds the files whose success or failure statistic has not been reported yet. Each reporter
     * calls remove and proceeds only when it returns true, so each file is reported at most once.
     * Stopping or aborting a file removes it and suppresses its report.
     */
    internal val pendingFileIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    internal val logTag = "ThingFileTransfer"

    /**
     * Timeout used by queryDeviceAbilities for the capability command.
     */
    internal val connectTimeoutMs = 6000L

    /**
     * Timeout used by getDeviceFilesList and by the ack guard that onStopTransportFilesResult
     * starts for AP and LAN stops.
     */
    internal val ackTimeoutMs = 6000L

    /**
     * Timeout used by openDeviceAP while it waits for the device to answer with its AP
     * information.
     */
    private val completionTimeoutMs = 10000L

    private val heartbeatMs = 8000L

    /**
     * Timeout of the delete command, used on BLE and by the ack guards started after a successful
     * UDP, TCP, AP or LAN send.
     */
    private val commandTimeoutMillis = 8000L

    private val ackTimeoutMs2 = 6000L

    /**
     * Delay in closeDeviceAp between queuing the close-AP command and stopping the UDP or TCP
     * mode. The client stays alive at least that long after the command is handed to it.
     */
    internal val retryDelayMs = 1000L

    internal val chunkSize = 1000L

    /**
     * Passed as both the code and the message of onError when a device answer has the wrong
     * payload type.
     */
    private val errorCode = "data parse error"

    /**
     * The default error code of abortRemainingBleFiles, which holds 16016.
     */
    internal val chunkSize2 = 16016

    /**
     * The error code given to BLE files that were dropped because a newer sendViaBle call replaced
     * their session.
     */
    private val errorCodeCancel = 16017

    /**
     * One of the codes isRetryableError accepts while the device is online.
     */
    private val busyErrorCode = 16018

    private val connectTimeoutMs2 = 30000L

    private val cmdTimeoutMs = 5000L

    /**
     * All background work runs here on the IO dispatcher. The SupervisorJob keeps a failure in one
     * launched job from cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Guards capabilityCallbacks.
     */
    private val capabilityMutex = Mutex()

    /**
     * Guards fileListCallbacks. sendFileInfoCommand also holds it, so BLE file-info commands go
     * out one at a time.
     */
    private val deviceMutex = Mutex()

    /**
     * Guards apInfoCallbacks.
     */
    private val apInfoMutex = Mutex()

    /**
     * Guards fileResponseCallbacks, which hold the waiters for ready answers to 0x12 and 0x13.
     */
    private val sessionMutex = Mutex()

    /**
     * Guards deleteFileCallbacks.
     */
    private val apLock = Mutex()

    /**
     * Guards fileListCallbacks3, the waiters for stop-transfer answers to 0x15.
     */
    internal val cacheMutex = Mutex()

    /**
     * Each callback map keeps at most one waiter per device and kind. A second request for the
     * same device replaces the first waiter, which is then no longer reachable from the answer
     * path.
     */
    private val capabilityCallbacks = mutableMapOf<String, IThingResultCallback<DeviceCapabilities?>>()

    private val fileListCallbacks = mutableMapOf<String, IThingResultCallback<List<FileInfoModel?>?>>()

    private val apInfoCallbacks = mutableMapOf<String, IThingResultCallback<APInfo?>>()

    private val fileResponseCallbacks = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    private val deleteFileCallbacks = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    /**
     * Holds the waiters for stop-transfer (0x15) answers. handleCancelTransferResponse completes
     * them, and the ack guard started by onStopTransportFilesResult watches them.
     */
    internal val fileListCallbacks3 = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    @Volatile
    private var activeSession: TransferSession? = null

    /**
     * Holds one timeout job per device. A newer job replaces the stored reference without
     * cancelling the older one. cancelAckTimeout cancels and removes the stored job when a known
     * answer arrives.
     */
    internal val activeJobs = mutableMapOf<String, Job>()

    /**
     * Stored by startFileServer or setTransferConfig. startHttpServer needs it, and the UDP and
     * TCP sends read addresses and ports from it, using empty values or 0 when it is null.
     */
    private var config: FileTransferConfig? = null

    /**
     * Despite its name, it is keyed by fileId. It holds the millisecond time of the native
     * onStart, which completion uses to compute the elapsed time for statistics.
     */
    private val activeSinceByDev = ConcurrentHashMap<String, Long>()

    /**
     * Handed to both createClient and createTcpClient, so UDP and TCP transfers report start,
     * progress and completion through the same three methods.
     */
    private val clientCallbackBridge = object : ClientFileTransferCallback {
        override fun onCompletion(fileId: String, success: Boolean, message: String, errorCode: Int) {
            L.i(logTag, "Client callback onCompletion: fileId=$fileId, success=$success, msg=$message, code=$errorCode")
            // A file with no device entry is ignored entirely, for example after stopUdpMode or
            // stopTcpMode has cleared its maps.
            val deviceId = fileDeviceIds[fileId] ?: return
            val transferListener = findListener(fileId, deviceId)
            val fileSizeBytes = fileSizeMap[fileId] ?: 0L
            val status = if (success) Status.Success else Status.Failure
            // A statistic is reported only when the file was still pending and both its start time
            // and channel type are known. Otherwise the report is skipped with a warning, while
            // listener notification and cleanup still happen.
            if (pendingFileIds.remove(fileId)) {
                val startTime = activeSinceByDev[fileId]
                val retryCount = fileProgressMap[fileId]
                if (startTime != null && retryCount != null) {
                    // The elapsed time is wall-clock milliseconds converted to seconds. For
                    // example, a start at 10000 and a completion at 12500 gives 2.5.
                    val elapsedSeconds = (System.currentTimeMillis() - startTime).toDouble() / 1000.0
                    if (success) {
                        FileTransferStatHelper.reportSuccess(
                            devId = deviceId,
                            pid = getDevice(deviceId)?.productId ?: "",
                            fid = fileId,
                            channelType = retryCount,
                            fileSizeInBytes = fileSizeBytes,
                            elapsedTimeInSeconds = elapsedSeconds
                        )
                    } else {
                        FileTransferStatHelper.reportFailure(
                            devId = deviceId,
                            pid = getDevice(deviceId)?.productId ?: "",
                            fid = fileId,
                            channelType = retryCount,
                            fileSizeInBytes = fileSizeBytes,
                            elapsedTimeInSeconds = elapsedSeconds,
                            errorCode = "CODE: $errorCode, MSG: $message"
                        )
                    }
                } else {
                    L.w(logTag, "Lost buried data, unable to report, fileId: $fileId")
                }
            }
            // The listener is notified on the main thread. The values were already read into
            // locals, so clearing the maps below does not affect them.
            scope.launch(Dispatchers.Main) {
                UdpCompletionNotify(transferListener, deviceId, fileId, status, fileSizeBytes, success, message,
                    this@FileTransferImpl, errorCode).execute()
            }
            // The per-file entries are cleared so a later event for the same fileId finds no
            // device and is dropped.
            fileDeviceIds.remove(fileId)
            fileSizeMap.remove(fileId)
            // The channel type is kept from the removal because the follow-up handler below needs
            // it and the map no longer holds it.
            val finishedRetryCount = fileProgressMap.remove(fileId)
            activeSinceByDev.remove(fileId)
            // The device's next file starts (or a cancelled transfer finishes) only when a channel
            // entry existed for this file. This runs on the IO scope, not Main.
            scope.launch {
                if (finishedRetryCount != null) {
                    UdpCancelHandler(finishedRetryCount, this@FileTransferImpl, deviceId).execute()
                }
            }
        }

        // progress arrives as a percentage in a float. For example, 42.7 is reported as 42 whole
        // percent and also as the fraction 0.427. speed is truncated toward zero in the same way.
        override fun onProgress(fileId: String, progress: Float, speed: Float) {
            val deviceId = fileDeviceIds[fileId] ?: return
            val transferListener = findListener(fileId, deviceId)
            val fileSizeBytes = fileSizeMap[fileId] ?: 0L
            val progressPercent = progress.toInt()
            val speedKbps = speed.toInt()
            L.i(logTag, "Client callback onProgress: fileId=$fileId, progress=$progressPercent%, speed=$speedKbps KB/s")
            scope.launch(Dispatchers.Main) {
                UdpProgressNotify(transferListener, deviceId, fileId, progressPercent, fileSizeBytes, progress / 100,
                    speedKbps).execute()
            }
        }

        // A null fileId cannot be matched to a device, so the event is dropped.
        override fun onStart(fileId: String?, fileSize: Long) {
            if (fileId == null) {
                return
            }
            L.i(logTag, "Client callback onStart: fileId=$fileId, fileSize=$fileSize")
            // The start time is recorded before the device lookup, so it exists even when the file
            // turns out to have no device entry.
            activeSinceByDev[fileId] = System.currentTimeMillis()
            val deviceId = fileDeviceIds[fileId] ?: return
            val transferListener = findListener(fileId, deviceId)
            // The size is stored so later progress and completion events can report it.
            fileSizeMap[fileId] = fileSize
            scope.launch(Dispatchers.Main) {
                UdpStartNotify(transferListener, deviceId, fileId, fileSize).execute()
            }
        }
    }

    /**
     * Keyed by the file name that the native HTTP server reports. It is rebuilt by each file list
     * answer and added to by AP sends. httpListener emits nothing for a name that is missing here.
     */
    private val fileInfoCache = mutableMapOf<String, FileInfoModel>()

    /**
     * Installed as the raw data callback of the AP UDP session, of each batch UDP client and of
     * each TCP client. Every non-null packet is handed to UdpDataReceivedHandler on the main
     * thread.
     */
    private val udpListener = object : UdpPackListener {
        override fun onDataReceived(seq: Long, type: Int, data: ByteArray?, fromIp: String?, fromPort: Int) {
            L.d(logTag, "onDataReceived: seq:$seq, type:$type, data:$data, fromIp:$fromIp, fromPort:$fromPort")
            if (data == null) {
                L.e(logTag, "onDataReceived: data is null")
            } else {
                scope.launch(Dispatchers.Main) {
                    UdpDataReceivedHandler(this@FileTransferImpl, data).execute()
                }
            }
        }

        override fun onError(sequence: Long, errorCode: Int, errorMessage: String?) {
            L.w(logTag, " udp session error: seq:$sequence, errorCode:$errorCode, message:$errorMessage")
        }
    }

    /**
     * Reports HTTP transfers in AP mode. It keeps one set of counters, lastBytes, totalSize,
     * lastProgress and currentReqType, which are shared across files and reset in onStart.
     */
    private val httpListener = object : ProgressCallback {
        private var lastBytes = 0L
        private var totalSize: Long = 0
        private var lastProgress = 0
        private var currentReqType: ReqType = ReqType.PUT

        // A status of 0 is reported as success, with progress 100 and the full size from onStart.
        // Any other status reports the last progress and byte count that onProgress saw.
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
                this.status = if (status == 0) Status.Success else Status.Failure
                filePath = fileName
                // The sizes are converted from Long to Int for FileStatusInfo.
                fileSize = totalSize.toInt()
                if (status == 0) {
                    progress = 100
                    currentSize = totalSize.toInt()
                } else {
                    progress = lastProgress
                    currentSize = lastBytes.toInt()
                }
            }
            fileTransferListener?.onFileTransfer(devId, fileStatusInfo)
        }

        override fun onProgress(fileName: String?, progress: Int, currentBytes: Long, totalBytes: Long) {
            L.d(logTag, "onProgress: fileName:$fileName, progress:$progress")
            val fileInfoModel = fileInfoCache[fileName] ?: run {
                L.e(logTag, "onStart: fileInfoModel is null")
                return
            }
            // speed is the number of bytes since the previous progress event, not a per-second
            // rate. For example, a previous 4000 and a current 6500 give 2500. A negative
            // currentBytes reports 0.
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
                // The progress path is prefixed with baseDir when one is set. onStart and onEnd
                // report the bare fileName.
                filePath = if (baseDir != null) "${baseDir?.absolutePath}${File.separator}$fileName" else fileName
            }
            fileTransferListener?.onFileTransfer(devId, fileStatusInfo)
        }

        override fun onStart(reqType: Int, fileName: String?, totalBytes: Long) {
            // A reqType of 0 means GET and any other value means PUT. It is set before the null
            // checks, so even a dropped event changes the type used by later progress and end
            // events.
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
            // lastBytes is reset so the speed of the first progress event counts from zero instead
            // of from the previous file.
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

    /**
     * -1 means no UDP session exists. closeTransport resets it to -1, and an AP send checks it
     * before sending.
     */
    internal var udpSessionId = -1L

    // Called when the local HTTP file server has stopped.
    private fun onHttpServerStopped() {
        L.i(logTag, "http server stop")
        fileServerListener?.onStopped()
        fileServerListener = null
    }

    // Stops the UDP client for the given device and releases its resources.
    @Synchronized
    fun stopUdpMode(devId: String) {
        L.i(logTag, "stop $devId UDP mode")

        // The work runs later on scope, so this returns before the client is destroyed.
        // @Synchronized only orders the launches; modeMutex is what serializes the stop bodies.
        scope.launch {
            modeMutex.withLock {
                val udpClient = udpClientIds[devId]

                if (udpClient != null) {
                    // The client is destroyed before its entries leave the maps, all while holding
                    // modeMutex, so no other locked path sees the devId without its client.
                    ThingNetworkApi.destroyClient(udpClient)

                    udpClientIds.remove(devId)
                    transferListeners.remove(devId)
                    retryCounts.remove(devId)
                    fileQueues.remove(devId)

                    //  Clear UDP file maps
                    val udpFiles = fileDeviceIds.filterValues { it == devId }.keys
                    for (fileId in udpFiles) {
                        if (fileProgressMap[fileId] in listOf(1, 2)) {
                            fileDeviceIds.remove(fileId)
                            fileSizeMap.remove(fileId)
                            fileProgressMap.remove(fileId)
                            activeSinceByDev.remove(fileId)
                            pendingFileIds.remove(fileId)
                        }
                    }

                    L.i(logTag, "device $devId client: $udpClient is stop")
                } else {
                    L.w(logTag, "NOT found $devId client")
                }

                // The mode is reset whether or not this device had a client. Stopping any device
                // therefore releases the UDP mode for every device.
                if (activeTransferMode == ActiveTransferMode.UDP) {
                    activeTransferMode = ActiveTransferMode.NONE
                }
            }
        }
    }

    // Stops the TCP client for the given device and releases its resources.
    @Synchronized
    fun stopTcpMode(devId: String) {
        L.i(logTag, "stop $devId TCP client")
        scope.launch {
            modeMutex.withLock {
                val tcpClient = tcpClientHandles[devId]
                if (tcpClient != null) {
                    // The handle is destroyed before it leaves tcpClientHandles, under
                    // modeMutex.
                    ThingNetworkApi.destroyTcpClient(tcpClient)
                    tcpClientHandles.remove(devId)
                    tcpListeners.remove(devId)
                    retryCountByDev.remove(devId)
                    pendingDownloads.remove(devId)

                    //  Clear TCP file maps
                    val tcpFiles = fileDeviceIds.filterValues { it == devId }.keys
                    for (fileId in tcpFiles) {
                        if (fileProgressMap[fileId] == 3) {
                            fileDeviceIds.remove(fileId)
                            fileSizeMap.remove(fileId)
                            fileProgressMap.remove(fileId)
                            activeSinceByDev.remove(fileId)
                            pendingFileIds.remove(fileId)
                        }
                    }

                    L.i(logTag, "device $devId tcp client: $tcpClient is stop")
                } else {
                    L.w(logTag, "NOT found $devId tcp client")
                }

                // As with UDP, the mode returns to NONE even when no TCP client was found for the
                // device.
                if (activeTransferMode == ActiveTransferMode.TCP) {
                    activeTransferMode = ActiveTransferMode.NONE
                }
            }
        }
    }

    /**
     * Answers to the AP toggle command 0x11. A payload that is not APInfo is delivered as null.
     * When no waiter is registered, for example after a close-AP that reported success at once,
     * the answer is only logged.
     */
    private suspend fun handleWifiConfigResponse(devId: String, data: Any?) {
        val apInfo = data as? APInfo
        L.i(logTag, "Handling Wi-Fi config response for device $devId: $apInfo")
        removeCallback(apInfoCallbacks, apInfoMutex, devId)?.onSuccess(apInfo)
            ?: L.i(logTag, "[fire-and-forget] 0x11 close AP ack from $devId: $apInfo (not propagated to business)")
    }

    /**
     * Handles the ready answers to 0x12 and 0x13. The payload must be a list whose elements are
     * all FileResponse; one element of another type fails the whole waiter.
     */
    private suspend fun handleTransferReadyResponse(devId: String, data: Any?) {
        if (data !is List<*>) {
            L.e(logTag, "Transfer ready response for device $devId is not a List type")
            removeCallback(fileResponseCallbacks, sessionMutex, devId)?.onError(errorCode, errorCode)
            return
        }

        L.i(logTag, "Handling transfer ready response for device $devId")

        val readyFileInfos = data.filterIsInstance<FileResponse>()
        if (readyFileInfos.size != data.size) {
            L.e(logTag, "Transfer ready response for device $devId contains non-ReadyFileInfo elements")
            removeCallback(fileResponseCallbacks, sessionMutex, devId)?.onError(errorCode, errorCode)
            return
        }

        removeCallback(fileResponseCallbacks, sessionMutex, devId)?.onSuccess(readyFileInfos)
    }

    /**
     * A payload that is not DeviceCapabilities is passed to onSuccess as null rather than reported
     * as an error.
     */
    private suspend fun handleDeviceCapabilityResponse(devId: String, data: Any?) {
        val capabilities = data as? DeviceCapabilities
        L.i(logTag, "Handling device capability response for device $devId: $capabilities")
        removeCallback(capabilityCallbacks, capabilityMutex, devId)?.onSuccess(capabilities)
    }

    /**
     * Answers to the file list command 0x02. A payload that is not a list, or a list holding
     * anything other than FileInfoModel, fails the waiter with the message "data parse".
     */
    private suspend fun handleFileListResponse(devId: String, data: Any?) {
        if (data !is List<*>) {
            L.e(logTag, "File list response for device $devId is not a List type")
            removeCallback(fileListCallbacks, deviceMutex, devId)?.onError(errorCode, "data parse")
            return
        }

        val fileInfos = data.filterIsInstance<FileInfoModel>()
        if (fileInfos.size != data.size) {
            L.e(logTag, "File list response for device $devId contains non-FileInfoModel elements")
            removeCallback(fileListCallbacks, deviceMutex, devId)?.onError(errorCode, "data parse")
            return
        }

        // The name cache is replaced on every list answer. A file with an empty name gets its
        // fileId as its name, and the model itself is changed, so the caller also sees the
        // filled-in name.
        fileInfoCache.clear()
        fileInfos.forEach { fileInfo ->
            if (TextUtils.isEmpty(fileInfo.fileName)) {
                fileInfo.fileName = fileInfo.fileId
            }
            fileInfoCache[fileInfo.fileName] = fileInfo
        }

        L.i(logTag, "Handling file list response for device $devId: $fileInfos")
        removeCallback(fileListCallbacks, deviceMutex, devId)?.onSuccess(fileInfos)
    }

    /**
     * Answers to the delete command 0x14. It uses the same list check as the ready answer, and a
     * missing waiter simply means nothing is completed.
     */
    private suspend fun handleDeleteFileResponse(devId: String, data: Any?) {
        if (data !is List<*>) {
            L.e(logTag, "Delete file response for device $devId is not a List type")
            // Delete acks are matched through deleteFileCallbacks under apLock.
            removeCallback(deleteFileCallbacks, apLock, devId)?.onError(errorCode, errorCode)
            return
        }

        val deleteAcks = data.filterIsInstance<FileResponse>()

        if (deleteAcks.size != data.size) {
            L.e(logTag, "Delete file response for device $devId contains non-DeleteOrStopFileAck elements")
            removeCallback(deleteFileCallbacks, apLock, devId)?.onError(errorCode, errorCode)
            return
        }

        L.i(logTag, "Handling delete file response for device $devId: $deleteAcks")
        removeCallback(deleteFileCallbacks, apLock, devId)?.onSuccess(deleteAcks)
    }

    /**
     * 根据文件ID和设备ID确定合适的 FileTransferListener。
     * 核心逻辑：根据文件当前的传输状态来决定使用哪个监听器。
     *
     * @param fileId 文件的唯一标识ID。
     * @param deviceId 设备的唯一标识ID。
     * @return 如果文件的传输状态为3，返回 `tcpListeners` 中的监听器；否则返回主传输监听器 `transferListeners`。
     */
    private fun findListener(fileId: String, deviceId: String): FileTransferListener? {
        // For example, a file recorded with 3 from processNextTcpFile uses the TCP listener, while
        // 1, 2 or no entry falls back to the UDP listener of the same device.
        val progress = fileProgressMap[fileId]

        // 如果文件状态为3，则使用专用的监听器
        return if (progress == 3) tcpListeners[deviceId]
        // 否则，使用常规的传输监听器
        else transferListeners[deviceId]
    }

    /**
     * 获取蓝牙管理器，蓝牙插件不可用时返回 null。
     */
    private fun getBleManager(): IThingBleManager? {
        val plugin = PluginManager.service(IThingBlePlugin::class.java)
        return plugin?.thingBleManager
    }

    /**
     * When the BLE plugin or its manager is unavailable, the device counts as offline.
     * isRetryableError then treats every code as retryable, and processNextBleFile aborts the rest
     * of the batch.
     */
    private fun isBleLocalOnline(deviceId: String): Boolean {
        val bleManager = getBleManager() ?: return false
        return bleManager.isBleLocalOnline(deviceId)
    }

    /**
     * The FileReadyCallback is registered as the device's ready-answer waiter in a launched
     * coroutine. handleTransferReadyResponse later removes and calls it.
     */
    private fun waitForFileReadyResponse(ctx: TransferSession, fileInfo: FileInfoModel) {
        scope.launch {
            registerCallback(
                fileResponseCallbacks,
                sessionMutex,
                ctx.devId,
                FileReadyCallback(this@FileTransferImpl, ctx, fileInfo)
            )
        }
    }

    /**
     * Sends raw bytes over BLE and suspends until the send ends. wait is passed to the BLE
     * manager. isValid decides whether a successful send resumes the caller at once; when it is
     * false, only the timeout job or a send failure resumes.
     */
    private suspend fun publishTransparentDataAsync(
        deviceId: String,
        rawData: ByteArray,
        timeoutMs: Long,
        wait: Boolean,
        isValid: Boolean
    ): Result<Unit> = suspendCancellableCoroutine<Result<Unit>> { continuation ->
        // 超时任务：超过 timeoutMs 仍未恢复时以失败结束
        val timeoutJob = scope.launch {
            delay(timeoutMs)
            if (continuation.isActive) {
                continuation.resume(Result.failure(IOException("BLE send timeout")))
            }
        }
        val channelListener = object : OnBleSendChannelListener {
            override fun onSuccess() {
                L.i(logTag, "BLE send success for device $deviceId, needResumeTimeout: $isValid")
                // The job is stored only after the send succeeds, so cancelAckTimeout in
                // handleReceive can stop it when the device answers. Any earlier job for the
                // device is replaced without being cancelled.
                activeJobs[deviceId] = timeoutJob
                // Calls made with expectAck false resume here with success. Calls with expectAck
                // true return here without resuming.
                if (isValid && continuation.isActive) {
                    continuation.resume(Result.success(Unit))
                }
            }

            override fun onFailure(code: Int, reason: String?) {
                L.e(logTag, "BLE send failure for device $deviceId: code=$code, msg=$reason")
                timeoutJob.cancel()
                // A send failure stops the timer and resumes with the manager's reason, or with
                // the error code when no reason is given.
                if (continuation.isActive) {
                    continuation.resume(Result.failure(IOException(reason ?: "send error code: $code")))
                }
            }
        }
        // Cancelling the waiting coroutine also stops its timer, so no late timeout result is
        // attempted.
        continuation.invokeOnCancellation {
            L.d(logTag, "BLE send cancelled for device $deviceId")
            timeoutJob.cancel()
        }
        // When there is no BLE manager, nothing is sent and no listener fires, so the call ends
        // only through the timeout as "BLE send timeout".
        getBleManager()?.publishTransparentData(deviceId, rawData, wait, channelListener)
    }

    /**
     * Sends a command over BLE. A command that expects the device's answer waits for it: the answer
     * cancels the timeout (cancelAckTimeout), and only a failure or the timeout ends the wait. Otherwise
     * the send itself is the result.
     */
    internal suspend fun publishTransparentData(
        deviceId: String,
        rawData: ByteArray,
        timeoutMs: Long,
        expectAck: Boolean = true
    ): Result<Unit> = publishTransparentDataAsync(deviceId, rawData, timeoutMs, expectAck, !expectAck)

    /** Fails a pending request: its timeout code when the send timed out, else its error code. */
    internal fun <T> completeCallback(
        deviceId: String,
        timeoutCode: String,
        errorCode: String,
        cacheMutex: Mutex,
        callbacks: MutableMap<String, IThingResultCallback<T>>,
        callback: IThingResultCallback<T>?,
        isTimeout: Boolean
    ) {
        // A null callback makes this a no-op, so a failure for a request with no callback has no
        // effect.
        callback ?: return
        handleBleError(deviceId, errorCode, timeoutCode, cacheMutex, callbacks, callback, isTimeout)
    }

    /** Waits for the device's ready answer to a file's 0x12, and fails the file when the command can't be sent. */
    private fun bleResponse(session: TransferSession, fileInfo: FileInfoModel): OnBleSendChannelListener {
        waitForFileReadyResponse(session, fileInfo)
        return object : OnBleSendChannelListener {
            override fun onSuccess() {}

            override fun onFailure(code: Int, reason: String?) {
                // A failed 0x12 send fails the current file, and handleFileTransferError then
                // moves on to the next file of the session.
                handleFileTransferError(session, fileInfo, "send 0x12 failed: $code $reason")
            }
        }
    }

    /**
     * 销毁 UDP 会话并停止本地文件服务器。
     */
    internal fun closeTransport() {
        // UDP 会话 ID 为 -1 说明未初始化
        if (udpSessionId == -1L) {
            L.w(logTag, "closeTransport: udp session not init")
        } else {
            // 销毁 UDP 会话
            ThingNetworkApi.destroyUdpSession(udpSessionId)
            udpSessionId = -1L
        }
        // 停止本地文件服务器
        if (httpServerReady) {
            ThingNetworkApi.stopServer()
            httpServerReady = false
        }
        L.i(logTag, "stop file server.")
    }

    /**
     * 停止通过蓝牙(BLE)进行的文件上传。
     * @param devId 设备ID
     */
    internal fun stopBleFileUpload(devId: String) {
        // 获取蓝牙插件服务
        val iThingBlePlugin = PluginManager.service<IThingBlePlugin>(IThingBlePlugin::class.java)
        if (iThingBlePlugin == null) {
            L.e(logTag, "[bleFileUpload] iThingBlePlugin is NULL")
            return
        }
        // 获取BLE管理器
        val bleManager = iThingBlePlugin.thingBleManager
        if (bleManager == null) {
            L.e(logTag, "[bleFileUpload] bleManager is NULL")
            return
        }
        // 发送停止命令
        bleManager.postDataChannel(
            mapOf(
                "devId" to devId,
                "command" to "stop",
                "type" to 1,
                "filePath" to ""
            ), null /* No callback expected */
        )
        L.i(logTag, "stopBleFileUpload: stop ble file upload")
    }

    /**
     * 线程安全地同步关闭所有传输资源。
     * 使用 `@Synchronized` 注解确保在多线程环境下，此方法的执行是原子性的。
     */
    @Synchronized
    internal fun closeTransportSync() {
        closeTransport()
    }

    /**
     * 处理指定设备的下一个UDP文件传输任务。
     *
     * @param deviceId 设备ID
     */
    internal fun processNextUdpFile(
        deviceId: String
    ) {
        // 检查是否已被取消
        if (activeFlags[deviceId] == true) {
            L.i(logTag, "UDP transfer cancelled for $deviceId, skip next file in processNextUdpFile")
            fileQueues[deviceId]?.clear()
            transferListeners[deviceId]?.onFinish(deviceId)
            return
        }
        //  检查文件队列是否为空 ---
        val queue = fileQueues[deviceId]
        if (queue.isNullOrEmpty()) {
            L.i(logTag, "UDP transfer queue for device $deviceId is empty. Finishing.")
            transferListeners[deviceId]?.onFinish(deviceId)
            return
        }
        // 检查UDP客户端是否可用
        val clientId = udpClientIds[deviceId]
        if (clientId == null) {
            L.e(logTag, "Cannot process next UDP file, client for $deviceId is not available.")
            val listener = transferListeners[deviceId]
            // Without a client, every queued file is reported as failed with code -1 and the queue
            // is dropped. onFinish is not called on this path.
            for (fileInfo in queue) {
                listener?.let {
                    val statusInfo = FileStatusInfo()
                    statusInfo.setStatus(Status.Failure)
                    statusInfo.setFileId(fileInfo.fileId)
                    statusInfo.setReqType(ReqType.GET)
                    statusInfo.setError(
                        com.calverex.smart.sdk.device.filetrans.Error(-1, "UDP client not available.")
                    )
                    it.onFileTransfer(deviceId, statusInfo)
                }
            }
            fileQueues.remove(deviceId)
            return
        }

        //  从队列中取出下一个文件
        val fileInfo = queue.removeFirst()
        L.i(logTag, "processNextUdpFile next UDP file for device $deviceId: ${fileInfo.fileId}")

        // These two entries must exist before the download starts, because clientCallbackBridge
        // finds the device and listener only through them.
        fileDeviceIds[fileInfo.fileId] = deviceId
        // For example, a device started with TransferMode.Reliable records 2, and any other mode
        // records 1. When no mode is stored, 0 is used.
        val config = retryCounts[deviceId] ?: 0

        fileProgressMap[fileInfo.fileId] = if (config == TransferMode.Reliable.value) {
            2
        } else {
            1
        }

        L.d(logTag, "Starting UDP download for file ${fileInfo.fileId} with mode $config")
        // The fileId is sent as UTF-8 bytes. The file's outcome then arrives through
        // clientCallbackBridge.
        ThingNetworkApi.downloadFileWithMode(
            clientId, fileInfo.fileType, fileInfo.fileId.toByteArray(StandardCharsets.UTF_8), config
        )
    }

    /**
     * It runs again each time a socket is bound, and gives ThingNetworkBinder a lookup from a file
     * name and device to the listener that findListener would choose.
     */
    private fun initNetworkBinder() {
        ThingNetworkBinder.getInstance().init({ fileName, devId ->
            findListener(fileName, devId)
        }, NetworkBinderListener())
    }

    /**
     * query device capability
     */
    fun queryDeviceAbilities(
        devId: String,
        resultCallback: IThingResultCallback<DeviceCapabilities?>,
    ) {
        L.i(logTag, "queryDeviceAbilities: $devId")

        this.devId = devId

        val payload = CommandPacketBuilder.FileRequestEncoder.encodeDeviceAbilitiesRequest()

        scope.launch {
            // The waiter is registered before the send, in the same coroutine, so an answer cannot
            // arrive before it exists.
            registerCallback(capabilityCallbacks, capabilityMutex, devId, resultCallback)

            // expectAck keeps its default of true, so the call waits up to connectTimeoutMs for
            // the answer and fails with the timeout message if none comes.
            publishTransparentData(devId, payload, connectTimeoutMs).onFailure { throwable ->
                val bleTimeout = throwable is IOException && throwable.message == "BLE send timeout"

                completeCallback(
                    devId,
                    ERR_INTERNAL_QUERY,
                    "16001",
                    capabilityMutex,
                    capabilityCallbacks,
                    resultCallback,
                    bleTimeout,
                )
            }
        }
    }

    /**
     * start upload file logic
     */
    fun startFileUpload(session: TransferSession, fileInfo: FileInfoModel) {

        val basePath = session.baseDir?.absolutePath

        // A missing directory or fileId fails the file immediately and moves to the next one
        // without starting a watchdog.
        val target = if (basePath.isNullOrBlank() || fileInfo.fileId.isNullOrBlank()) {
            handleFileTransferError(
                session,
                fileInfo,
                "invalid file path: baseDir=$basePath, fileId=${fileInfo.fileId}",
            )

            return
        } else "$basePath/${fileInfo.fileId}"

        L.d(logTag, "startFileUpload: $target")

        // For example, with baseDir /data/x and fileId f1 the upload path is /data/x/f1.
        val uploadStartTime = System.currentTimeMillis()

        val uploadFinished = AtomicBoolean(false)

        val lastProgressAt = AtomicLong(System.currentTimeMillis())

        val watchdog = scope.launch {
            watchFileUpload(this@FileTransferImpl, uploadFinished, lastProgressAt, session, fileInfo, uploadStartTime)
        }

        uploadFileOverBle(
            session.devId,
            target,
            FileUploadSpeedListener(
                settled = uploadFinished,
                impl = this,
                fileInfo = fileInfo,
                watchdog = watchdog,
                session = session,
                startTime = uploadStartTime,
                filePath = target,
                lastActiveAt = lastProgressAt,
            )
        )

    }

    /**
     * Handles the send result of the delete command (0x14) over TCP.
     */
    private fun onDeleteFileCommandSent(
        devId: String,
        resultCallback: IThingResultCallback<*>,
        seq: Long,
        errorCode: Int,
    ) {
        if (errorCode != 0) {
            L.w(logTag, "$devId delete 0x14 send failed via tcp: seq=$seq errorCode=$errorCode")

            scope.launch {
                apLock.withLock { deleteFileCallbacks.remove(devId) }
            }

            resultCallback.onError("16011", "errorCode: $errorCode")
            return
        }

        L.i(logTag, "$devId delete 0x14 sent via tcp: seq=$seq")

        // The ack timeout guard starts only after a successful send, and reports 16005 if no
        // answer arrives within commandTimeoutMillis.
        startAckTimeoutGuard(devId, commandTimeoutMillis, deleteFileCallbacks, apLock, "16005", "deleteDeviceFile(TCP)")
    }

    /**
     * Stops the transfer of the given files on the chosen channel. The stop command is encoded
     * once; its confirm flag is true only for BLE.
     */
    fun stopTransportFiles(
        devId: String,
        cmdChannel: CmdChannel,
        deleteInfoList: List<FileInfoModel>,
        resultCallback: IThingResultCallback<List<FileResponse>>,
    ) {

        this.devId = devId

        // These files are removed from the pending set first, so a completion that arrives later
        // for any of them reports no statistic.
        deleteInfoList.forEach { i -> pendingFileIds.remove(i.fileId) }

        val payload = CommandPacketBuilder.FileRequestEncoder.encodeStopRequest(
            confirm = cmdChannel == CmdChannel.BLE,
            files = deleteInfoList
        )

        when (cmdChannel) {
            CmdChannel.BLE -> {

                // The BLE branch cancels the live session with forceKill, removes its current and
                // queued files from the pending set, takes a copy of the queue and empties it,
                // stops the data-channel upload, and passes the copy on to stopRemainingFiles.
                val liveSession = activeSession

                liveSession?.cancel(forceKill = true)

                liveSession?.currentFile?.let { pendingFileIds.remove(it.fileId) }

                liveSession?.pendingFiles?.let { list ->
                    list.forEach { pendingFileIds.remove(it.fileId) }
                }

                val pending = liveSession?.pendingFiles?.toList() ?: emptyList()

                liveSession?.pendingFiles?.clear()

                stopBleFileUpload(devId)

                scope.launch {
                    stopRemainingFiles(pending, devId, payload, liveSession, resultCallback)
                }
            }

            // The stop waiter is registered in a launched coroutine before the server check, so
            // the check can fail while registration still runs.
            CmdChannel.AP, CmdChannel.LAN -> {
                scope.launch {
                    registerCallback(fileListCallbacks3, cacheMutex, devId, resultCallback)
                }

                // http server not initialized
                if (!httpServerReady) {
                    L.w(logTag, "http server not init")

                    resultCallback.onError(ERR_NOT_INIT_SERVER, "Not init server")
                    return
                }

                // The send result goes to onStopTransportFilesResult, which either fails at once
                // or starts an ack guard on fileListCallbacks3.
                sendByUdp(payload) { seq: Long, errorCode: Int ->
                    onStopTransportFilesResult(this@FileTransferImpl, resultCallback, devId, seq, errorCode)
                }
            }

            CmdChannel.UDP -> {

                L.i(logTag, "stop $devId trans UDP file")

                val slot = udpClientIds[devId] ?: run {
                    L.e(logTag, "stop error $devId, client is null")

                    resultCallback.onError(ERR_NOT_INIT_SERVER, "UDP mode NOT start")

                    return
                }


                // Setting the flag before the send makes processNextUdpFile clear the queue and
                // finish instead of starting another file.
                activeFlags[devId] = true


                ThingNetworkApi.batchUdpSendRawData(
                    slot,
                    3,
                    payload
                ) { seq: Long, errorCode: Int ->
                    logBatchUdpSendResult(devId, seq, errorCode)
                }

                // The queued files are copied, the queue is cleared, and each copied file is
                // reported as failed with code 16020 "cancelled".
                val pending = fileQueues[devId]?.toList().orEmpty()

                fileQueues[devId]?.clear()

                val listener = transferListeners[devId]

                pending.forEach { file: FileInfoModel ->
                    val fileStatus = FileStatusInfo().apply {
                        status = Status.Failure
                        fileId = file.fileId
                        fileSize = file.fileSize
                        reqType = ReqType.GET
                        fileType = file.fileType
                        progress = 0
                        error = com.calverex.smart.sdk.device.filetrans.Error(16020, "cancelled")
                    }

                    listener?.onFileTransfer(devId, fileStatus)

                }

                val response = mutableListOf<FileResponse>()

                // Each requested file is cancelled in the native client and answered with status 0
                // at once. The result does not wait for the device's 0x15 answer.
                for (file in deleteInfoList) {
                    L.d(logTag, "stopping UDP ${file.fileId}")

                    ThingNetworkApi.cancelDownload(slot, file.fileId)

                    val fileResponse = FileResponse(file.fileType, file.fileId, 0)

                    response.add(fileResponse)

                }

                resultCallback.onSuccess(response)
            }

            CmdChannel.TCP -> {

                L.i(logTag, "stop $devId trans TCP file")

                val slot = tcpClientHandles[devId] ?: run {
                    L.e(logTag, "stop error $devId, tcp client is null")

                    resultCallback.onError(ERR_NOT_INIT_SERVER, "TCP mode NOT start")

                    return
                }

                // This mirrors the UDP branch with the TCP client, the TCP queue, the TCP listener
                // and tcpCancelDownload. The send result is only logged.
                cancelledFiles[devId] = true

                ThingNetworkApi.tcpSendRawData(
                    slot,
                    3,
                    payload
                ) { seq: Long, errorCode: Int ->
                    onTcpCommandSent(this@FileTransferImpl, devId, seq, errorCode)
                }

                val pending = pendingDownloads[devId]?.toList().orEmpty()

                pendingDownloads[devId]?.clear()

                val listener = tcpListeners[devId]

                pending.forEach { file: FileInfoModel ->
                    val fileStatus = FileStatusInfo().apply {
                        status = Status.Failure
                        fileId = file.fileId
                        fileSize = file.fileSize
                        reqType = ReqType.GET
                        fileType = file.fileType
                        progress = 0
                        error = com.calverex.smart.sdk.device.filetrans.Error(16020, "cancelled")
                    }

                    listener?.onFileTransfer(devId, fileStatus)

                }

                val response = mutableListOf<FileResponse>()

                for (file in deleteInfoList) {
                    L.d(logTag, "stopping TCP ${file.fileId}")

                    ThingNetworkApi.tcpCancelDownload(slot, file.fileId)

                    val fileResponse = FileResponse(file.fileType, file.fileId, 0)

                    response.add(fileResponse)

                }

                resultCallback.onSuccess(response)
            }
            else -> {}
        }


    }

    fun getFileTransferConfig(): FileTransferConfig? = config

    /**
     * Mirrors processNextUdpFile for TCP. Every file started here is tagged with channel type 3,
     * so its callbacks go to tcpListeners.
     */
    internal fun processNextTcpFile(devId: String) {
        if (cancelledFiles[devId] == true) {
            L.i(logTag, "TCP transfer cancelled for $devId, skip next file in processNextTcpFile")
            pendingDownloads[devId]?.clear()
            tcpListeners[devId]?.onFinish(devId)
            return
        }
        val queue = pendingDownloads[devId]
        if (queue.isNullOrEmpty()) {
            L.i(logTag, "TCP transfer queue for device $devId is empty. Finishing.")
            tcpListeners[devId]?.onFinish(devId)

            return
        }

        val handle = tcpClientHandles[devId]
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

        val nextTask = queue.removeFirst()
        L.i(logTag, "processNextTcpFile next TCP file for device $devId: ${nextTask.fileId}")

        // Update state for the next file
        fileDeviceIds[nextTask.fileId] = devId
        fileProgressMap[nextTask.fileId] = 3

        val mode = retryCountByDev[devId] ?: 0
        L.d(logTag, "Starting TCP download for file ${nextTask.fileId} with mode $mode")

        ThingNetworkApi.tcpDownloadFileWithMode(
            handle,
            nextTask.fileType,
            nextTask.fileId.toByteArray(StandardCharsets.UTF_8),
            mode,
        )
    }

    /**
     * Used only to label received commands in the log.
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
     * AP and NONE both give "ap".
     */
    private fun getTransferModeName(): String = when (activeTransferMode) {
        ActiveTransferMode.UDP -> "udp"
        ActiveTransferMode.TCP -> "tcp"
        else -> "ap"
    }

    /**
     * The command byte is masked to 0..255 for the log line. Every known answer cancels the
     * device's ack timeout before its handler runs; 0x12 and 0x13 share one handler, and unknown
     * commands are only logged.
     */
    internal suspend fun handleReceive(data: ByteArray, deviceId: String, channel: String) {
        val receiveDataObject = BleTransferSession.PacketParser.parse(data)
        val cmdValue = receiveDataObject.cmd().toInt() and 0xFF
        L.i(logTag, "receive[$channel]: cmd=0x${"%02X".format(cmdValue)}, [${describeCommand(cmdValue)}]")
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
     * With no stored job, the cancel and remove change nothing and only the log line is written.
     */
    fun cancelAckTimeout(deviceId: String) {
        activeJobs[deviceId]?.cancel()
        activeJobs.remove(deviceId)
        L.i(logTag, "Cancelled timeout job for device $deviceId")
    }

    /**
     * Any existing waiter for the same key is replaced.
     */
    internal suspend fun <K, V> registerCallback(
        map: MutableMap<K, V>,
        mutex: Mutex,
        key: K,
        callback: V,
    ) {
        mutex.withLock {
            map[key] = callback
            L.d(logTag, "Registered callback for key $key")
        }
    }

    /**
     * Returns the removed waiter, or null when none was registered. The handlers use null to tell
     * a fire-and-forget ack from a requested one.
     */
    internal suspend fun <K, V : Any> removeCallback(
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
        scope.launch(Dispatchers.Main) {
            removeCallback(callbackMap, callbackMapMutex, deviceId)
            var errorCode = errorCode
            // For example, queryDeviceAbilities passes "16001" as errorCode and "16007" as
            // errorType, so a timeout reports 16007 and any other failure reports 16001.
            if (isTimeout) {
                errorCode = errorType
            }
            L.e(logTag, "Handling BLE error for device $deviceId: errorCode=$errorCode, errorMessage=${BleErrorMessages().getErrorMessage(errorCode)}")
            resultCallback.onError(errorCode, BleErrorMessages().getErrorMessage(errorCode))
        }
    }

    /**
     * Launches ackTimeoutGuard with the map, mutex and code, and stores the job as the device's
     * timeout. A matching answer in handleReceive cancels it through cancelAckTimeout.
     */
    private fun <T> startAckTimeoutGuard(
        devId: String,
        timeoutMs: Long,
        callbackMap: MutableMap<String, IThingResultCallback<T>>,
        mutex: Mutex,
        errorCode: String,
        logTag: String
    ) {
        activeJobs[devId] = scope.launch {
            ackTimeoutGuard(
                timeoutMs = timeoutMs,
                impl = this@FileTransferImpl,
                callbackMap = callbackMap,
                mutex = mutex,
                devId = devId,
                from = logTag,
                errorCode = errorCode,
            )
        }
    }

    /**
     * Returns null when the device plugin is unavailable. Callers then use an empty product id or
     * an empty local key.
     */
    internal fun getDevice(devId: String): DeviceBean? {
        val plugin = PluginManager.service(IThingDevicePlugin::class.java)
        if (plugin != null) {
            return plugin.devListCacheManager.getDev(devId)
        }
        return null
    }

    /**
     * Handles a cancel-transfer ACK (0x15) from device.
     *
     * Completion logic:
     * - If a callback is waiting for the cancel result, completes it.
     * - If no callback waiter exists (fire-and-forget cancel), only logs and does not propagate
     *   the result to business flow.
     */
    private suspend fun handleCancelTransferResponse(deviceId: String, data: Any?) {
        L.i(logTag, "Handling cancel transfer response for device $deviceId")

        // handleReceive has already cancelled the timeout, so this second call normally finds no
        // job and only logs.
        cancelAckTimeout(deviceId)

        // Check if the data is a list, if not, log and return
        if (data !is List<*>) {
            L.e(logTag, "Cancel transfer response for device $deviceId is not a List type")
            removeCallback(fileListCallbacks3, cacheMutex, deviceId)?.onError(errorCode, errorCode)
            return
        }

        // Filter the data to ensure all elements are of type FileResponse, if not, log and return
        val fileResponses = data.filterIsInstance<FileResponse>()

            if (fileResponses.size != data.size) {
                L.e(logTag, "Cancel transfer response for device $deviceId contains non-DeleteOrStopFileAck elements")

                removeCallback(fileListCallbacks3, cacheMutex, deviceId)?.onError(errorCode, errorCode)

                return
            }

        L.i(logTag, "Handling cancel transfer response for device $deviceId: $fileResponses")

        val cb = removeCallback(fileListCallbacks3, cacheMutex, deviceId)
        if (cb != null) {
            cb.onSuccess(fileResponses)
        } else {
            L.i(
                logTag,
                "[fire-and-forget] 0x15 cancel ack from $deviceId: $fileResponses (not propagated to business)"
            )
        }
    }

    /** Gets the list of files on the device. */
    fun getDeviceFilesList(
        devId: String,
        fileRequest: FileRequest,
        resultCallback: IThingResultCallback<List<FileInfoModel?>?>
    ) {
        L.i(logTag, "Getting device files list for device $devId")
        this.devId = devId
        val cmdBytes = CommandPacketBuilder.FileRequestEncoder.encode(fileRequest)
        scope.launch {
            registerCallback(fileListCallbacks, deviceMutex, devId, resultCallback)
            publishTransparentData(devId, cmdBytes, ackTimeoutMs, expectAck = false)
                .onFailure { error ->
                    completeCallback(
                        deviceId = devId,
                        timeoutCode = "16008",
                        errorCode = "16002",
                        cacheMutex = deviceMutex,
                        callbacks = fileListCallbacks,
                        callback = resultCallback,
                        isTimeout = error is IOException && error.message == "BLE send timeout"
                    )
                }
        }
    }

    /**
     * Open the AP of the device to prepare for file transfer in AP mode.
     * @param devId The ID of the device.
     * @param resultCallback The callback to receive the AP information once the device responds.
     */
    fun openDeviceAP(devId: String, resultCallback: IThingResultCallback<APInfo?>) {
        // The answer arrives as command 0x11 within completionTimeoutMs. Send failures report
        // 16009 on timeout and 16003 otherwise.
        this.devId = devId
        val cmdBytes = CommandPacketBuilder.FileRequestEncoder.encode()
        scope.launch {
            registerCallback(apInfoCallbacks, apInfoMutex, devId, resultCallback)
            publishTransparentData(devId, cmdBytes, completionTimeoutMs)
                .onFailure { error ->
                    completeCallback(
                        deviceId = devId,
                        timeoutCode = "16009",
                        errorCode = "16003",
                        cacheMutex = apInfoMutex,
                        callbacks = apInfoCallbacks,
                        callback = resultCallback,
                        isTimeout = error is IOException && error.message == "BLE send timeout"
                    )
                }
        }
    }

    /**
     * ============================== File transfer server management ==============================
     * Starts the local HTTP file server for the AP channel; the other channels need no local
     * file server and report a successful start right away.
     */
    @Synchronized
    fun startFileServer(
        config: FileTransferConfig,
        cmdChannel: CmdChannel,
        resultCallback: FileServerListener
    ) {
        // The config is stored for every channel, before branching. @Synchronized serialises
        // concurrent starts, so config and fileServerListener are written one call at a time.
        this.config = config

        // These values are read only for the log line below; the UDP and TCP sends read them again
        // from config later.
        val deviceIp = config.remoteIpAddress
        val tcpPort = config.tcpRemotePort
        val tcpUdpRemotePort = config.fileRemotePort
        val tcpUdpLocalPort = config.fileLocalPort

        L.i(
            logTag,
            "startFileServer: cmdChannel=$cmdChannel, ip=$deviceIp, tcpPort=$tcpPort, udpRemote=$tcpUdpRemotePort, udpLocal=$tcpUdpLocalPort"
        )

        when (cmdChannel) {
            CmdChannel.AP -> {
                // The stop hook is installed before the server starts, so a stop request can reach
                // onHttpServerStopped.
                ThingNetworkApi.setStopServerListener {
                    onHttpServerStopped()
                }
                fileServerListener = resultCallback
                // The listener is also stored here, before the start result is known, so a stop
                // can be reported even if startHttpServer later fails.
                startHttpServer(resultCallback)
            }
            CmdChannel.UDP, CmdChannel.TCP -> {

                // UDP and TCP clients are created later by sendDeviceFilesWithMode, so at this
                // point there is nothing to start.
                resultCallback.onStart(true, null)
            }
            CmdChannel.LAN,
            CmdChannel.BLE -> {
                L.w(logTag, "startFileServer ignored: cmdChannel=$cmdChannel does not need local file server")
                resultCallback.onStart(true, null)
            }
        }
    }

    /**
     * Records every fileId as pending, then sends on the chosen channel. BLE runs the queue
     * itself, AP asks the device over UDP while the HTTP server moves the data, and UDP and TCP
     * first start a client whose listener then starts the queue. Other channels are only logged.
     */
    fun sendDeviceFilesWithMode(
        devId: String,
        reqType: ReqType,
        baseDir: File,
        files: List<FileInfoModel>,
        cmdChannel: CmdChannel,
        transferMode: TransferMode,
        fileTransferListener: FileTransferListener
    ) {
        this.devId = devId
        this.baseDir = baseDir
        this.fileTransferListener = fileTransferListener

        files.forEach {
            pendingFileIds.add(it.fileId)
        }

        when (cmdChannel) {
            CmdChannel.BLE -> {
                L.i(logTag, "send by BLE")
                sendViaBle(devId, baseDir, fileTransferListener, files)
            }

            CmdChannel.AP -> {
                L.i(logTag, "send by AP")
                ThingNetworkApi.setUploadDir(baseDir.absolutePath)
                // The files are cached by name so httpListener can map the server's file names
                // back to their models.
                files.forEach { fileInfoCache[it.fileName] = it }
                // Sends only when the server is ready and a UDP session is set
                if (httpServerReady && udpSessionId != -1L) {
                    val cmd = CommandPacketBuilder.FileRequestEncoder.encodeFileRequest(reqType, false, files)
                    sendByUdp(cmd) { seq, errorCode -> ignoreResult(seq, errorCode) }
                }
            }

            CmdChannel.UDP -> {
                // UDP mode - start UDP transfer
                L.d(
                    logTag,
                    "localKey: , remoteIp: ${config?.remoteIpAddress}" +
                            ", remotePort: ${config?.fileRemotePort}" +
                            ", localPort: ${config?.fileLocalPort}" +
                            ", fileDir: ${baseDir.absolutePath}"
                )

                // A missing config gives an empty address and ports of 0, and a missing device
                // gives an empty key. createClient then decides whether the client is valid.
                startUdpMode(
                    devId,
                    UdpModeConfig(
                        aesKey = getDevice(devId)?.localKey ?: "",
                        remoteIpAddress = config?.remoteIpAddress ?: "",
                        remoteUdpPort = config?.fileRemotePort ?: 0,
                        localUdpPort = config?.fileLocalPort ?: 0,
                        fileDir = baseDir.absolutePath,
                        networkHandle = config?.networkHandle ?: 0,
                    ),
                    transferMode.value,
                    object : UdpModeListener {
                        // The batch starts only when the mode started, the client is present and
                        // the list is not empty; each failure ends with onFinish. Because the
                        // listener is an argument of startUdpMode, this runs after the client
                        // creation that startUdpMode performs.
                        override fun onStart(result: Boolean, message: String?) {
                            L.d(logTag, "UDP mode start: $result, message: $message")
                            if (!result) {
                                L.e(
                                    logTag,
                                    "UDP mode failed to start. Aborting file transfer."
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            L.i(logTag, "start UDP transfer $devId")
                            if (udpClientIds[devId] == null) {
                                L.e(
                                    logTag,
                                    "device: $devId UDP is NULL, can not start"
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            if (files.isEmpty()) {
                                L.w(
                                    logTag,
                                    "UDP transfer requested with an empty file list for device $devId."
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            // The stop flag from an earlier stop is cleared so the new batch is
                            // not skipped.
                            activeFlags.remove(devId)
                            transferListeners[devId] = fileTransferListener
                            fileQueues[devId] = ArrayDeque(files)
                            processNextUdpFile(devId)
                        }

                        override fun onStopped() {
                            L.e(logTag, "UDP mode is stop")
                        }
                    },
                )
            }

            CmdChannel.TCP -> {
                // TCP mode - start TCP transfer
                L.d(
                    logTag,
                    "TCP localKey: , remoteIp: ${config?.remoteIpAddress}" +
                            ", tcpRemotePort: ${config?.tcpRemotePort}" +
                            ", fileDir: ${baseDir.absolutePath}"
                )

                // Mirrors the UDP branch with TcpModeConfig and the TCP maps, and runs
                // processNextTcpFile once the client is connected.
                startTcpMode(
                    devId,
                    TcpModeConfig(
                        aesKey = getDevice(devId)?.localKey ?: "",
                        remoteIpAddress = config?.remoteIpAddress ?: "",
                        remotePort = config?.tcpRemotePort ?: 0,
                        fileDir = baseDir.absolutePath,
                        networkHandle = config?.networkHandle ?: 0,
                    ),
                    transferMode.value,
                    object : UdpModeListener {
                        override fun onStart(result: Boolean, message: String?) {
                            L.d(logTag, "TCP mode start: $result, message: $message")
                            if (!result) {
                                L.e(
                                    logTag,
                                    "TCP mode failed to start. Aborting file transfer."
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            L.i(logTag, "start TCP transfer $devId")
                            if (tcpClientHandles[devId] == null) {
                                L.e(
                                    logTag,
                                    "device: $devId TCP client is NULL, can not start"
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            if (files.isEmpty()) {
                                L.w(
                                    logTag,
                                    "TCP transfer requested with an empty file list for device $devId."
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            cancelledFiles.remove(devId)
                            tcpListeners[devId] = fileTransferListener
                            pendingDownloads[devId] = ArrayDeque(files)
                            processNextTcpFile(devId)
                        }

                        override fun onStopped() {
                            L.e(logTag, "TCP mode is stop")
                        }
                    }
                )
            }

            else -> {
                L.e(logTag, "unSupport: $cmdChannel")
            }
        }
    }

    /**
     * A send using TransferMode.Normal.
     */
    fun sendDeviceFiles(
        devId: String,
        reqType: ReqType,
        baseDir: File,
        files: List<FileInfoModel>,
        cmdChannel: CmdChannel,
        fileTransferListener: FileTransferListener
    ) {
        sendDeviceFilesWithMode(devId, reqType, baseDir, files, cmdChannel, TransferMode.Normal, fileTransferListener)
    }

    /**
     * Starts a BLE batch. An empty list finishes at once. Otherwise the batch becomes the active
     * session and its first file starts.
     */
    fun sendViaBle(
        devId: String,
        baseDir: File,
        listener: FileTransferListener?,
        files: List<FileInfoModel>
    ) {
        if (files.isEmpty()) {
            L.w(logTag, "sendBLE: File list is empty for device $devId.")
            listener?.onFinish(devId)
            return
        }

        // Replace any still-running session with the current request and mark
        // the old session as cancelled, failing its pending files.
        val previousSession = activeSession
        // Only a live session that still has queued files is replaced. Its file in flight is left
        // alone, while its queued files are reported as failed with errorCodeCancel.
        if (previousSession != null && !previousSession.isCancelled && previousSession.pendingFiles.isNotEmpty()) {
            val superseded = previousSession.pendingFiles.toList()
            previousSession.pendingFiles.clear()
            previousSession.isCancelled = true
            L.w(
                logTag,
                "sendBLE: previous BLE session superseded for ${previousSession.devId}, drop ${superseded.size} pending files"
            )
            superseded.forEach { fileInfoModel ->
                pendingFileIds.remove(fileInfoModel.fileId)
                previousSession.listener?.onFileTransfer(
                    previousSession.devId,
                    FileStatusInfo().apply {
                        status = Status.Failure
                        fileId = fileInfoModel.fileId
                        fileSize = fileInfoModel.fileSize
                        reqType = ReqType.PUT
                        fileType = fileInfoModel.fileType
                        progress = 0
                        error = Error(errorCodeCancel, "superseded by a new sendDeviceFiles call")
                    }
                )
            }
        }

        // The queue is copied into a new ArrayDeque, so the caller's list is never consumed.
        val session = TransferSession(devId, baseDir, listener, ArrayDeque(files))
        activeSession = session
        processNextBleFile(session)
    }

    /**
     * While the device is offline, every code counts as retryable. While it is online, only the
     * listed codes do; for example, busyErrorCode, 16018, is retryable and 500 is not.
     */
    fun isRetryableError(code: Int, devId: String): Boolean {
        if (!isBleLocalOnline(devId)) return true
        return code == -1 ||
                code == -2 ||
                code == 16010 ||
                code == -6004 ||
                code == 10001 ||
                code == busyErrorCode
    }

    /**
     * isCancelled makes this run at most once per session. Each queued file is reported as failed
     * with the given code, 16016 by default, and then onFinish is called once.
     */
    fun abortRemainingBleFiles(
        session: TransferSession,
        reason: String,
        errorCode: Int = chunkSize2
    ) {
        if (session.isCancelled) return
        session.isCancelled = true

        val remaining = session.pendingFiles.toList()
        session.pendingFiles.clear()
        L.w(logTag, "abortRemainingBleFiles for ${session.devId}: $reason, abort ${remaining.size} remaining files")

        remaining.forEach { fileInfoModel ->
            pendingFileIds.remove(fileInfoModel.fileId)
            session.listener?.onFileTransfer(
                session.devId,
                FileStatusInfo().apply {
                    status = Status.Failure
                    fileId = fileInfoModel.fileId
                    fileSize = fileInfoModel.fileSize
                    reqType = ReqType.PUT
                    fileType = fileInfoModel.fileType
                    progress = 0
                    error = Error(errorCode, reason)
                }
            )
        }

        session.listener?.onFinish(session.devId)
    }

    /**
     * Runs after each file finishes or fails. It stops on cancel, finishes on an empty queue, and
     * aborts the rest when the BLE channel is offline; otherwise it makes the head of the queue
     * the current file.
     */
    fun processNextBleFile(session: TransferSession) {
        if (session.isCancelled) {
            L.i(logTag, "sendBLE: BLE transfer cancelled for ${session.devId}, skip next file")
            session.listener?.onFinish(session.devId)
            return
        }
        if (session.pendingFiles.isEmpty()) {
            L.i(logTag, "sendBLE: All files processed for ${session.devId}")
            session.listener?.onFinish(session.devId)
            return
        }

        // Check the channel before each next file; if it's offline, don't start
        // a new file and abort the remaining entries.
        if (!isBleLocalOnline(session.devId)) {
            abortRemainingBleFiles(session, "BLE channel unavailable, remaining files aborted")
            return
        }

        val fileInfo = session.pendingFiles.removeFirst()
        session.currentFile = fileInfo
        L.i(logTag, "[processNextBleFile] devId:${session.devId}, fileId:${fileInfo.fileId}")
        sendFileInfoCommand(session, fileInfo)
    }

    /**
     * Builds a PUT request for one file with the BLE flag set, and sends it while holding
     * deviceMutex. The session is checked again inside the lock, so a cancel that lands before the
     * send stops it.
     */
    fun sendFileInfoCommand(session: TransferSession, fileInfo: FileInfoModel) {
        val cmdBytes = CommandPacketBuilder.FileRequestEncoder.encodeFileRequest(ReqType.PUT, true, listOf(fileInfo))
        scope.launch {
            deviceMutex.withLock {
                if (session.isCancelled) {
                    L.i(logTag, "processNextBleFile sendFileInfoCommand: session cancelled, skip")
                    return@launch
                }
                FileTransferChannel.instance.sendBytes(
                    session.devId,
                    cmdBytes,
                    bleResponse(session, fileInfo)
                )
            }
        }
    }

    // Reports a failed BLE transfer once per pending file, unless the session was cancelled.
    fun reportBleTransferFailure(
        session: TransferSession,
        fileInfo: FileInfoModel,
        startTime: Long,
        errorMessage: String
    ) {
        if (session.isCancelled) {
            L.i(logTag, "reportBleTransferFailure ignored: session cancelled for ${session.devId}, fid=${fileInfo.fileId}")
            return
        }
        if (!pendingFileIds.remove(fileInfo.fileId)) return
        val duration = (System.currentTimeMillis() - startTime) / 1000.0
        FileTransferStatHelper.reportFailure(
            session.devId, getDevice(session.devId)?.productId ?: "", fileInfo.fileId, 0, fileInfo.fileSize.toLong(), duration, errorMessage
        )
    }

    /**
     * Reports the file as a failed PUT with the given code, 1 by default, and always moves on to
     * the next file.
     */
    fun handleFileTransferError(
        session: TransferSession,
        fileInfo: FileInfoModel,
        errorMessage: String,
        errorCode: Int = 1
    ) {
        L.e(
            logTag,
            "[handleFileTransferError] devId:${session.devId}, " +
                    "fileId: ${fileInfo.fileId}, error:$errorMessage"
        )
        session.listener?.onFileTransfer(
            session.devId,
            FileStatusInfo().apply {
                status = Status.Failure
                fileId = fileInfo.fileId
                fileSize = fileInfo.fileSize
                reqType = ReqType.PUT
                fileType = fileInfo.fileType
                error = Error(errorCode, errorMessage)
            }
        )
        processNextBleFile(session)
    }

    /**
     * A missing plugin is reported to the listener as -1 and a missing manager as -2. Otherwise
     * the outcome of the upload comes from the BLE manager through callback.
     */
    fun uploadFileOverBle(
        devId: String,
        filePath: String,
        callback: DataCustomChannelSpeedListener,
    ) {
        val iThingBlePlugin = PluginManager.service(IThingBlePlugin::class.java)
        if (iThingBlePlugin == null) {
            L.e(logTag, "[bleFileUpload] iThingBlePlugin is NULL")
            callback.onFail(-1, "iThingBlePlugin is NULL")
            return
        }

        val bleManager = iThingBlePlugin.getThingBleManager()
        if (bleManager == null) {
            L.e(logTag, "[bleFileUpload] bleManager is NULL")
            callback.onFail(-2, "bleManager is NULL")
            return
        }

        // Ask the BLE manager to start a type 1 data channel upload of filePath
        bleManager.postDataChannel(
            mapOf(
                "devId" to devId,
                "command" to "start",
                "type" to 1,
                "filePath" to filePath,
            ),
            callback,
        )
        L.d(logTag, "[bleFileUpload] bleManager.postDataChannel start 0x12")
        return
    }

    /**
     * When the server is not ready, it is started with the stored listener first. The payload is
     * sent with whatever udpSessionId is current, even if that start failed.
     */
    fun sendByUdp(
        data: ByteArray,
        sendCallback: SendUdpCallback,
    ) {
        if (!httpServerReady) {
            startHttpServer(fileServerListener)
        }
        val sendUdpPayload = ThingNetworkApi.sendUdpPayload(udpSessionId, data, sendCallback)
        L.i(logTag, "sendByUdp: seq:$sendUdpPayload")
        return
    }

    fun setTransferConfig(config: FileTransferConfig?) {
        this.config = config
    }

    /**
     * Starts the HTTP server, opens the UDP command session and binds its socket to the network
     * chosen by resolveNetworkHandle. Any exception along the way is reported through the listener
     * and stops the start.
     */
    fun startHttpServer(fileServerListener: FileServerListener?) {
        val cfg = config
        if (cfg == null) {
            L.e(logTag, "config is null")
            return
        }
        val dir = baseDir
        // A missing baseDir is only logged and does not stop the startup below; an AP send sets
        // the upload dir itself.
        if (dir != null) {
            ThingNetworkApi.setUploadDir(dir.absolutePath)
        } else {
            L.w(logTag, "baseDir is null")
        }
        val initResult: Long
        try {
            // Restart the transport if the server is already running
            if (httpServerReady) {
                // A running server is first closed, which also destroys the old UDP session and
                // clears httpServerReady.
                closeTransport()
            }
            initResult = ThingNetworkApi.startServer(
                cfg.pskKey,
                cfg.pskId,
                cfg.httpPort,
                cfg.httpServerTimeout.toLong(),
                httpListener,
            )
            udpSessionId =
                ThingNetworkApi.initUdpSession(
                    cfg.localUdpPort,
                    cfg.udpSecureKey.toByteArray(),
                    cfg.remoteIpAddress,
                    cfg.remoteUdpPort,
                    udpListener,
                )
            val udpSock = ThingNetworkApi.getUdpSock(udpSessionId)
            L.i(logTag, "udpSock: $udpSock")
            initNetworkBinder()
            val networkHandle =
                resolveNetworkHandle(
                    cfg.remoteIpAddress,
                    cfg.networkHandle,
                )
            ThingNetworkBinder.getInstance().bindNetwork(networkHandle, udpSock)
            L.i(logTag, "init http server result : $initResult, udp sessionId : $udpSessionId")
        } catch (e: Throwable) {
            L.e(logTag, "init http server failed result : ${e.message}")
            fileServerListener?.onStart(false, "init http server failed: ${e.message}")
            return
        }
        // Only a result of zero or more counts as a start. The listener is stored only then, so a
        // failed start leaves the previous listener in place.
        if (initResult >= 0L) {
            httpServerReady = true
            L.i(logTag, "init http server success")
            fileServerListener?.onStart(true, null)
            this.fileServerListener = fileServerListener
            return
        } else {
            L.e(logTag, "init http server failed: $initResult")
            fileServerListener?.onStart(false, "init http server failed: $initResult")
            return
        }
    }

    /**
     * Deletes files through the chosen channel. The waiter is registered in a launched coroutine
     * first, and every early failure removes it again. The device answers with command 0x14, which
     * handleDeleteFileResponse completes.
     */
    fun deleteDeviceFile(
        devId: String,
        cmdChannel: CmdChannel,
        deleteInfoList: List<FileInfoModel>,
        resultCallback: IThingResultCallback<List<FileResponse>>,
    ) {
        L.i(logTag, "deleteDeviceFile: devId:$devId, cmdChannel:$cmdChannel, deleteInfoList:$deleteInfoList")
        this.devId = devId
        val request = CommandPacketBuilder.FileRequestEncoder.encodeDeleteRequest(cmdChannel == CmdChannel.BLE, deleteInfoList)
        scope.launch {
            registerCallback(deleteFileCallbacks, apLock, devId, resultCallback)
        }
        when (cmdChannel) {
            CmdChannel.BLE -> {
                val requestData = request
                // The delete timeout is passed as the BLE wait time; a timeout reports 16012 and
                // any other send failure reports 16006.
                val sequence = commandTimeoutMillis
                scope.launch {
                    // A BLE send timeout is reported with its own flag
                    publishTransparentData(devId, requestData, sequence).onFailure { throwable ->
                        completeCallback(
                            devId,
                            "16012",
                            "16006",
                            apLock,
                            deleteFileCallbacks,
                            resultCallback,
                            throwable is IOException && throwable.message == "BLE send timeout",
                        )
                    }
                }
                return
            }
            CmdChannel.UDP -> {
                // Without a UDP client the call fails with 16014 and nothing is sent.
                val clientId = udpClientIds[devId]
                if (clientId == null) {
                    L.e(logTag, "deleteDeviceFile(UDP): udp client not found for $devId")
                    scope.launch {
                        removeCallback(deleteFileCallbacks, apLock, devId)
                    }
                    resultCallback.onError("16014", "UDP mode NOT start")
                    return
                }
                ThingNetworkApi.batchUdpSendRawData(clientId, 3, request) { seq, errorCode ->
                    onBatchUdpDeleteResult(devId, resultCallback, seq, errorCode)
                }
                return
            }
            CmdChannel.TCP -> {
                val clientId = tcpClientHandles[devId]
                if (clientId == null) {
                    L.e(logTag, "deleteDeviceFile(TCP): tcp client not found for $devId")
                    scope.launch {
                        removeCallback(deleteFileCallbacks, apLock, devId)
                    }
                    resultCallback.onError("16014", "TCP mode NOT start")
                    return
                }
                ThingNetworkApi.tcpSendRawData(clientId, 3, request) { seq, errorCode ->
                    onDeleteFileCommandSent(devId, resultCallback, seq, errorCode)
                }
                return
            }
            else -> {
                // AP and LAN need the HTTP server. Without it the waiter is removed and 16014 is
                // reported.
                if (!httpServerReady) {
                    L.w(logTag, "http server not init")
                    scope.launch {
                        removeCallback(deleteFileCallbacks, apLock, devId)
                    }
                    resultCallback.onError("16014", "Not init server")
                    return
                }
                sendByUdp(request) { seq, errorCode ->
                    handleDeleteFileResult(resultCallback, devId, seq, errorCode)
                }
                return
            }
        }
    }

    /**
     * A successful batch UDP send starts the delete ack guard with code 16005. A failed send
     * removes the waiter and reports 16011 at once.
     */
    private fun onBatchUdpDeleteResult(
        devId: String,
        resultCallback: IThingResultCallback<List<FileResponse>>,
        seq: Long,
        errorCode: Int,
    ) {
        if (errorCode == 0) {
            L.i(logTag, "$devId delete 0x14 sent via batchUdp: seq=$seq")
            startAckTimeoutGuard(
                devId,
                commandTimeoutMillis,
                deleteFileCallbacks,
                apLock,
                "16005",
                "deleteDeviceFile(UDP)",
            )
            return
        }

        L.w(logTag, "$devId delete 0x14 send failed via batchUdp: seq=$seq errorCode=$errorCode")
        scope.launch {
            removeCallback(deleteFileCallbacks, apLock, devId)
        }
        resultCallback.onError("16011", "errorCode: $errorCode")
        return
    }

    /**
     * Sends the close-AP command and stops the client mode. On UDP, TCP, AP and LAN, success is
     * reported immediately with a fixed APInfo, without waiting for the send result or a device
     * answer.
     */
    fun closeDeviceAp(
        devId: String,
        cmdChannel: CmdChannel,
        resultCallback: IThingResultCallback<APInfo?>,
    ) {
        this.devId = devId
        L.i(
            logTag,
            "closeDeviceAp: devId:" + devId + ", cmdChannel:" + cmdChannel
        )
        when (cmdChannel) {
            CmdChannel.UDP -> {
                val fd = udpClientIds[devId]
                if (fd != null) {
                    val cmdData =
                        CommandPacketBuilder.FileRequestEncoder.encodeApControl(false)
                    ThingNetworkApi.batchUdpSendRawData(fd, 3, cmdData) { seq, errorCode ->
                        onCloseApSent(this@FileTransferImpl, seq, errorCode)
                    }
                    // The mode is stopped only after retryDelayMs, so the client is still alive
                    // while the command is being sent.
                    scope.launch {
                        delay(retryDelayMs)
                        stopUdpMode(devId)
                    }
                } else {
                    L.w(logTag, "closeDeviceAp(UDP): udp client not found for $devId")
                    stopUdpMode(devId)
                }
                resultCallback.onSuccess(APInfo(true, "", 1))
            }
            CmdChannel.TCP -> {
                val fd = tcpClientHandles[devId]
                if (fd != null) {
                    val cmdData =
                        CommandPacketBuilder.FileRequestEncoder.encodeApControl(false)
                    ThingNetworkApi.tcpSendRawData(fd, 3, cmdData) { seq, errorCode ->
                        logTcpSendResult(seq, errorCode)
                    }
                    scope.launch {
                        delay(retryDelayMs)
                        stopTcpMode(devId)
                    }
                } else {
                    L.w(logTag, "closeDeviceAp(TCP): tcp client not found for $devId")
                    stopTcpMode(devId)
                }
                resultCallback.onSuccess(APInfo(true, "", 1))
            }
            // BLE has no close-AP path and fails with 16012.
            CmdChannel.BLE -> {
                L.e(logTag, "closeTransport: NOT SUPPORT")
                resultCallback.onError("16012", "NOT SUPPORT")
            }
            else -> {
                val cmdData =
                    CommandPacketBuilder.FileRequestEncoder.encodeApControl(false)
                // UDP mode is stopped before the server check, so it stops even when the command
                // cannot be sent.
                stopUdpMode(devId)
                L.i(logTag, "closeDeviceAp: stop UDP mode for device $devId")
                if (!httpServerReady) {
                    L.w(logTag, "http server not init")
                    resultCallback.onError("16014", "Not init server")
                    return
                }
                sendByUdp(cmdData) { seq, errorCode ->
                    ignoreResult(seq, errorCode)
                }
                resultCallback.onSuccess(APInfo(true, "", 1))
            }
        }
    }

    /**
     * Opens a UDP client for one device. Only one client mode may be active at a time, and any
     * existing client of the same device is destroyed first. The client is recorded, the mode set
     * to UDP and the listener told only when createClient returns a positive handle.
     */
    fun startUdpMode(
        devId: String,
        udpConfig: UdpModeConfig,
        transferMode: Int,
        listener: UdpModeListener,
    ) {
        synchronized(this) {
            L.i(
                logTag,
                "start open " + devId + " UDP mode, config: " + udpConfig + ", mode: " + transferMode
            )
            // The synchronized block only covers launching the coroutine; the real work is
            // serialized by modeMutex, so overlapping calls run one after another.
            scope.launch {
                modeMutex.withLock {
                    // While another mode holds the native layer, the listener is told it is busy
                    // and nothing is created.
                    if (activeTransferMode != ActiveTransferMode.NONE) {
                        L.e(
                            logTag,
                            "start UDP mode error, $activeTransferMode is running"
                        )
                        launch(Dispatchers.Main) { notifyUdpModeBusy(listener) }
                        return@withLock
                    }
                    if (udpClientIds.containsKey(devId)) {
                        L.w(
                            logTag,
                            "device " + devId + " client is exists, destroy old client first"
                        )
                        val oldFd = udpClientIds[devId]!!
                        ThingNetworkApi.destroyClient(oldFd)
                        udpClientIds.remove(devId)
                    }
                    // The mode is stored before the client exists; processNextUdpFile reads it
                    // later.
                    retryCounts[devId] = transferMode
                    ThingNetworkApi.setUdpFileDir(udpConfig.fileDir)
                    ThingNetworkApi.setUploadDir(udpConfig.fileDir)
                    val fd = ThingNetworkApi.createClient(
                        udpConfig.aesKey.toByteArray(Charsets.UTF_8),
                        udpConfig.localUdpPort,
                        udpConfig.remoteIpAddress,
                        udpConfig.remoteUdpPort,
                        udpConfig.fileDir,
                        clientCallbackBridge,
                        30,
                    )
                    if (fd > 0) {
                        L.i(logTag, "$devId create client success: $fd")
                        // Bind the batch UDP socket to the network handle resolved for the remote address
                        val batchSock = ThingNetworkApi.getBatchUdpSock(fd)
                        // A batch socket of -1 skips binding to a network, and the client is still
                        // used.
                        if (batchSock >= 0) {
                            initNetworkBinder()
                            val magicSeq = resolveNetworkHandle(udpConfig.remoteIpAddress, udpConfig.networkHandle)
                            ThingNetworkBinder.getInstance().bindNetwork(magicSeq, batchSock)
                            L.i(logTag, "$devId bindNetwork batchUdp fd=$batchSock handle=$magicSeq (business=${udpConfig.networkHandle})")
                        } else {
                            L.w(logTag, "$devId getBatchUdpSock returned -1, skip bindNetwork")
                        }
                        ThingNetworkApi.batchUdpSetRawDataCallback(fd, udpListener)
                        udpClientIds[devId] = fd
                        activeTransferMode = ActiveTransferMode.UDP
                        launch(Dispatchers.Main) { notifyUdpModeStarted(listener) }
                    } else {
                        L.e(logTag, "$devId create client error: $fd")
                        activeTransferMode = ActiveTransferMode.NONE
                        launch(Dispatchers.Main) {
                            notifyUdpModeError(listener, fd)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the send result of an AP or LAN delete. A failure removes the waiter and reports
     * 16011, and a success starts the 16005 ack guard.
     */
    private fun handleDeleteFileResult(
        resultCallback: IThingResultCallback<*>,
        devId: String,
        seq: Long,
        errorCode: Int
    ) {
        if (errorCode != 0) {
            L.w(
                logTag,
                "send deleteDeviceFile error: seq:" + seq + ", errorCode:" + errorCode
            )
            scope.launch { removeCallback(deleteFileCallbacks, apLock, devId) }
            resultCallback.onError("16011", "errorCode: $errorCode")
        } else {
            L.i(logTag, "send deleteDeviceFile cmd success: seq:$seq")
            startAckTimeoutGuard(
                devId,
                commandTimeoutMillis,
                deleteFileCallbacks,
                apLock,
                "16005",
                "deleteDeviceFile(AP/LAN)"
            )
        }
    }

    /**
     * Only logs the result of sending a UDP stop; the caller already returned its answer.
     */
    private fun logBatchUdpSendResult(devId: String, seq: Long, errorCode: Int) {
        L.i(
            logTag,
            devId + " 0x15 sent via batchUdp: seq=" + seq + " errorCode=" + errorCode
        )
    }

    private fun logTcpSendResult(seq: Long, errorCode: Int) {
        L.i(
            logTag,
            "closeDeviceAp(TCP) 0x11 sent: seq=$seq errorCode=$errorCode"
        )
    }

    /**
     * Opens a TCP client for one device. After creating the client it gets the socket, binds it to
     * a network and connects. The handle is stored and the mode set to TCP only after
     * tcpStartConnect returns 0; every failure destroys the client and resets the mode.
     */
    fun startTcpMode(
        devId: String,
        tcpConfig: TcpModeConfig,
        transferMode: Int,
        listener: UdpModeListener?
    ) {
        synchronized(this) {
            L.i(logTag, "start open $devId TCP mode, config: $tcpConfig, mode: $transferMode")
            scope.launch {
                modeMutex.withLock {
                    if (this@FileTransferImpl.activeTransferMode != ActiveTransferMode.NONE) {
                        L.e(logTag, "start TCP mode error, ${this@FileTransferImpl.activeTransferMode} is running")
                        launch(Dispatchers.Main) {
                            listener?.let { notifyOtherModeRunning(it) }
                        }
                        // Returning from the launch here also leaves the withLock block, so the
                        // lock is released.
                        return@launch
                    }
                    if (tcpClientHandles.containsKey(devId)) {
                        L.w(logTag, "device $devId tcp client exists, destroy old client first")
                        val oldId = tcpClientHandles[devId]!!
                        ThingNetworkApi.destroyTcpClient(oldId)
                        tcpClientHandles.remove(devId)
                    }
                    retryCountByDev[devId] = transferMode
                    ThingNetworkApi.setUdpFileDir(tcpConfig.fileDir)
                    ThingNetworkApi.setUploadDir(tcpConfig.fileDir)
                    val aesKeyBytes = tcpConfig.aesKey.toByteArray()
                    val clientId = ThingNetworkApi.createTcpClient(
                        aesKeyBytes,
                        tcpConfig.remoteIpAddress,
                        tcpConfig.remotePort,
                        tcpConfig.fileDir,
                        clientCallbackBridge,
                        30
                    )
                    if (clientId > 0L) {
                        L.i(logTag, "$devId create tcp client success: $clientId")
                        val tcpFd = ThingNetworkApi.getTcpSock(clientId)
                        // A negative socket means the client is destroyed before any connect is
                        // attempted.
                        if (tcpFd < 0) {
                            L.e(logTag, "$devId getTcpSock failed")
                            ThingNetworkApi.destroyTcpClient(clientId)
                            activeTransferMode = ActiveTransferMode.NONE
                            launch(Dispatchers.Main) {
                                listener?.let { notifyGetTcpSockFailed(it) }
                            }
                        } else {
                            initNetworkBinder()
                            val networkHandle = resolveNetworkHandle(
                                tcpConfig.remoteIpAddress, tcpConfig.networkHandle
                            )
                            ThingNetworkBinder.getInstance()
                                .bindNetwork(networkHandle, tcpFd)
                            L.i(
                                logTag,
                                "$devId bindNetwork tcp fd=$tcpFd handle=$networkHandle " +
                                    "(business=${tcpConfig.networkHandle})"
                            )
                            val connectResult = ThingNetworkApi.tcpStartConnect(clientId)
                            if (connectResult != 0) {
                                L.e(
                                    logTag,
                                    "$devId tcpStartConnect failed rc=$connectResult"
                                )
                                ThingNetworkApi.destroyTcpClient(clientId)
                                activeTransferMode = ActiveTransferMode.NONE
                                launch(Dispatchers.Main) {
                                    listener?.let { notifyTcpConnectFailed(it, connectResult) }
                                }
                            } else {
                                ThingNetworkApi.tcpSetRawDataCallback(
                                    clientId, udpListener
                                )
                                tcpClientHandles[devId] = clientId
                                activeTransferMode = ActiveTransferMode.TCP
                                launch(Dispatchers.Main) {
                                    listener?.let { notifyTcpModeStarted(it) }
                                }
                            }
                        }
                    } else {
                        L.e(logTag, "$devId create tcp client error: $clientId")
                        activeTransferMode = ActiveTransferMode.NONE
                        launch(Dispatchers.Main) {
                            listener?.let { notifyTcpModeError(it, clientId) }
                        }
                    }
                }
            }
        }
    }

    // Prefers the caller's network handle, else looks one up for the remote address.
    private fun resolveNetworkHandle(remoteIpAddress: String?, preferredNetworkHandle: Long): Long {
        if (preferredNetworkHandle > 0L) return preferredNetworkHandle
        return NetworkHandleResolver.resolve(
            ThingSmartSdk.getApplication(),
            remoteIpAddress ?: ""
        )
    }

    /**
     * One BLE batch. pendingFiles is consumed from the front by processNextBleFile, currentFile is
     * the file in flight, and isCancelled stops further files and further failure reports.
     */
    class TransferSession(
        val devId: String,
        val baseDir: File?,
        val listener: FileTransferListener?,
        val pendingFiles: ArrayDeque<FileInfoModel>
    ) {
        @Volatile var isBusy = false
        @Volatile var currentFile: FileInfoModel? = null
        @Volatile var retryCount = 0
        @Volatile var isCancelled = false
        @Volatile private var speed = 0

        /** Cancels the session: no further file starts; a forced cancel also ends the one in flight. */
        fun cancel(forceKill: Boolean) {
            isCancelled = true
            if (forceKill) isBusy = false
        }

        /**
         * The speed is stored here and read back through getSpeed.
         */
        fun updateSpeed(speed: Int) {
            this.speed = speed
        }

        fun getSpeed(): Int = speed
    }

    companion object {
        private const val ERR_INTERNAL_QUERY = "16007"

        private const val ERR_NOT_INIT_SERVER = "16014"


        /**
         * A failed send drops the stale waiter and reports 16012. A successful one waits
         * ackTimeoutMs for the device's 0x15 answer on fileListCallbacks3 and reports 16006 if
         * none arrives.
         */
        fun <T> onStopTransportFilesResult(
            impl: FileTransferImpl,
            resultCallback: IThingResultCallback<T>,
            devId: String,
            seq: Long,
            errorCode: Int,
        ) {
            if (errorCode != 0) {
                L.w(impl.logTag, "send stopTransportFiles error: seq:$seq, errorCode:$errorCode")
                impl.scope.launch {
                    impl.removeStaleCallback(devId)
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

        /**
         * Only logs the TCP stop send; stopTransportFiles has already answered the caller.
         */
        fun onTcpCommandSent(
            impl: FileTransferImpl,
            devId: String,
            seq: Long,
            errorCode: Int,
        ) {
            L.i(impl.logTag, "$devId 0x15 sent via tcp: seq=$seq errorCode=$errorCode")
        }

        /**
         * Only logs the UDP close-AP send; closeDeviceAp has already reported success.
         */
        fun onCloseApSent(
            impl: FileTransferImpl,
            seq: Long,
            errorCode: Int,
        ) {
            L.i(impl.logTag, "closeDeviceAp(UDP) 0x11 sent: seq=$seq errorCode=$errorCode")
        }

        /**
         * Looks up the platform Network for a handle through ThingNetworkBinder, using the
         * application context.
         */
        @JvmStatic
        fun getNetworkByHandle(networkHandle: Long): Network? {
            return ThingNetworkBinder.findNetworkByHandle(ThingSmartSdk.getApplication(), networkHandle)
        }

        // Result callback whose outcome is deliberately ignored.
        @JvmStatic
        fun ignoreResult(seq: Long, errorCode: Int) {
        }

    }
}
