package com.calverex.sdk.device.filetrans

import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.device.CommandPacketBuilder
import com.calverex.smart.android.ble.api.DataCustomChannelSpeedListener
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.android.device.ThingNetworkBinder
import com.calverex.smart.android.device.callback.SendUdpCallback
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.interior.api.IThingBlePlugin
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps per-device transport handles, file state and pending result callbacks keyed by devId.
 * Pending callbacks are added and removed only inside coroutines that hold statsMutex.
 */
public class FileTransferImpl {
    private var baseDir: File? = null

    internal var transferConfig: FileTransferConfig? = null

    internal val logTag: String

    internal val scope: CoroutineScope

    internal var udpSessionId: Long = 0

    private var currentDevId: String? = null

    private var httpServerReady: Boolean = false

    private var serverListener: FileServerListener? = null

    private val commandTimeoutMillis: Long

    private val udpClientIds = ConcurrentHashMap<String, Long>()

    private val tcpClientHandles = ConcurrentHashMap<String, Long>()

    private val activeFlags = ConcurrentHashMap<String, Boolean>()

    private val fileDeviceIds = ConcurrentHashMap<String, String>()

    private val fileSizeMap = ConcurrentHashMap<String, Long>()

    /**
     * Holds one pending result callback per devId. It is read and changed only through the locked
     * helpers with statsMutex.
     */
    private val deviceCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>

    private val retryCounts: ConcurrentHashMap<String, Int> = ConcurrentHashMap<String, Int>()

    private val statsMutex: Mutex

    private val udpListener: UdpPackListener

    private val httpListener: HttpServerListener

    fun uploadFileOverBle(
        devId: String,
        filePath: String,
        callback: DataCustomChannelSpeedListener,
    ) {
        val iThingBlePlugin = PluginManager.service(IThingBlePlugin::class.java)
        if (iThingBlePlugin == null) {
            L.e(logTag, "[bleFileUpload] iThingBlePlugin is NULL")
            // A missing plugin is reported as -1 and a missing manager as -2, so callers can tell
            // the two apart.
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

    fun sendByUdp(
        data: ByteArray,
        sendCallback: SendUdpCallback,
    ) {
        // Starts the server on first use with the listener saved by the last successful start,
        // which is null if none has succeeded yet.
        if (!httpServerReady) {
            startHttpServer(serverListener)
        }
        val sendUdpPayload = ThingNetworkApi.sendUdpPayload(udpSessionId, data, sendCallback)
        L.i(logTag, "sendByUdp: seq:$sendUdpPayload")
        return
    }

    fun setTransferConfig(config: FileTransferConfig) {
        transferConfig = config
    }

    fun startHttpServer(serverListener: FileServerListener?) {
        val cfg = transferConfig
        if (cfg == null) {
            L.e(logTag, "transferConfig is null")
            return
        }
        val dir = baseDir
        // A missing baseDir is reported to the listener but does not stop the startup below.
        if (dir != null) {
            ThingNetworkApi.setUploadDir(dir.absolutePath)
        } else {
            serverListener?.onStart(false, "baseDir is null")
        }
        val initResult: Long
        try {
            // Restart the transport if the server is already running
            if (httpServerReady) {
                closeTransport()
            }
            initResult = ThingNetworkApi.startServer(
                cfg.pskKey,
                cfg.pskId,
                cfg.httpPort,
                cfg.httpServerTimeout.toLong(),
                httpListener,
            )
            // udpSessionId is replaced here even when initResult later turns out negative.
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
            // Binds the new UDP socket to the resolved network handle, so traffic for the session
            // leaves on that network.
            ThingNetworkBinder.getInstance().bindNetwork(networkHandle, udpSock)
            L.i(logTag, "init http server result : $initResult, udp sessionId : $udpSessionId")
        } catch (e: Throwable) {
            L.e(logTag, "init http server failed result : ${e.message}")
            serverListener?.onStart(false, "init http server failed: ${e.message}")
            return
        }
        // Only a non-negative startServer result counts as a running server; httpServerReady stays
        // unchanged on failure.
        if (initResult >= 0L) {
            httpServerReady = true
            L.i(logTag, "init http server success")
            serverListener?.onStart(true, null)
            // The listener is stored only after a successful start, so a later lazy start from
            // sendByUdp reports to it.
            this.serverListener = serverListener
            return
        } else {
            L.e(logTag, "init http server failed: $initResult")
            serverListener?.onStart(false, "init http server failed: $initResult")
            return
        }
    }

    fun deleteDeviceFile2(
        devId: String,
        cmdChannel: CmdChannel,
        deleteInfoList: List<FileInfoModel>,
        resultCallback: IThingResultCallback<List<FileResponse>>,
    ) {
        L.i(logTag, "deleteDeviceFile: devId:$devId, cmdChannel:$cmdChannel, deleteInfoList:$deleteInfoList")
        currentDevId = devId
        // The request is encoded differently only for the BLE channel; UDP, TCP and the server
        // path share one encoding.
        val request = CommandPacketBuilder.FileRequestEncoder.encodeDeleteRequest(cmdChannel == CmdChannel.BLE, deleteInfoList)
        val deviceCallbacks = this.deviceCallbacks
        val deviceCallbacksMutex = this.statsMutex
        // The callback is registered in a coroutine, so it is stored asynchronously and not before
        // this method returns.
        scope.launch {
            putCallbackLocked(deviceCallbacks, deviceCallbacksMutex, devId, resultCallback)
        }
        when (cmdChannel) {
            CmdChannel.BLE -> {
                val requestData = request
                val sequence = commandTimeoutMillis
                scope.launch {
                    // A BLE send timeout is reported with its own flag
                    publishTransparentData(devId, requestData, sequence).onFailure { throwable ->
                        completeCallback(
                            devId,
                            "16012",
                            "16006",
                            deviceCallbacksMutex,
                            deviceCallbacks,
                            resultCallback,
                            throwable is IOException && throwable.message == "BLE send timeout",
                        )
                    }
                }
                return
            }
            CmdChannel.UDP -> {
                // UDP and TCP need a client already registered for this devId. Without one, the
                // pending callback is dropped and 16014 is reported.
                val clientId = udpClientIds[devId]
                if (clientId == null) {
                    L.e(logTag, "deleteDeviceFile(UDP): udp client not found for $devId")
                    scope.launch {
                        removeCallbackLocked(deviceCallbacks, deviceCallbacksMutex, devId)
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
                        removeCallbackLocked(deviceCallbacks, deviceCallbacksMutex, devId)
                    }
                    resultCallback.onError("16014", "TCP mode NOT start")
                    return
                }
                ThingNetworkApi.tcpSendRawData(clientId, 3, request) { seq, errorCode ->
                    handleTcpDeleteResult(devId, resultCallback, seq, errorCode)
                }
                return
            }
            else -> {
                // Unlike sendByUdp, this path never starts the server itself. A server that was
                // not started is reported as 16014.
                if (!httpServerReady) {
                    L.w(logTag, "http server not init")
                    scope.launch {
                        removeCallbackLocked(deviceCallbacks, deviceCallbacksMutex, devId)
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

    private fun onBatchUdpDeleteResult(
        devId: String,
        resultCallback: IThingResultCallback<List<FileResponse>>,
        seq: Long,
        errorCode: Int,
    ) {
        // Error code 0 means only that the packet was sent. The device's reply is then awaited,
        // and the guard reports 16005 if no reply comes within commandTimeoutMillis.
        if (errorCode == 0) {
            L.i(logTag, "$devId delete 0x14 sent via batchUdp: seq=$seq")
            startAckTimeoutGuard(
                devId,
                commandTimeoutMillis,
                deviceCallbacks,
                statsMutex,
                "16005",
                "deleteDeviceFile(UDP)",
            )
            return
        }

        L.w(logTag, "$devId delete 0x14 send failed via batchUdp: seq=$seq errorCode=$errorCode")
        // On a send failure the pending callback is removed before 16011 is reported, so no
        // timeout or later reply reaches it as well.
        scope.launch {
            removeCallbackLocked(deviceCallbacks, statsMutex, devId)
        }
        resultCallback.onError("16011", "errorCode: $errorCode")
        return
    }
}
