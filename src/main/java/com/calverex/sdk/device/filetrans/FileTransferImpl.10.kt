package com.calverex.sdk.device.filetrans

import com.calverex.sdk.device.CommandPacketBuilder
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.android.device.ThingNetworkBinder
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.UdpModeConfig
import com.calverex.smart.sdk.device.filetrans.UdpModeListener
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Handles file transfer sessions with devices over the AP, UDP and TCP channels.
class FileTransferImpl(
    private val logTag: String,
    private val commandTimeoutMillis: Long,
    private val retryDelayMs: Long,
    private val scope: CoroutineScope,
    private val apLock: Mutex,
    private val deleteFileCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>,
    private val fileListCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>,
    private val clientCallbackBridge: UdpClientCallbackBridge,
    private val fileInfoCache: MutableMap<String, FileInfoModel>,
) {
    private var httpServerReady: Boolean = false
    private var currentDevId: String? = null
    /**
     * Maps devId to the handle returned by createClient; an entry exists only after a successful
     * create.
     */
    private val udpClientIds = ConcurrentHashMap<String, Long>()
    private val tcpClientHandles = ConcurrentHashMap<String, Long>()
    private val tcpListeners = ConcurrentHashMap<String, FileTransferListener>()
    private val pendingDownloads = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()

    enum class ActiveTransferMode {
        NONE,
        AP,
        UDP,
        TCP,
    }

    fun closeDeviceAp(
        devId: String,
        cmdChannel: CmdChannel,
        resultCallback: IThingResultCallback<APInfo>,
    ) {
        currentDevId = devId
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
                        onCloseApSent(seq, errorCode)
                    }
                    // The close command is sent first and the client is torn down only after
                    // retryDelayMs, so the send can finish before stopUdpMode destroys the client.
                    scope.launch {
                        delay(retryDelayMs)
                        stopUdpMode(devId)
                    }
                } else {
                    L.w(logTag, "closeDeviceAp(UDP): udp client not found for $devId")
                    stopUdpMode(devId)
                }
                // Success is reported straight away, before the send result arrives, and even when
                // no UDP client was registered.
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
            CmdChannel.BLE -> {
                // BLE has no AP control path here; it always fails with 16012.
                L.e(logTag, "closeTransport: NOT SUPPORT")
                resultCallback.onError("16012", "NOT SUPPORT")
            }
            else -> {
                val cmdData =
                    CommandPacketBuilder.FileRequestEncoder.encodeApControl(false)
                // UDP mode is stopped before the server check, so it is torn down even when the
                // call then fails with 16014.
                stopUdpMode(devId)
                L.i(logTag, "closeDeviceAp: stop UDP mode for device $devId")
                if (!httpServerReady) {
                    L.w(logTag, "http server not init")
                    resultCallback.onError("16014", "Not init server")
                    return
                }
                sendByUdp(cmdData) { seq, errorCode ->
                    onApCloseCmdSent(seq, errorCode)
                }
                resultCallback.onSuccess(APInfo(true, "", 1))
            }
        }
    }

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
            // serialized by transferLock, so overlapping calls run one after another.
            scope.launch {
                transferLock.withLock {
                    // Only one transfer mode may run at a time; any active AP, UDP or TCP session
                    // makes this call fail through onUdpModeRunning.
                    if (activeTransferMode != ActiveTransferMode.NONE) {
                        L.e(
                            logTag,
                            "start UDP mode error, $activeTransferMode is running"
                        )
                        launch(Dispatchers.Main) { listener.onUdpModeRunning() }
                        return@withLock
                    }
                    // A leftover client for the same device is destroyed first, so each devId maps
                    // to at most one live UDP client.
                    if (udpClientIds.containsKey(devId)) {
                        L.w(
                            logTag,
                            "device " + devId + " client is exists, destroy old client first"
                        )
                        val oldFd = udpClientIds[devId]!!
                        ThingNetworkApi.destroyClient(oldFd)
                        udpClientIds.remove(devId)
                    }
                    modeByDev[devId] = transferMode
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
                    // createClient returns a positive handle on success; zero or a negative value
                    // is a failure code passed on to onUdpModeFailed.
                    if (fd > 0) {
                        L.i(logTag, "$devId create client success: $fd")
                        // Bind the batch UDP socket to the network handle resolved for the remote address
                        val batchSock = ThingNetworkApi.getBatchUdpSock(fd)
                        // A negative batch socket skips network binding, but the client is still
                        // registered and the mode still reported as started.
                        if (batchSock >= 0) {
                            resetTransfer()
                            val magicSeq = resolveNetworkHandle(udpConfig.remoteIpAddress, udpConfig.networkHandle)
                            ThingNetworkBinder.getInstance().bindNetwork(magicSeq, batchSock)
                            L.i(logTag, "$devId bindNetwork batchUdp fd=$batchSock handle=$magicSeq (business=${udpConfig.networkHandle})")
                        } else {
                            L.w(logTag, "$devId getBatchUdpSock returned -1, skip bindNetwork")
                        }
                        // The raw data callback is set before the handle is published in
                        // udpClientIds, so packets are never routed to a client without a
                        // listener.
                        ThingNetworkApi.batchUdpSetRawDataCallback(fd, udpPackListener)
                        udpClientIds[devId] = fd
                        activeTransferMode = ActiveTransferMode.UDP
                        // Listener callbacks are always posted to the main dispatcher, never run
                        // on the transfer coroutine.
                        launch(Dispatchers.Main) { listener.onUdpModeStarted() }
                    } else {
                        L.e(logTag, "$devId create client error: $fd")
                        activeTransferMode = ActiveTransferMode.NONE
                        launch(Dispatchers.Main) {
                            listener.onUdpModeFailed(fd)
                        }
                    }
                }
            }
        }
    }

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
            // On a send error the retry is scheduled and the caller still gets error 16011 at
            // once; the retry does not report through this callback.
            scope.launch { retryDeleteDeviceFile(devId) }
            resultCallback.onError("16011", "errorCode: $errorCode")
        } else {
            L.i(logTag, "send deleteDeviceFile cmd success: seq:$seq")
            // A successful send only means the command left; the outcome arrives later, and the
            // guard fails pending deleteFileCallbacks with 16005 if none comes within
            // commandTimeoutMillis.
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
}
