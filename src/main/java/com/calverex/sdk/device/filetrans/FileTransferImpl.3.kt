package com.calverex.sdk.device.filetrans

import android.text.TextUtils
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

internal class FileTransferImpl {

    private val logTag: String
    private val errorCode: String
    private val udpClientIds = ConcurrentHashMap<String, Long>()
    private val transferListeners = ConcurrentHashMap<String, FileTransferListener>()
    private val capabilityCallbacks = mutableMapOf<String, IThingResultCallback<DeviceCapabilities?>>()
    private val capabilityMutex = Mutex()
    private val deviceMutex = Mutex()
    private val fileListCallbacks = mutableMapOf<String, IThingResultCallback<List<FileInfoModel>>>()
    private val fileInfoCache = mutableMapOf<String, FileInfoModel>()
    private val apInfoCallbacks = mutableMapOf<String, IThingResultCallback<APInfo?>>()
    private val apInfoMutex = Mutex()
    private val fileQueues = ConcurrentHashMap<String, ArrayDeque<FileInfoModel>>()
    private val sessionMutex = Mutex()
    private val fileResponseCallbacks = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()
    private val fileListCallbacks2 = mutableMapOf<String, IThingResultCallback<List<FileResponse>>>()
    private val apLock = Mutex()
    private val retryCounts = ConcurrentHashMap<String, Int>()

    private suspend fun handleWifiConfigResponse(devId: String, data: Any?) {
        val apInfo = data as? APInfo
        L.i(logTag, "Handling Wi-Fi config response for device $devId: $apInfo")
        // With no pending callback the ack is only logged, so a close-AP ack nobody waits for is
        // dropped here.
        removeCallback(apInfoCallbacks, apInfoMutex, devId)?.onSuccess(apInfo)
            ?: L.i(logTag, "[fire-and-forget] 0x11 close AP ack from $devId: $apInfo (not propagated to business)")
    }

    private suspend fun handleTransferReadyResponse(devId: String, data: Any?) {
        if (data !is List<*>) {
            L.e(logTag, "Transfer ready response for device $devId is not a List type")
            removeCallback(fileResponseCallbacks, sessionMutex, devId)?.onError(errorCode, errorCode)
            return
        }

        L.i(logTag, "Handling transfer ready response for device $devId")

        val readyFileInfos = data.filterIsInstance<FileResponse>()
        // All or nothing: one foreign element fails the whole response. An empty list passes (0 ==
        // 0) and succeeds with no entries.
        if (readyFileInfos.size != data.size) {
            L.e(logTag, "Transfer ready response for device $devId contains non-ReadyFileInfo elements")
            removeCallback(fileResponseCallbacks, sessionMutex, devId)?.onError(errorCode, errorCode)
            return
        }

        // The result reaches a caller only when removeCallback returns a pending callback.
        // Otherwise it is dropped silently.
        removeCallback(fileResponseCallbacks, sessionMutex, devId)?.onSuccess(readyFileInfos)
    }

    private suspend fun handleDeviceCapabilityResponse(devId: String, data: Any?) {
        // Data of another type is reported as success with null, not as an error.
        val capabilities = data as? DeviceCapabilities
        L.i(logTag, "Handling device capability response for device $devId: $capabilities")
        removeCallback(capabilityCallbacks, capabilityMutex, devId)?.onSuccess(capabilities)
    }

    private suspend fun handleFileListResponse(devId: String, data: Any?) {
        if (data !is List<*>) {
            L.e(logTag, "File list response for device $devId is not a List type")
            // The parse failures here send the text "data parse" as the message, unlike the other
            // handlers.
            removeCallback(fileListCallbacks, deviceMutex, devId)?.onError(errorCode, "data parse")
            return
        }

        val fileInfos = data.filterIsInstance<FileInfoModel>()
        if (fileInfos.size != data.size) {
            L.e(logTag, "File list response for device $devId contains non-FileInfoModel elements")
            removeCallback(fileListCallbacks, deviceMutex, devId)?.onError(errorCode, "data parse")
            return
        }

        // Clearing first means the cache holds only the latest list. Entries are keyed by name, so
        // with duplicate names the later entry overwrites the earlier one.
        fileInfoCache.clear()
        fileInfos.forEach { fileInfo ->
            if (TextUtils.isEmpty(fileInfo.fileName)) {
                // A blank name falls back to the id. This changes the model itself, so the
                // callback also receives the filled-in name.
                fileInfo.fileName = fileInfo.fileId
            }
            fileInfoCache[fileInfo.fileName] = fileInfo
        }

        L.i(logTag, "Handling file list response for device $devId: $fileInfos")
        removeCallback(fileListCallbacks, deviceMutex, devId)?.onSuccess(fileInfos)
    }

    private suspend fun handleDeleteFileResponse(devId: String, data: Any?) {
        if (data !is List<*>) {
            L.e(logTag, "Delete file response for device $devId is not a List type")
            // Delete acks are matched through fileListCallbacks2 under apLock.
            removeCallback(fileListCallbacks2, apLock, devId)?.onError(errorCode, errorCode)
            return
        }

        val deleteAcks = data.filterIsInstance<FileResponse>()

        if (deleteAcks.size != data.size) {
            L.e(logTag, "Delete file response for device $devId contains non-DeleteOrStopFileAck elements")
            removeCallback(fileListCallbacks2, apLock, devId)?.onError(errorCode, errorCode)
            return
        }

        L.i(logTag, "Handling delete file response for device $devId: $deleteAcks")
        removeCallback(fileListCallbacks2, apLock, devId)?.onSuccess(deleteAcks)
    }

}
