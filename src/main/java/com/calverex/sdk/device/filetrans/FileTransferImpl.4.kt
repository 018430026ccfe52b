package com.calverex.sdk.device.filetrans

import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.ble.IThingBleManager
import com.calverex.smart.android.ble.api.OnBleSendChannelListener
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.ThingNetworkApi
import com.calverex.smart.android.device.ThingNetworkBinder
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.interior.api.IThingBlePlugin
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status
import com.calverex.smart.sdk.device.filetrans.TransferMode
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 设备文件传输服务的核心实现类。
 * 负责管理设备与应用之间的文件上传、下载及相关通道连接。
 */
internal class FileTransferImpl {

    /**
     * SupervisorJob in scope keeps a failing launched child from cancelling its siblings.
     */
    internal val logTag = "FileTransferImpl"

    // 绑定到实现类生命周期的协程作用域
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 临时存储UDP会话相关的clientId，用于在UDP设备上进行文件获取
    private val udpClientIds = ConcurrentHashMap<String, Long>()
    // 存储每个设备对应的传输事件监听器
    private val transferListeners = ConcurrentHashMap<String, FileTransferListener>()
    // 为每个设备缓存待处理的文件队列
    private val fileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()
    // 存储每个设备的传输模式
    private val retryCounts = ConcurrentHashMap<String, Int>()

    // 传输状态为3的文件所使用的监听器映射
    private val tcpListeners = ConcurrentHashMap<String, FileTransferListener>()
    // 标记设备的UDP传输是否已被取消
    private val activeFlags = ConcurrentHashMap<String, Boolean>()

    // 跟踪每个文件ID对应的设备ID
    private val fileDeviceIds = ConcurrentHashMap<String, String>()
    // 存储每个文件的传输状态
    private val fileProgressMap = ConcurrentHashMap<String, Int>()

    // 按设备ID索引的设备能力查询回调
    private val capabilityCallbacks: MutableMap<String, IThingResultCallback<DeviceCapabilities>> = ConcurrentHashMap()

    private val fileListCallbacks: MutableMap<String, IThingResultCallback<List<FileInfoModel>>> = ConcurrentHashMap()

    private val apInfoCallbacks: MutableMap<String, IThingResultCallback<APInfo>> = ConcurrentHashMap()

    private val fileResponseCallbacks: MutableMap<String, IThingResultCallback<List<FileResponse>>> = ConcurrentHashMap()

    // UDP 会话 ID，用于与本地网络侧通信
    private var udpSessionId: Long = 0
    // 标记本地文件服务器是否已启动
    private var httpServerReady = false

    /**
     * 激活的传输模式枚举，区分当前所使用的底层传输通道。
     */
    private enum class ActiveTransferMode {
        NONE, // 无
        AP, // AP模式
        UDP, // UDP局域网模式
        TCP  // TCP传输模式
    }

    /** 当前文件传输处于活动状态的传输模式 */
    private var transferMode: ActiveTransferMode = ActiveTransferMode.NONE

    /**
     * 根据文件ID和设备ID确定合适的 FileTransferListener。
     * 核心逻辑：根据文件当前的传输状态来决定使用哪个监听器。
     *
     * @param fileId 文件的唯一标识ID。
     * @param deviceId 设备的唯一标识ID。
     * @return 如果文件的传输状态为3，返回 `tcpListeners` 中的监听器；否则返回主传输监听器 `transferListeners`。
     */
    private fun findListener(fileId: String, deviceId: String): FileTransferListener? {
        // A missing progress entry also falls through to transferListeners; only the exact value 3
        // routes the event to tcpListeners.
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

    private fun isBleLocalOnline(deviceId: String): Boolean {
        // An absent BLE plugin counts as not locally online.
        val bleManager = getBleManager() ?: return false
        return bleManager.isBleLocalOnline(deviceId)
    }

    private fun waitForFileReadyResponse(ctx: TransferSession, fileInfo: FileInfoModel) {
        // Registration runs on the IO scope, so it may not be in place yet when this method
        // returns.
        scope.launch {
            registerCallback(
                apInfoCallbacks,
                tcpLock,
                ctx.deviceId,
                FileReadyCallback(ctx, fileInfo)
            )
        }
    }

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
            // Every resume checks isActive, so only the first of timeout, success or failure
            // completes the call.
            if (continuation.isActive) {
                continuation.resume(Result.failure(IOException("BLE send timeout for device $deviceId")))
            }
        }
        val channelListener = object : OnBleSendChannelListener {
            override fun onSuccess() {
                L.i(logTag, "BLE send success for device $deviceId, needResumeTimeout: $isValid")
                // The timeout job is kept under deviceId. When isValid is false, a successful send
                // does not resume, and the coroutine waits for the timeout, a failure or
                // cancellation.
                timeoutJobs[deviceId] = timeoutJob
                if (isValid && continuation.isActive) {
                    continuation.resume(Result.success(Unit))
                }
            }

            override fun onFailure(code: Int, reason: String?) {
                L.e(logTag, "BLE send failure for device $deviceId: code=$code, msg=$reason")
                timeoutJob.cancel()
                if (continuation.isActive) {
                    continuation.resume(Result.failure(IOException(reason ?: "send error code: $code")))
                }
            }
        }
        continuation.invokeOnCancellation {
            L.d(logTag, "BLE send cancelled for device $deviceId")
            timeoutJob.cancel()
        }
        // If the BLE plugin or manager is null, nothing is sent, and only the timeout or
        // cancellation ends the wait.
        getBleManager()?.publishTransparentData(deviceId, rawData, wait, channelListener)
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
            // Resetting to -1 makes a repeated close skip destroyUdpSession.
            udpSessionId = -1L
        }
        // 停止本地文件服务器
        if (httpServerReady) {
            ThingNetworkApi.stopServer()
            // Clearing the flag keeps stopServer from being called twice.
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
        // With no plugin or manager, no stop command is sent.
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
    private fun closeTransportSync() {
        // Only callers that go through this method are serialized on this instance.
        closeTransport()
    }

    /**
     * 处理指定设备的下一个UDP文件传输任务。
     *
     * @param deviceId 设备ID
     */
    private fun processNextUdpFile(
        deviceId: String
    ) {
        // 检查是否已被取消
        if (activeFlags[deviceId] == true) {
            // Cancellation is checked before the queue, so a cancelled device drops its remaining
            // files and still reports onFinish.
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
        // Without a client, every queued file gets a GET failure, and the queue is discarded
        // without onFinish being called.
        if (clientId == null) {
            L.e(logTag, "Cannot process next UDP file, client for $deviceId is not available.")
            val listener = transferListeners[deviceId]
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

        // The file-to-device mapping is recorded before the download starts, so events for this
        // fileId can be traced back to deviceId.
        fileDeviceIds[fileInfo.fileId] = deviceId
        // Despite its name, retryCounts holds the transfer mode value passed to
        // downloadFileWithMode. It is 0 when the device has no entry.
        val config = retryCounts[deviceId] ?: 0

        // A mode equal to TransferMode.Reliable.value stores 2, and any other mode, including the
        // default 0, stores 1. Neither value routes events to tcpListeners in findListener.
        fileProgressMap[fileInfo.fileId] = if (config == TransferMode.Reliable.value) {
            2
        } else {
            1
        }

        L.d(logTag, "Starting UDP download for file ${fileInfo.fileId} with mode $config")
        ThingNetworkApi.downloadFileWithMode(
            clientId, fileInfo.fileType, fileInfo.fileId.toByteArray(StandardCharsets.UTF_8), config
        )
    }

    private fun initNetworkBinder() {
        // The binder resolves listeners by treating fileName as the fileId, so routing follows
        // fileProgressMap.
        ThingNetworkBinder.getInstance().init({ fileName, devId ->
            findListener(fileName, devId)
        }, NetworkBinderListener())
    }
}
