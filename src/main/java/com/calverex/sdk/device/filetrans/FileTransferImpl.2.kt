package com.calverex.sdk.device.filetrans

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FileTransferImpl {
    var fileTransferListener: FileTransferListener? = null
    private var baseDir: File? = null
    var serverListener: FileServerListener? = null

    var httpServerReady: Boolean = false

    private var currentDevId: String? = null

    // Mutex protecting shared transfer maps and mode switching.
    private val transferLock = Mutex()

    // UDP clients keyed by devId.
    private val udpClientIds: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    // UDP listeners keyed by devId.
    private val transferListeners: ConcurrentHashMap<String, FileTransferListener> = ConcurrentHashMap()
    // UDP file queues keyed by devId.
    private val fileQueues: ConcurrentHashMap<String, ArrayDeque<FileInfoModel>> = ConcurrentHashMap()
    /**
     * UDP retry count per devId, removed when UDP mode stops.
     */
    private val retryCounts: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    // TCP clients keyed by devId.
    private val tcpClientHandles: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    // TCP listeners keyed by devId.
    private val tcpListeners: ConcurrentHashMap<String, FileTransferListener> = ConcurrentHashMap()
    // TCP file queues keyed by devId.
    private val pendingDownloads: ConcurrentHashMap<String, ArrayDeque<FileInfoModel>> = ConcurrentHashMap()
    /**
     * TCP retry count per devId, removed when TCP mode stops.
     */
    private val retryCountByDev: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    private val cancelledFileIds: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()
    private val activeFlags: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()
    // Device id of each in-progress file, keyed by fileId.
    private val fileDeviceIds: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    /**
     * Keyed by fileId and removed together with fileDeviceIds and fileProgressMap when the file's
     * channel stops.
     */
    private val fileSizeMap: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    // Transfer channel state per file: stopping UDP clears states 1 and 2,
    // stopping TCP clears state 3.
    private val fileProgressMap: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    private val logTag: String

    private val connectTimeoutMs: Long
    private val requestTimeoutMs: Long
    private val responseTimeoutMs: Long
    private val capabilityTimeoutMs: Long
    private val fileListTimeoutMs: Long
    private val apInfoTimeoutMs: Long
    private val transferTimeoutMs: Long
    private val idleTimeoutMs: Long
    private val clientTag: String
    private val maxRetryCount: Int
    private val maxQueueSize: Int
    private val retryIntervalMs: Long
    private val modeSwitchDelayMs: Long
    private val scope: CoroutineScope
    private val capabilityLock: Mutex
    private val fileListLock: Mutex
    private val apInfoLock: Mutex
    private val downloadLock: Mutex
    private val cancelLock: Mutex
    private val deleteLock: Mutex
    private val pendingCapabilityCallbacks: MutableMap<String, IThingResultCallback<DeviceCapabilities>>
    private val pendingFileListCallbacks: MutableMap<String, IThingResultCallback<List<FileInfoModel>>>
    private val pendingApInfoCallbacks: MutableMap<String, IThingResultCallback<APInfo>>
    private val pendingDownloadCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>
    private val pendingCancelCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>
    private val pendingDeleteCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>
    private val activeJobs: MutableMap<String, Job>
    private val startTimestamps: ConcurrentHashMap<String, Long>
    private val inFlightFiles: MutableMap<String, FileInfoModel>

    enum class ActiveTransferMode { NONE, AP, UDP, TCP }

    // Stops the UDP client for the given device and releases its resources.
    @Synchronized
    fun stopUdpMode(devId: String) {
        L.i(logTag, "stop $devId UDP mode")

        // The work runs later on scope, so this returns before the client is destroyed.
        // @Synchronized only orders the launches; transferLock is what serializes the stop bodies.
        scope.launch {
            transferLock.withLock {
                val udpClient = udpClientIds[devId]

                if (udpClient != null) {
                    // The client is destroyed before its entries leave the maps, all while holding
                    // transferLock, so no other locked path sees the devId without its client.
                    ThingNetworkApi.destroyClient(udpClient)

                    udpClientIds.remove(devId)
                    transferListeners.remove(devId)
                    retryCounts.remove(devId)
                    fileQueues.remove(devId)

                    //  Clear UDP file maps
                    val udpFiles = fileDeviceIds.filterValues { it == devId }.keys
                    for (fileId in udpFiles) {
                        // Only files in state 1 or 2 are dropped. The same device's state-3 (TCP)
                        // files and files with no state entry keep their entries.
                        if (fileProgressMap[fileId] in listOf(1, 2)) {
                            fileDeviceIds.remove(fileId)
                            fileSizeMap.remove(fileId)
                            fileProgressMap.remove(fileId)
                            startTimestamps.remove(fileId)
                            synchronizedFileIds.remove(fileId)
                        }
                    }

                    L.i(logTag, "device $devId client: $udpClient is stop")
                } else {
                    L.w(logTag, "NOT found $devId client")
                }

                // This runs even when no client was found. The mode falls back to NONE only if UDP
                // is current; AP or TCP is left untouched.
                if (transferMode == ActiveTransferMode.UDP) {
                    setActiveTransferMode(ActiveTransferMode.NONE)
                }
            }
        }
    }

    // Stops the TCP client for the given device and releases its resources.
    @Synchronized
    fun stopTcpMode(devId: String) {
        L.i(logTag, "stop $devId TCP client")
        // Launched like stopUdpMode, so callers cannot assume the TCP client is gone on return.
        scope.launch {
            transferLock.withLock {
                val tcpClient = tcpClientHandles[devId]
                if (tcpClient != null) {
                    // The handle is destroyed before it leaves tcpClientHandles, under
                    // transferLock.
                    ThingNetworkApi.destroyTcpClient(tcpClient)
                    tcpClientHandles.remove(devId)
                    tcpListeners.remove(devId)
                    retryCountByDev.remove(devId)
                    pendingDownloads.remove(devId)

                    //  Clear TCP file maps
                    val tcpFiles = fileDeviceIds.filterValues { it == devId }.keys
                    for (fileId in tcpFiles) {
                        // Only state 3 counts here. The device's UDP-state files (1 or 2) keep
                        // their entries until stopUdpMode runs.
                        if (fileProgressMap[fileId] == 3) {
                            fileDeviceIds.remove(fileId)
                            fileSizeMap.remove(fileId)
                            fileProgressMap.remove(fileId)
                            startTimestamps.remove(fileId)
                            synchronizedFileIds.remove(fileId)
                        }
                    }

                    L.i(logTag, "device $devId tcp client: $tcpClient is stop")
                } else {
                    L.w(logTag, "NOT found $devId tcp client")
                }

                // Reached with or without a client. Only a current TCP mode resets to NONE.
                if (transferMode == ActiveTransferMode.TCP) {
                    setActiveTransferMode(ActiveTransferMode.NONE)
                }
            }
        }
    }
}
