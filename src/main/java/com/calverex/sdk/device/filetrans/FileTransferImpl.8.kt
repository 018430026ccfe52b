package com.calverex.sdk.device.filetrans

import com.calverex.sdk.device.FileRequestEncoder
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.Error
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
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
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends file lists to a device over BLE, AP, UDP or TCP. On BLE only one session is active at a
 * time, and a new request fails the files still queued in the old one.
 */
class FileTransferImpl {
    var fileTransferListener: FileTransferListener? = null

    @Volatile
    var activeSession: TransferSession? = null
    var baseDir: File? = null
    var httpServerReady: Boolean = false
    var config: FileTransferConfig? = null
    var currentDevId: String? = null
    val deviceTimestamps = ConcurrentHashMap<String, Long>()
    val transferListeners = ConcurrentHashMap<String, FileTransferListener>()
    val pendingFileIds: MutableSet<String>
    val logTag: String
    val chunkSize: Int
    val errorCodeCancel: Int
    val busyErrorCode: Int
    val scope: CoroutineScope
    val deviceMutex: Mutex
    val queueMutex: Mutex
    val stateMutex: Mutex
    val listenerMutex: Mutex
    val fileResponseCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>
    val deviceJobs: MutableMap<String, Job>
    val deviceSessionIds: ConcurrentHashMap<String, Long>
    var udpSessionId: Long

    fun sendDeviceFilesWithMode(
        devId: String,
        reqType: ReqType,
        baseDir: File,
        files: List<FileInfoModel>,
        cmdChannel: CmdChannel,
        transferMode: TransferMode,
        fileTransferListener: FileTransferListener
    ) {
        currentDevId = devId
        this.baseDir = baseDir
        this.fileTransferListener = fileTransferListener

        // Ids are marked pending before dispatch on every channel. The BLE failure and abort paths
        // remove them again.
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
                // Sends only when the server is ready and a UDP session is set
                if (httpServerReady && udpSessionId != -1L) {
                    val cmd = FileRequestEncoder.encodeFileRequest(reqType, false, files)
                    // When either condition fails, nothing is sent and the listener receives no
                    // callback.
                    sendByUdp(cmd, resumeSession)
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

                startUdpMode(
                    devId,
                    UdpModeConfig(
                        localKey = getDevice(devId)?.localKey ?: "",
                        remoteIp = config?.remoteIpAddress ?: "",
                        remotePort = config?.fileRemotePort ?: 0,
                        localPort = config?.fileLocalPort ?: 0,
                        fileDir = baseDir.absolutePath,
                        networkHandle = config?.networkHandle ?: 0,
                    ),
                    transferMode.value,
                    object : UdpModeListener {
                        override fun onStart(result: Boolean, message: String?) {
                            L.d(logTag, "UDP mode start: $result, message: $message")
                            if (!result) {
                                L.e(
                                    logTag,
                                    "UDP mode failed to start. Aborting file transfer."
                                )
                                // On start failure the listener gets only onFinish, with no
                                // per-file status for the requested files.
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
                            // The mode has already been started by this point, so an empty list
                            // still brings up the UDP mode before finishing.
                            if (files.isEmpty()) {
                                L.w(
                                    logTag,
                                    "UDP transfer requested with an empty file list for device $devId."
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            // This device's listener and queue are replaced by this request's
                            // listener and a fresh copy of the files.
                            activeFlag.remove(devId)
                            listeners[devId] = fileTransferListener
                            pendingQueue[devId] = ArrayDeque(files)
                            cancelPending(devId)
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

                startTcpMode(
                    devId,
                    TcpModeConfig(
                        localKey = getDevice(devId)?.localKey ?: "",
                        remoteIp = config?.remoteIpAddress ?: "",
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
                            if (dataSizes[devId] == null) {
                                L.e(
                                    logTag,
                                    "device: $devId TCP client is NULL, can not start"
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            // As on the UDP path, the TCP mode is already started before an empty
                            // list is rejected.
                            if (files.isEmpty()) {
                                L.w(
                                    logTag,
                                    "TCP transfer requested with an empty file list for device $devId."
                                )
                                fileTransferListener.onFinish(devId)
                                return
                            }
                            pendingFlag.remove(devId)
                            // This device's TCP listener and queue are replaced by this request's
                            // listener and a fresh copy of the files.
                            tcpListeners[devId] = fileTransferListener
                            queuedFilesByDev[devId] = ArrayDeque(files)
                            clearListeners(devId)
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

    fun sendDeviceFiles(
        devId: String,
        reqType: ReqType,
        baseDir: File,
        files: List<FileInfoModel>,
        cmdChannel: CmdChannel,
        fileTransferListener: FileTransferListener
    ) {
        // The transfer runs in TransferMode.Normal.
        sendDeviceFilesWithMode(devId, reqType, baseDir, files, cmdChannel, TransferMode.Normal, fileTransferListener)
    }


    fun sendViaBle(
        devId: String,
        baseDir: File,
        listener: FileTransferListener?,
        files: List<FileInfoModel>
    ) {
        // An empty list finishes at once and leaves any previous BLE session running untouched.
        if (files.isEmpty()) {
            L.w(logTag, "sendBLE: File list is empty for device $devId.")
            listener?.onFinish(devId)
            return
        }

        // Replace any still-running session with the current request and mark
        // the old session as cancelled, failing its pending files.
        val previousSession = activeSession
        // A session that is already cancelled, or that is on its last file with nothing queued, is
        // not failed here; it is simply replaced as the active session below.
        if (previousSession != null && !previousSession.isCancelled && previousSession.pendingFiles.isNotEmpty()) {
            val superseded = previousSession.pendingFiles.toList()
            previousSession.pendingFiles.clear()
            // With this flag set, a send still waiting in sendFileInfoCommand skips itself, and
            // processNextBleFile stops the old chain.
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

        // The session keeps its own deque copied from the list, and it drains that copy rather
        // than the caller's list.
        val session = TransferSession(devId, baseDir, listener, ArrayDeque(files))
        activeSession = session
        processNextBleFile(session)
    }

    fun isRetryableError(code: Int, devId: String): Boolean {
        // When the local BLE link is down, every code counts as retryable.
        if (!isBleLocalOnline(devId)) return true
        return code == -1 ||
                code == -2 ||
                code == 16010 ||
                code == -6004 ||
                code == 10001 ||
                code == busyErrorCode
    }

    fun abortRemainingBleFiles(
        session: TransferSession,
        reason: String,
        errorCode: Int = chunkSize
    ) {
        // Setting the flag first makes the abort idempotent, so a second call cannot fail the same
        // files twice or send a second onFinish from here.
        if (session.isCancelled) return
        session.isCancelled = true

        // The pending files are snapshotted and then cleared so the failure callbacks walk a fixed
        // list, and a later processNextBleFile finds nothing left to start.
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

    fun processNextBleFile(session: TransferSession) {
        if (session.isCancelled) {
            L.i(logTag, "sendBLE: BLE transfer cancelled for ${session.devId}, skip next file")
            // A cancelled session still gets onFinish, so its listener always sees an end to the
            // chain.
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

        // The emptiness check above means this never throws. Files go out one at a time in list
        // order, and the next one starts only from a later processNextBleFile call.
        val fileInfo = session.pendingFiles.removeFirst()
        session.setCurrentFile(fileInfo)
        L.i(logTag, "[processNextBleFile] devId:${session.devId}, fileId:${fileInfo.fileId}")
        sendFileInfoCommand(session, fileInfo)
    }

    fun sendFileInfoCommand(session: TransferSession, fileInfo: FileInfoModel) {
        // The request is encoded on the caller's thread before the coroutine starts, so only the
        // send itself waits for the lock.
        val cmdBytes = FileRequestEncoder.encodeFileRequest(ReqType.PUT, true, listOf(fileInfo))
        scope.launch {
            // deviceMutex lets only one BLE command go out at a time across all sessions.
            // Cancellation is checked again inside the lock because the session may be superseded
            // while this coroutine waits for it.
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
        // A cancelled session has already failed its remaining files through the supersede or
        // abort path, so nothing further is reported for it.
        if (session.isCancelled) {
            L.i(logTag, "reportBleTransferFailure ignored: session cancelled for ${session.devId}, fid=${fileInfo.fileId}")
            return
        }
        // The removal doubles as a once-only guard: a file id that is no longer pending, because
        // it was already reported or aborted, produces no second statistics report.
        if (!pendingFileIds.remove(fileInfo.fileId)) return
        // The duration is in seconds, so 2500 ms becomes 2.5.
        val duration = (System.currentTimeMillis() - startTime) / 1000.0
        FileTransferStatHelper.reportFailure(
            session.devId, getDevice(session.devId)?.productId ?: "", fileInfo.fileId, 0, fileInfo.fileSize, duration, errorMessage
        )
    }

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
        // A failed file does not end the session, and the next queued file is tried.
        processNextBleFile(session)
    }

}
