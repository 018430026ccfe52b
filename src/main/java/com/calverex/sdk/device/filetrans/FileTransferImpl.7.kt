package com.calverex.sdk.device.filetrans

import android.net.Network
import com.calverex.sdk.device.CommandPacketBuilder
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.android.device.ThingNetworkBinder
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileRequest
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class FileTransferImpl(
) {

    var config: FileTransferConfig? = null
    var currentDevId: String? = null
        private set
    private val logTag = "FileTransferCoreManager"
    private val errorCode = "FILE_TRANS_ERROR"

    private lateinit var baseDir: File

    private val pendingFileIds = mutableSetOf<String>()

    @Volatile var activeSession: TransferSession? = null

    private var serverListener: FileServerListener? = null

    ///< Command send timeout (ms).
    private val cmdTimeoutMs = 35_000L

    /**
     * The ack wait equals the command timeout, 35,000 ms.
     */
    private val ackTimeoutMs = cmdTimeoutMs

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or other pending requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val cacheMutex = Mutex()

    //  Callback cache (mutations are guarded by the corresponding Mutex)
    private val fileListCallbacks3 = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()

    companion object {
        @JvmStatic
        fun getNetworkByHandle(networkHandle: Long): Network? {
            return ThingNetworkBinder.findNetworkByHandle(ThingSmartSdk.getApplication(), networkHandle)
        }
    }

    /**
     * Handles a cancel-transfer ACK (0x15) from device.
     *
     * Completion logic:
     * - If a callback is waiting for the cancel result, completes it.
     * - If no callback waiter exists (fire-and-forget cancel), only logs and does not propagate
     *   the result to business flow.
     */
    private suspend fun handleCancelTransferResponse(deviceId: String, data: Any) {
        L.i(logTag, "Handling cancel transfer response for device $deviceId")

        // The timeout is cancelled before the payload is checked, so a malformed ack still stops
        // the timer, and the waiter is then completed by one of the branches below.
        cancelAckTimeout(deviceId)

        // Check if the data is a list, if not, log and return
        if (data !is List<*>) {
            L.e(logTag, "Cancel transfer response for device $deviceId is not a List type")
            // The waiter is removed as it fails, so it does not hang until its timeout.
            removeCallback(fileListCallbacks3, cacheMutex, deviceId)?.onError(errorCode, errorCode)
            return
        }

        // Filter the data to ensure all elements are of type FileResponse, if not, log and return
        val fileResponses = data.filterIsInstance<FileResponse>()

            // A single element that is not a FileResponse rejects the whole response. An empty
            // list passes this check, since 0 equals 0, and succeeds with an empty result.
            if (fileResponses.size != data.size) {
                L.e(logTag, "Cancel transfer response for device $deviceId contains non-DeleteOrStopFileAck elements")

                removeCallback(fileListCallbacks3, cacheMutex, deviceId)?.onError(errorCode, errorCode)

                return
            }

        L.i(logTag, "Handling cancel transfer response for device $deviceId: $fileResponses")

        // The callback is removed before it is completed, so each waiter is completed at most
        // once. A repeated 0x15 ack finds no waiter and is only logged.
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
        resultCallback: IThingResultCallback<List<FileInfoModel>?>
    ) {
        L.i(logTag, "Getting device files list for device $devId")
        // Each call overwrites this value, so the last device requested wins.
        currentDevId = devId
        val cmdBytes = CommandPacketBuilder.FileRequestEncoder.encode(fileRequest)
        scope.launch {
            // The callback is registered before the command is sent, so a response that arrives
            // quickly finds its waiter.
            putCallbackLocked(fileListCallbacks, fileListMutex, devId, resultCallback)
            // Only an IOException whose message is exactly "BLE send timeout" maps to the timeout
            // code 16008. Every other failure maps to 16002.
            publishTransparentData(devId, cmdBytes, ackTimeoutMs, expectAck = false)
                .onFailure { error ->
                    completeCallback(
                        deviceId = devId,
                        timeoutCode = "16008",
                        errorCode = "16002",
                        cacheMutex = fileListMutex,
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
        currentDevId = devId
        val cmdBytes = CommandPacketBuilder.FileRequestEncoder.encode()
        scope.launch {
            putCallbackLocked(apCallbacks, clientLock, devId, resultCallback)
            // Unlike the file list request, this uses completionTimeoutMs and the default
            // expectAck. A send timeout maps to 16009 and other failures map to 16003.
            publishTransparentData(devId, cmdBytes, completionTimeoutMs)
                .onFailure { error ->
                    completeCallback(
                        deviceId = devId,
                        timeoutCode = "16009",
                        errorCode = "16003",
                        cacheMutex = clientLock,
                        callbacks = apCallbacks,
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
        // concurrent starts, so config and serverListener are written one call at a time.
        this.config = config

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
                // stopHttpServer.
                ThingNetworkApi.setStopServerListener {
                    stopHttpServer()
                }
                serverListener = resultCallback
                startHttpServer(resultCallback)
            }
            CmdChannel.UDP, CmdChannel.TCP -> {

                // Nothing is started here; the ports above are only logged.
                resultCallback.onStart(true, null)
            }
            CmdChannel.LAN,
            CmdChannel.BLE -> {
                L.w(logTag, "startFileServer ignored: cmdChannel=$cmdChannel does not need local file server")
                resultCallback.onStart(true, null)
            }
        }
    }

}
