/*
 * Routes file-transfer requests to FileTransferImpl instances. AP and LAN calls share one lazily
 * created global instance, and every other channel gets a per-device instance kept in a concurrent
 * map. Public entry points return silently when a required argument is null, and they wrap
 * nullable callbacks into non-null relays. BLE replies arrive through one listener registered by
 * initBLEChannel. Frames carrying command 0x8003 are stripped of that header and handed to the
 * device's per-device instance. The config stored by startFileServer is pushed into the instance
 * on every later sendDeviceFiles.
 */
package com.calverex.sdk.device.filetrans

import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.ble.IThingBleManager
import com.calverex.smart.android.ble.api.DeviceDataBean
import com.calverex.smart.android.ble.api.OnBleToDeviceListener
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.interior.api.IThingBlePlugin
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.ApModeConfig
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileRequest
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.IFileTransfer
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.TransferMode
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FileTransfer : IFileTransfer {

    const val logTag = "ThingFileTransfer"

    // Scope used to dispatch routed BLE responses
    private val ioScope = CoroutineScope(Dispatchers.IO)
    @Volatile
    private var transferConfig: FileTransferConfig? = null

    // Shared AP/LAN channel (not device-bound)
    @Volatile
    private var sharedImpl: FileTransferImpl? = null

    // Per-device instances (channels other than AP/LAN)
    private val devImpls = ConcurrentHashMap<String, FileTransferImpl>()

    /**
     * The instance stays in the map until closeDeviceAp removes it for a non-AP/LAN channel.
     * getDeviceFilesList, openDeviceAP and queryDeviceAbilities always come here, whatever channel
     * the device uses.
     */
    fun getOrCreateImpl(devId: String): FileTransferImpl {
        return devImpls.getOrPut(devId) { FileTransferImpl() }
    }

    override fun closeDeviceAp(
        devId: String?,
        cmdChannel: CmdChannel?,
        callback: IThingResultCallback<APInfo?>?
    ) {
        // A null id or channel returns without calling the callback at all.
        if (devId == null || cmdChannel == null) return
        val resultCallback = callback.relay()
        // Route to correct impl based on cmdChannel. AP/LAN share the local file server
        // so they reuse the global instance; other channels use a per-device instance and destroy it.
        val isSharedChannel = cmdChannel == CmdChannel.AP || cmdChannel == CmdChannel.LAN
        val impl = if (isSharedChannel) {
            sharedImpl
        } else {
            // Removing the entry also stops onBleResponse from routing this device's frames, until
            // some call creates a new instance.
            devImpls.remove(devId)   // remove from per-device map, slot is freed
        }
        // With no instance to close, the caller still receives onSuccess with an APInfo built
        // here.
        if (impl == null) {
            L.w(logTag, "closeDeviceAp: no impl for devId=$devId channel=$cmdChannel, nothing to close")
            resultCallback.onSuccess(APInfo(true, "", 1.toByte()))
            return
        }
        impl.closeDeviceAp(devId, cmdChannel, resultCallback)
        L.i(logTag, "closeDeviceAp: devId=$devId channel=$cmdChannel handled (${if (isSharedChannel) "ap-shared, reused" else "per-device destroyed"})")
    }

    override fun deleteDeviceFile(
        devId: String?,
        cmdChannel: CmdChannel?,
        deleteInfoList: List<FileInfoModel?>?,
        resultCallback: IThingResultCallback<List<FileResponse?>?>?
    ) {
        if (devId == null || cmdChannel == null) return
        // A null list becomes empty and null entries are dropped before the instance sees them.
        getImplForChannel(devId, cmdChannel)
            .deleteDeviceFile(devId, cmdChannel, deleteInfoList.orEmpty().filterNotNull(), resultCallback.relay())
    }

    override fun destroyBLEChannel() {
        // Unregisters the same listener object initBLEChannel registered; if the BLE plugin is
        // absent, getBleManager yields null and nothing happens.
        getBleManager()?.unRegisterBleRespListener(bleResponseListener)
    }

    override fun getDeviceFilesList(
        devId: String?,
        fileRequest: FileRequest?,
        resultCallback: IThingResultCallback<List<FileInfoModel?>?>?
    ) {
        if (devId == null) return
        // A missing request is replaced by a default FileRequest().
        getOrCreateImpl(devId).getDeviceFilesList(devId, fileRequest ?: FileRequest(), resultCallback.relay())
    }

    override fun initBLEChannel() {
        // Frames only reach onBleResponse after this registration.
        getBleManager()?.registerBleRespListener(bleResponseListener)
    }

    override fun openDeviceAP(
        devId: String?,
        resultCallback: IThingResultCallback<APInfo?>?
    ) {
        if (devId == null) return
        getOrCreateImpl(devId).openDeviceAP(devId, resultCallback.relay())
    }

    override fun queryDeviceAbilities(
        devId: String?,
        resultCallback: IThingResultCallback<DeviceCapabilities?>?
    ) {
        if (devId == null) return
        getOrCreateImpl(devId).queryDeviceAbilities(devId, resultCallback.relay())
    }

    override fun sendDeviceFiles(
        devId: String,
        reqType: ReqType,
        baseDir: File,
        files: List<FileInfoModel?>,
        cmdChannel: CmdChannel,
        fileTransferListener: FileTransferListener
    ) {
        sendDeviceFiles(devId, reqType, baseDir, files, cmdChannel, TransferMode.Normal, fileTransferListener)
    }

    fun getImplForChannel(devId: String, cmdChannel: CmdChannel): FileTransferImpl {
        return when (cmdChannel) {
            // AP and LAN both resolve to the single shared instance, so per-device state does not
            // apply to them.
            CmdChannel.AP, CmdChannel.LAN -> getSharedImpl()
            else -> getOrCreateImpl(devId)
        }
    }

    // ✅ Shared BLE Response Listener
    private val bleResponseListener = OnBleToDeviceListener { devId, deviceDataBean ->
        onBleResponse(devId, deviceDataBean)
    }

    /**
     * 共享 BLE 响应路由：从通用 BLE 回调中筛出属于"文件传输"的帧并分发到对应 impl。
     *
     * 前 2 字节为 cmd，仅处理 0x8003（32771）；剥离这 2 字节后的帧 body
     * 交给 [FileTransferImpl.handleReceive] 解析。
     */
    @JvmStatic
    fun onBleResponse(devId: String?, deviceDataBean: DeviceDataBean?) {
        if (devId == null || deviceDataBean == null) return
        val data = deviceDataBean.data ?: return
        if (data.size < 2) return
        // Reads the first two bytes big-endian; masking with 0xFF stops sign extension, so bytes
        // 0x80 (-128 as Byte) and 0x03 give (0x80 shl 8) or 0x03 = 0x8003.
        val cmd = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        if (cmd != 0x8003) {
            // 不是文件传输的 BLE 帧，忽略
            return
        }
        // Drops the 2-byte command: a 5-byte frame yields a 3-byte body, and a 2-byte frame an
        // empty one.
        val body = data.copyOfRange(2, data.size)
        // Only the per-device map is consulted, so BLE frames never reach the shared AP/LAN
        // instance.
        val impl = devImpls[devId]
        if (impl == null) {
            L.w(logTag, "BLE response for $devId but no active impl, ignored")
            return
        }
        // Runs on the main dispatcher despite the IO scope. The catch matters because the scope's
        // plain Job would be cancelled by an uncaught exception, which would stop every later
        // launch.
        ioScope.launch(Dispatchers.Main) {
            try {
                impl.handleReceive(body, devId, "ble")
            } catch (e: Exception) {
                L.e(logTag, "route BLE response error for $devId: ${e.message}")
            }
        }
    }

    fun getBleManager(): IThingBleManager? {
        return PluginManager.service(IThingBlePlugin::class.java)?.thingBleManager
    }

    // ===== Shared AP/LAN channel (global instance) =====

    @Synchronized
    fun getSharedImpl(): FileTransferImpl {
        // @Synchronized keeps concurrent first calls from creating two shared instances.
        return sharedImpl ?: FileTransferImpl().also { sharedImpl = it }
    }

    override fun sendDeviceFiles(
        devId: String?,
        reqType: ReqType?,
        baseDir: File?,
        files: List<FileInfoModel?>?,
        cmdChannel: CmdChannel?,
        transferMode: TransferMode,
        fileTransferListener: FileTransferListener?
    ) {
        if (devId == null || reqType == null || baseDir == null || cmdChannel == null || fileTransferListener == null) return
        val impl = getImplForChannel(devId, cmdChannel)
        // Pushed before every send; it may be null if startFileServer has not run yet.
        impl.setTransferConfig(transferConfig)
        impl.sendDeviceFilesWithMode(devId, reqType, baseDir, files.orEmpty().filterNotNull(), cmdChannel, transferMode, fileTransferListener)
    }

    /**
     * @deprecated Use [startFileServer(FileTransferConfig, CmdChannel, FileServerListener)] with [FileTransferConfig.Builder] instead.
     */
    @Deprecated(
        message = "Use startFileServer(FileTransferConfig, CmdChannel, FileServerListener) instead.",
        replaceWith = ReplaceWith("startFileServer(config, CmdChannel.AP, resultCallback)")
    )
    @Synchronized
    override fun startFileServer(
        apConfig: ApModeConfig?,
        resultCallback: FileServerListener?
    ) {
        if (apConfig == null || resultCallback == null) return
        // Converts the legacy config and always targets the AP channel.
        startFileServer(
            apConfig.toFileTransferConfig(),
            CmdChannel.AP,
            resultCallback
        )
    }

    @Synchronized
    override fun stopFileServer() {
        // Closes only the shared instance; per-device instances are untouched, and nothing happens
        // if none exists.
        sharedImpl?.closeTransportSync()
    }

    override fun stopTransportFiles(
        devId: String?,
        cmdChannel: CmdChannel?,
        deleteInfoList: List<FileInfoModel?>?,
        resultCallback: IThingResultCallback<List<FileResponse?>?>?
    ) {
        if (devId == null || cmdChannel == null) return
        // Stops on whichever instance the channel maps to, with null or empty entries removed from
        // the list.
        getImplForChannel(devId, cmdChannel).stopTransportFiles(devId, cmdChannel, deleteInfoList.orEmpty().filterNotNull(), resultCallback.relay())
    }

    /**
     * Start the local file server.
     * @param config unified configuration
     * @param cmdChannel transport channel (AP, LAN, UDP, TCP, BLE). Only AP starts the file server; other channels return immediately.
     */
    // ===== Unified channel: controlled by cmdChannel =====

    @Synchronized
    override fun startFileServer(
        config: FileTransferConfig,
        cmdChannel: CmdChannel,
        callback: FileServerListener?
    ) {
        // A no-op listener lets every branch below call onStart without null checks.
        val resultCallback = callback ?: object : FileServerListener {
            override fun onStart(result: Boolean, message: String?) {}
            override fun onStopped() {}
        }
        // Stored before the channel check, so LAN, UDP, TCP and BLE calls also replace the config
        // used by later sends.
        transferConfig = config
        L.i(logTag, "startFileServer: cmdChannel=$cmdChannel, ip=${config.remoteIpAddress}, tcpPort=${config.tcpRemotePort}, udpRemote=${config.fileRemotePort}, udpLocal=${config.fileLocalPort}")
        when (cmdChannel) {
            CmdChannel.AP -> {
                // AP: start the local file server on the shared instance
                val impl = getSharedImpl()
                impl.setTransferConfig(config)
                // The config is set on the instance before the server starts, so the start uses
                // the same values.
                impl.startFileServer(config, cmdChannel, resultCallback)
            }
            CmdChannel.LAN,
            CmdChannel.UDP,
            CmdChannel.TCP,
            CmdChannel.BLE -> {
                // File server not needed for these channels
                L.w(logTag, "startFileServer ignored: cmdChannel=$cmdChannel does not need local file server")
                // These channels report success at once without starting anything.
                resultCallback.onStart(true, null)
            }
        }
    }

    /**
     * Copies each ApModeConfig field into the builder, one for one.
     */
    fun ApModeConfig.toFileTransferConfig(): FileTransferConfig {
        return FileTransferConfig.Builder()
            .pskId(pskId)
            .pskKey(pskKey)
            .httpPort(httpPort)
            .httpServerTimeout(httpServerTimeout)
            .udpSecureKey(udpSecureKey)
            .localUdpPort(localUdpPort)
            .remoteUdpPort(remoteUdpPort)
            .fileRemotePort(fileRemotePort)
            .fileLocalPort(fileLocalPort)
            .remoteIpAddress(remoteIpAddress)
            .build()
    }

    /** The caller's callback (null: none) as the callback type the transfer's maps hold. */
    private fun <T> IThingResultCallback<in T>?.relay(): IThingResultCallback<T> {
        // The wrapper is always non-null; when the caller passed null, results and errors are
        // simply dropped.
        val callback = this
        return object : IThingResultCallback<T> {
            override fun onSuccess(result: T) {
                callback?.onSuccess(result)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                callback?.onError(errorCode, errorMessage)
            }
        }
    }
}
