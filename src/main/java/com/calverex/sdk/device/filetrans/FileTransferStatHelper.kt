package com.calverex.sdk.device.filetrans

import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.interior.log.IThingLogPlugin
import kotlin.math.roundToLong

object FileTransferStatHelper {

    const val logTag = "FileTransferStatHelper"

    /**
     * The plugin is looked up on first use and the result is cached, including a null result.
     */
    private val thingLogPluginLazy = lazy { PluginManager.service(IThingLogPlugin::class.java) }

    val thingLogPlugin: IThingLogPlugin?
        get() = thingLogPluginLazy.value

    const val statEventId = "thing_89oAAMagwam1KxZEyZ2g2cdzLsuDoqjG"

    /**
     * Result code indicating a successful file transfer.
     */
    const val SUCCESS = 1

    /**
     * Result code indicating a failed file transfer.
     */
    const val FAILURE = 0

    const val CANCELLED = 2

    const val TIMEOUT = 3

    /**
     * Reports a successful transfer statistics event.
     *
     * @param devId device id
     * @param pid product id
     * @param fid file id
     * @param channelType file trans type
     * @param fileSizeInBytes file size in bytes
     * @param elapsedTimeInSeconds time taken for the transfer
     */
    fun reportSuccess(
        devId: String,
        pid: String,
        fid: String,
        channelType: Int,
        fileSizeInBytes: Long,
        elapsedTimeInSeconds: Double,
    ) {
        // Empty or negative sizes produce no event at all, so zero-byte files never appear in the
        // stats.
        if (fileSizeInBytes <= 0) {
            L.w(logTag, "skip stat (invalid fileSize=$fileSizeInBytes), fid=$fid, devId=$devId")
            return
        }
        // Throughput in bytes per second, e.g. 1,048,576 bytes in 2.0 s gives 524288. If elapsed
        // time is zero or negative it reports 0 instead of dividing.
        val avgTput = if (elapsedTimeInSeconds > 0) {
            (fileSizeInBytes / elapsedTimeInSeconds).roundToLong()
        } else {
            0L
        }
        logEvent(
            devId = devId,
            pid = pid,
            fid = fid,
            channelType = channelType,
            avgTput = avgTput,
            fileSize = fileSizeInBytes.toString(),
            allTime = "%.2f".format(elapsedTimeInSeconds),
            isSucc = SUCCESS,
            errorCode = ""
        )
    }


    /**
     * Reports a failed transfer statistics event with error information.
     *
     * @param devId device id
     * @param pid product id
     * @param fid file id
     * @param channelType file trans type
     * @param fileSizeInBytes file size in bytes
     * @param elapsedTimeInSeconds time taken for the transfer
     * @param errorCode error code if the transfer failed
     */
    fun reportFailure(
        devId: String,
        pid: String,
        fid: String,
        channelType: Int,
        fileSizeInBytes: Long,
        elapsedTimeInSeconds: Double,
        errorCode: String,
    ) {
        if (fileSizeInBytes <= 0) {
            L.w(logTag, "skip stat (invalid fileSize=$fileSizeInBytes), fid=$fid, devId=$devId")
            return
        }
        // Failures always report a throughput of 0, whatever the elapsed time.
        logEvent(
            devId = devId,
            pid = pid,
            fid = fid,
            channelType = channelType,
            avgTput = 0L,
            fileSize = fileSizeInBytes.toString(),
            allTime = "%.2f".format(elapsedTimeInSeconds),
            isSucc = FAILURE,
            errorCode = errorCode
        )
    }

    fun logEvent(
        devId: String,
        pid: String,
        fid: String,
        channelType: Int,
        avgTput: Long,
        fileSize: String,
        allTime: String,
        isSucc: Int,
        errorCode: String
    ) {
        val params: MutableMap<String, Any> = HashMap()
        params["devId"] = devId
        params["pid"] = pid
        params["fid"] = fid
        params["channelType"] = channelType
        params["avgTput"] = avgTput
        params["fileSize"] = fileSize
        params["allTime"] = allTime
        params["isSucc"] = isSucc
        params["errorCode"] = errorCode
        L.d(logTag, "Logging event -> eventId: $statEventId, data: $params")
        // If the log plugin is unavailable the event is dropped; only the debug line above records
        // it.
        thingLogPlugin?.event(statEventId, params)
    }
}
