package com.calverex.sdk.device.filetrans

import com.calverex.sdk.device.CommandPacketBuilder
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts and stops file transfers with devices over BLE, UDP, TCP and AP/LAN channels
 * and queries device abilities.
 */
class FileTransferImpl(
    private val logTag: String,
    private val commandTimeoutMs: Long,
    private val chunkSize: Int,
    private val maxRetry: Int,
    private val busyErrorCode: Int,
    private val scope: CoroutineScope,
) {

    private companion object {
        private const val ERR_INTERNAL_QUERY = "16007"

        private const val ERR_NOT_INIT_SERVER = "16014"
    }

    private val delFileMutex = Mutex()

    private val pendingFileIds = mutableSetOf<String>()
    /**
     * Read and written under delFileMutex in this file.
     */
    private val deleteCallbacks2 = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    @Volatile
    private var activeSession: TransferSession? = null

    private var httpServerReady = false

    private var fileTransConfig: FileTransferConfig? = null

    //当前传输目标ID
    private var currentDevId: String? = null

    //UDP
    private val udpClientIds = ConcurrentHashMap<String, Long>()
    /**
     * The UDP state is keyed by devId.
     */
    private val transferListeners = ConcurrentHashMap<String, FileTransferListener>()
    private val fileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()
    private val retryCounts = ConcurrentHashMap<String, Int>()

    //TCP
    private val tcpClientHandles = ConcurrentHashMap<String, Long>()
    /**
     * The TCP state is keyed by devId.
     */
    private val tcpListeners = ConcurrentHashMap<String, FileTransferListener>()
    private val pendingDownloads = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()
    private val retryCountByDev = ConcurrentHashMap<String, Int>()
    private val cancelledFiles = ConcurrentHashMap<String, Boolean>()
    private val activeFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * query device capability
     */
    fun queryDeviceAbilities(
        devId: String,
        resultCallback: IThingResultCallback<DeviceCapabilities>,
    ) {
        L.i(logTag, "queryDeviceAbilities: $devId")

        // Holds the last device queried or stopped; stopTransportFiles overwrites it too.
        currentDevId = devId

        val payload = CommandPacketBuilder.FileRequestEncoder.encodeDeviceAbilitiesRequest()

        scope.launch {
            // The callback is stored before the request is published, so a fast reply can find it.
            putCallbackLocked(capabilityCallbacks, fileMutex, devId, resultCallback)

            publishTransparentData(devId, payload, connectTimeoutMs).onFailure { throwable ->
                val bleTimeout = throwable is IOException && throwable.message == "BLE send timeout"

                completeCallback(
                    devId,
                    ERR_INTERNAL_QUERY,
                    "16001",
                    fileMutex,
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

        // A blank base path or fileId is reported through dispatchFileInfo and returns before any
        // watchdog starts; for example, baseDir "/data/f" with fileId "a1" gives "/data/f/a1".
        val target = if (basePath.isNullOrBlank() || fileInfo.fileId.isNullOrBlank()) {
            dispatchFileInfo(
                session,
                fileInfo,
                "invalid file path: baseDir=$basePath, fileId=${fileInfo.fileId}",
            )

            return
        } else "$basePath/${fileInfo.fileId}"

        L.d(logTag, "startFileUpload: $target")

        val uploadStartTime = System.currentTimeMillis()

        val uploadFinished = AtomicBoolean(false)

        // Starts at now, so the watchdog measures idle time from the start of the upload, not from
        // zero.
        val lastProgressAt = AtomicLong(System.currentTimeMillis())

        // The watchdog job, the finished flag and the progress time are all handed to the same
        // upload callback.
        val watchdog = scope.launch {
            watchUploadProgress(uploadFinished, lastProgressAt, session, fileInfo, uploadStartTime)
        }

        uploadFileOverBle(
            session.devId,
            target,
            startFileUploadCallback(
                uploadFinished = uploadFinished,
                manager = this,
                file = fileInfo,
                watchdog = watchdog,
                session = session,
                uploadStartTime = uploadStartTime,
                target = target,
                lastProgressAt = lastProgressAt,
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
        // A non-zero errorCode means the 0x14 command never left; the waiting callback is removed
        // under the same mutex the ack guard uses, and the error is reported without waiting for
        // that removal.
        if (errorCode != 0) {
            L.w(logTag, "$devId delete 0x14 send failed via tcp: seq=$seq errorCode=$errorCode")

            scope.launch {
                delFileMutex.withLock { deleteCallbacks2.remove(devId) }
            }

            resultCallback.onError("16011", "errorCode: $errorCode")
            return
        }

        L.i(logTag, "$devId delete 0x14 sent via tcp: seq=$seq")

        // The ack timeout guard starts only after a successful send, and reports 16005 if no
        // answer arrives within commandTimeoutMs.
        startAckTimeoutGuard(devId, commandTimeoutMs, deleteCallbacks2, delFileMutex, "16005", "deleteDeviceFile(TCP)")
    }


    fun stopTransportFiles(
        devId: String,
        cmdChannel: CmdChannel,
        deleteInfoList: List<FileInfoModel>,
        resultCallback: IThingResultCallback<List<FileResponse>>,
    ) {

        currentDevId = devId

        // These ids are dropped for every channel, before any channel check, so they are gone even
        // when the stop later fails with 16014.
        deleteInfoList.forEach { i -> pendingFileIds.remove(i.fileId) }

        // The confirm flag is set only for the BLE channel; every other channel sends the delete
        // request without it.
        val payload = CommandPacketBuilder.FileRequestEncoder.encodeDeleteRequest(
            confirm = cmdChannel == CmdChannel.BLE,
            files = deleteInfoList
        )

        when (cmdChannel) {
            CmdChannel.BLE -> {

                // Read the volatile field once so every step below acts on the same session, even
                // if activeSession is replaced meanwhile.
                val liveSession = activeSession

                liveSession?.cancel(forceKill = true)

                liveSession?.currentFile()?.let { pendingFileIds.remove(it.fileId) }

                liveSession?.pendingFiles()?.let { list ->
                    list.forEach { pendingFileIds.remove(it.fileId) }
                }

                // Copy the queue before the clear on the next line, because the task launched
                // below needs the files that were still waiting.
                val pending = liveSession?.pendingFiles()?.toList() ?: emptyList()

                liveSession?.pendingFiles()?.clear()

                stopBleFileUpload(devId)

                scope.launch {
                    stopBleTransportFilesTask(pending, devId, payload, liveSession, resultCallback)
                }
            }

            CmdChannel.AP, CmdChannel.LAN -> {
                scope.launch {
                    putCallbackLocked(fileListCallbacks2, apLock, devId, resultCallback)
                }

                // http server not initialized
                if (!httpServerReady) {
                    L.w(logTag, "http server not init")

                    resultCallback.onError(ERR_NOT_INIT_SERVER, "Not init server")
                    return
                }

                sendByUdp(payload) { seq: Long, errorCode: Int ->
                    onTcpDeleteSent(this, resultCallback, devId, seq, errorCode)
                }
            }

            CmdChannel.UDP -> {

                L.i(logTag, "stop $devId trans UDP file")

                // UDP stop needs a client registered for this device; without one it reports 16014
                // and nothing is sent or cancelled.
                val slot = udpClientIds[devId] ?: run {
                    L.e(logTag, "stop error $devId, client is null")

                    resultCallback.onError(ERR_NOT_INIT_SERVER, "UDP mode NOT start")

                    return
                }


                activeFlags[devId] = true


                ThingNetworkApi.batchUdpSendRawData(
                    slot,
                    3,
                    payload
                ) { seq: Long, errorCode: Int ->
                    logBatchUdpSendResult(this, devId, seq, errorCode)
                }

                val pending = fileQueues[devId]?.toList().orEmpty()

                fileQueues[devId]?.clear()

                val listener = transferListeners[devId]

                // Only files still queued are reported, each as Failure with error 16020
                // "cancelled" and progress 0; files named in deleteInfoList are handled in the
                // loop below.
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
                    L.d(logTag, "stopping UDP ${file.fileId}")

                    ThingNetworkApi.cancelDownload(slot, file.fileId)

                    val fileResponse = FileResponse(file.fileType, file.fileId, 0)

                    response.add(fileResponse)

                }

                // Success comes right away with a 0 entry per requested file, without waiting for
                // the device's answer to the delete command.
                resultCallback.onSuccess(response)
            }

            CmdChannel.TCP -> {

                L.i(logTag, "stop $devId trans TCP file")

                // TCP stop needs a client handle for this device; without one it reports 16014 and
                // nothing is sent or cancelled.
                val slot = tcpClientHandles[devId] ?: run {
                    L.e(logTag, "stop error $devId, tcp client is null")

                    resultCallback.onError(ERR_NOT_INIT_SERVER, "TCP mode NOT start")

                    return
                }

                cancelledFiles[devId] = true

                ThingNetworkApi.tcpSendRawData(
                    slot,
                    3,
                    payload
                ) { seq: Long, errorCode: Int ->
                    onTcpCommandSent(this, devId, seq, errorCode)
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

    fun getFileTransferConfig(): FileTransferConfig? = fileTransConfig


}
