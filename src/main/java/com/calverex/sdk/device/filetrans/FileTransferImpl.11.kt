package com.calverex.sdk.device.filetrans

import com.calverex.sdk.device.NetworkHandleResolver
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.android.device.ThingNetworkBinder
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.TcpModeConfig
import com.calverex.smart.sdk.device.filetrans.UdpModeListener
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileTransferImpl(
    private val logTag: String,
    private val retryDelayMs: Long,
    private val scope: CoroutineScope,
    private val apInfoMutex: Mutex,
    private val cacheMutex: Mutex,
    private val fileListCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>>,
    private val udpClientCallbackBridge: UdpClientCallbackBridge
) {

    private val udpClientIds = ConcurrentHashMap<String, Long>()
    private val transferListeners = ConcurrentHashMap<String, FileTransferListener>()

    fun startTcpMode(
        devId: String,
        tcpConfig: TcpModeConfig,
        transferMode: Int,
        listener: UdpModeListener?
    ) {
        // The lock only covers scheduling the coroutine; the mode check and client setup below run
        // later, under the mutex.
        synchronized(this) {
            L.i(logTag, "start open $devId TCP mode, config: $tcpConfig, mode: $transferMode")
            scope.launch {
                mutex.withLock {
                    // Only one transfer mode may be active at a time, so a request made while any
                    // mode is running is rejected and nothing is created.
                    if (this@FileTransferImpl.transferMode != ActiveTransferMode.NONE) {
                        L.e(logTag, "start TCP mode error, ${this@FileTransferImpl.transferMode} is running")
                        // Listener callbacks are posted to the main thread, and a null listener
                        // just gets no notification.
                        launch(Dispatchers.Main) {
                            listener?.onTcpModeError("tcp mode transfer is in process")
                        }
                        return@launch
                    }
                    // A device keeps at most one client id, so an existing client is destroyed
                    // before a new one is created.
                    if (dataSizes.containsKey(devId)) {
                        L.w(logTag, "device $devId tcp client exists, destroy old client first")
                        val oldId = dataSizes[devId]!!
                        ThingNetworkApi.destroyTcpClient(oldId)
                        dataSizes.remove(devId)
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
                        udpClientCallbackBridge,
                        30
                    )
                    // Only a positive id means the client was created; zero or a negative value is
                    // treated as a failure.
                    if (clientId > 0L) {
                        L.i(logTag, "$devId create tcp client success: $clientId")
                        val tcpFd = ThingNetworkApi.getTcpSock(clientId)
                        // A negative socket fd means the client cannot be used, so it is destroyed
                        // and the mode goes back to NONE.
                        if (tcpFd < 0) {
                            L.e(logTag, "$devId getTcpSock failed")
                            ThingNetworkApi.destroyTcpClient(clientId)
                            setTransferMode(ActiveTransferMode.NONE)
                            launch(Dispatchers.Main) {
                                listener?.onTcpModeError("getTcpSock failed")
                            }
                        } else {
                            resetTransfer()
                            // The socket is bound to a network before tcpStartConnect, so the
                            // connection opens on the chosen network handle.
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
                            // Any nonzero return code counts as a failed connect.
                            if (connectResult != 0) {
                                L.e(
                                    logTag,
                                    "$devId tcpStartConnect failed rc=$connectResult"
                                )
                                ThingNetworkApi.destroyTcpClient(clientId)
                                setTransferMode(ActiveTransferMode.NONE)
                                launch(Dispatchers.Main) {
                                    listener?.onTcpModeError("tcpStartConnect failed rc=$connectResult")
                                }
                            } else {
                                ThingNetworkApi.tcpSetRawDataCallback(
                                    clientId, udpPackListener
                                )
                                // The client id is stored only after a successful connect, so a
                                // failed attempt leaves no entry for the device.
                                dataSizes[devId] = clientId
                                setTransferMode(ActiveTransferMode.TCP)
                                launch(Dispatchers.Main) {
                                    listener?.onTcpModeStart()
                                }
                            }
                        }
                    } else {
                        L.e(logTag, "$devId create tcp client error: $clientId")
                        setTransferMode(ActiveTransferMode.NONE)
                        launch(Dispatchers.Main) {
                            listener?.onTcpModeError("create tcp client failed: $clientId")
                        }
                    }
                }
            }
        }
    }

    // Prefers the caller's network handle, else looks one up for the remote address.
    private fun resolveNetworkHandle(remoteIpAddress: String?, preferredNetworkHandle: Long): Long {
        // A positive handle is used as is; zero or a negative value falls back to a lookup, and a
        // null address is passed as an empty string.
        if (preferredNetworkHandle > 0L) return preferredNetworkHandle
        return NetworkHandleResolver.resolve(
            ThingSmartSdk.getApplication(),
            remoteIpAddress ?: ""
        )
    }

    enum class ActiveTransferMode { NONE, AP, UDP, TCP }

    /**
     * Per-device state with a queue of files still to send.
     */
    class TransferSession(
        val devId: String,
        val baseDir: File?,
        val listener: FileTransferListener?,
        val queue: ArrayDeque<FileInfoModel>
    ) {
        /**
         * These fields are volatile so updates are visible across threads.
         */
        @Volatile var isBusy = false
        @Volatile var currentFile: FileInfoModel? = null
        @Volatile var retryCount = 0
    }

    companion object {
        // Result callback whose outcome is deliberately ignored.
        @JvmStatic
        fun ignoreResult(seq: Long, errorCode: Int) {
        }
    }
}
