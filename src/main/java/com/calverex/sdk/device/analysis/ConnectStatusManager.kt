/*
 * Tracks device connection reporting and reconciles device state between fresh and cached device
 * responses, all driven by one JSON control string that is loaded by reflection when the object is
 * first used. reportConnectStatus filters device ids through an enable flag and a seen-list, then
 * queues them. A 2-second Timer drains that queue in batches of 50 through ConnectStatusReporter
 * and stops itself on an empty tick. mergeDeviceRespBeanDps puts cached dp values back where their
 * timestamps are newer, while updateCloudOnlineFromAtop and updateCloudOnline tie the cloud online
 * flag to the newer connection timestamp. The seen-list, pending queue, timer and config string
 * are state shared across these paths.
 */
package com.calverex.sdk.device.analysis

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.device.DeviceRespCache
import com.calverex.sdk.device.ConnectStatusReporter
import com.calverex.sdk.device.DpConfigManager
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.home.sdk.bean.DeviceBizPropBean
import com.calverex.smart.interior.device.bean.DeviceRespBean
import com.calverex.smart.sdk.api.IThingDataCallback
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ConnectStatusManager {

    private const val TAG = "ConnectStatusManager"
    /**
     * Holds the ids already queued for reporting. shouldReportConnectStatus rejects any id in it,
     * so each device goes out once until removeCachedStatus or clearCachedStatus drops it.
     */
    private var cachedDevIds: MutableList<String>? = null

    private const val reportIntervalMs = 2000L
    /**
     * True while a timer is running. startReportTimer sets it, and flushReports on an empty tick
     * or clearCachedStatus clears it.
     */
    private var reportScheduled = false
    /**
     * Holds the ids waiting for the next timer tick. It is a copy-on-write list because callers
     * add to it while the Timer thread snapshots it and removes from it.
     */
    private val reportDevIds = CopyOnWriteArrayList<String>()
    /**
     * Created lazily by flushReports and dropped by clearCachedStatus, so the next flush builds a
     * new one.
     */
    private var reporter: ConnectStatusReporter? = null

    private var reportTimer: Timer? = null

    /**
     * Raw JSON string read by loadConfig. A null or empty value makes isConnectReportEnabled false
     * and lets updateCloudOnline set the online flag directly.
     */
    private var sdkControlConfig: String? = null
    /**
     * Parsed inside the merge coroutine from the control string. If parsing yields null it stays
     * null, and the next merge tries again.
     */
    private var buriedConfig: DpBuriedConfig? = null

    /**
     * Coroutines launched here run on the Default dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    init {
        // Runs on first access to the object, so the control string is read before any public
        // method uses it.
        loadConfig()
        cachedDevIds = mutableListOf()
    }

    /**
     * Queues devId for the next timer flush unless reporting is disabled or the id was already
     * queued since the last clear. The from value is only logged.
     */
    fun reportConnectStatus(devId: String, from: Int) {
        if (!shouldReportConnectStatus(devId)) {
            L.i(
                TAG,
                "connectStatusReport It has already been reported during the app declaration period and will not be reported again. $devId"
            )
            return
        }

        // The id goes into the queue and the seen-list together, so a second call for the same id
        // before a clear is dropped at the check above.
        reportDevIds.add(devId)

        L.i(TAG, "connectStatusReport,devId = $devId,from = $from")
        addCachedStatus(devId)
        startReportTimer()
    }

    @Synchronized
    private fun startReportTimer() {
        // A second call while a timer runs relies on that timer. The first tick comes after 2000
        // ms and then every 2000 ms.
        if (reportScheduled) {
            return
        }
        reportScheduled = true
        reportTimer = Timer()
        reportTimer?.schedule(ReportTask(), reportIntervalMs, reportIntervalMs)

    }

    /**
     * 判断是否需要上报设备建联情况
     * 主要为了限制APP定义期间重复上报
     */
    private fun shouldReportConnectStatus(devId: String): Boolean {
        if (!isConnectReportEnabled()) {
            return false
        }
        val cacheList = cachedDevIds ?: mutableListOf<String>().also {
            cachedDevIds = it
        }

        if (cacheList.isEmpty()) {
            return true
        } else {
            return !cacheList.contains(devId)
        }
    }

    /**
     * Returns true only when the control string parses to an object whose enable_connect_report is
     * true. A missing key, a false or null value, or any parse error gives false. It reads the
     * loaded field without reloading it.
     */
    fun isConnectReportEnabled(): Boolean {
        val config = sdkControlConfig
        try {
            if (!config.isNullOrEmpty()) {
                val jsonObject = JSONObject.parseObject(config)
                if (jsonObject != null && jsonObject.containsKey("enable_connect_report")) {
                    val value = jsonObject.getBoolean("enable_connect_report")
                    return value == true
                }
            }
        } catch (_: Throwable) {
        }
        return false
    }


    private fun addCachedStatus(devId: String) {
        var list = cachedDevIds
        if (list == null) {
            list = mutableListOf<String>().also {
                cachedDevIds = it
            }
        }
        // No duplicate check is needed here, because reportConnectStatus only calls this after
        // shouldReportConnectStatus found the id absent.
        list.add(devId)
    }

    /**
     * Dropping an id lets the next reportConnectStatus for it be queued again. An empty id or an
     * empty cache is ignored.
     */
    fun removeCachedStatus(devId: String) {
        val cacheList = this.cachedDevIds ?: return
        if (cacheList.isEmpty() || devId.isEmpty()) {
            return
        }
        if (cacheList.contains(devId)) {
            L.i(TAG, "removeDevConnectCacheStatus $devId")
            // 从数据集合A中删除该数据
            cacheList.remove(devId)
        }
    }

    /**
     * Resets the seen-list, reporter and timer so the next report starts a fresh timer. Ids still
     * in reportDevIds stay queued and go out with that timer. With a null or empty seen-list it
     * returns before touching the timer.
     */
    fun clearCachedStatus() {
        val cacheList = cachedDevIds ?: return
        if (cacheList.isEmpty()) {
            return
        }
        L.i(TAG, "clearStatus ${cacheList.size}")
        cacheList.clear()
        reporter = null

        reportTimer?.cancel()
        reportTimer = null
        reportScheduled = false
    }

    /**
     *  Restores dps from the cached bean where the cached timestamp is newer (compared in seconds).
     *  If the new bean carries no dps, the cached dps and timestamps are used instead.
     */
    fun mergeDeviceRespBeanDps(newRespBean: DeviceRespBean?, oldDevRespBean: DeviceRespBean?) {
        if (newRespBean == null || oldDevRespBean == null) {
            return
        }
        // The work runs asynchronously, so newRespBean is changed on a Default-pool thread after
        // this method returns.
        scope.launch {
            // 仅在需要兜底时,读取相关产品指令库数据处理
            if (this@ConnectStatusManager.buriedConfig == null) {
                // getSdkControlConfig first reloads the control string if it is still null or
                // empty.
                this@ConnectStatusManager.buriedConfig = DpBuriedConfig.parse(this@ConnectStatusManager.getSdkControlConfig())
            }
            val buriedConfig =
                this@ConnectStatusManager.buriedConfig ?: return@launch
            if (!buriedConfig.enableDpOverwrite()) {
                return@launch
            }

            val dpConfigKey = DpConfigManager.buildKey(
                newRespBean.productId,
                newRespBean.productVer,
            )
            // A dp config for this product id and version must exist. Only its presence gates the
            // merge.
            val dpConfig = DpConfigManager.getInstance().getDpConfig(dpConfigKey) ?: return@launch

            val cacheDpsTime = oldDevRespBean.dpsTime
            val cacheDps = oldDevRespBean.dps
            val newDps = newRespBean.dps
            val newDpsTime = newRespBean.dpsTime
            L.i(TAG, "updateDpsByDpsTime before dps: $newDps")
            // If any of the four maps is missing, the merge is skipped and newRespBean stays
            // unchanged.
            if (newDps == null || newDpsTime == null || cacheDpsTime == null || cacheDps == null) {
                return@launch
            }
            // An empty new dps map takes the cached dps whole. It takes the cached timestamps only
            // if the new timestamps are also empty, so partial new timestamps are kept.
            if (newDps.isEmpty()) {
                if (newDpsTime.isEmpty() && cacheDpsTime.isNotEmpty()) {
                    L.i(TAG, "updateDpsTime use cache data.")
                    newRespBean.dpsTime = cacheDpsTime
                }
                if (cacheDps.isNotEmpty()) {
                    L.i(TAG, "updateDps use cache data.")
                    newRespBean.dps = cacheDps
                }
                return@launch
            }

            // Only keys present in the cached dps are checked. entry.value is the cached dp value,
            // which is copied into newDps when the cached timestamp wins.
            for (entry in cacheDps.entries) {
                val key = entry.key
                val cacheTime = entry.value
                try {
                    // A key missing from either timestamp map counts as 0, which fails the check
                    // below, so dps absent from the new data are not added.
                    val newTime = newDpsTime[key] ?: 0L
                    val cacheDpsTimeEntry = cacheDpsTime[key] ?: 0L

                    // 如果旧的时间戳大于新时间戳
                    if (cacheDpsTimeEntry > 0 && newTime > 0) {
                        // Timestamps compare in whole seconds through integer division. New 5100
                        // against cached 5900 gives 5 against 5, so the new value stays. New 5999
                        // against cached 6000 gives 5 against 6, so the cached value and timestamp
                        // replace the new ones.
                        val cacheTimeSecond: Long = newTime / 1000
                        val cacheDpsTimeSecond: Long = cacheDpsTimeEntry / 1000
                        if (cacheTimeSecond < cacheDpsTimeSecond) {
                            newDps[key] = cacheTime
                            newDpsTime[key] = cacheDpsTimeEntry
                        }
                    }
                } catch (e: Throwable) {
                    // A failing key is logged, and the loop moves on to the next key.
                    L.w(TAG, "updateDpsByDpsTime error: ${e.message}")
                }
            }
            L.i(TAG, "updateDpsByDpsTime after dps: $newDps")
        }
    }

    /**
     * Adjusts newRespBean in place. When its cloud online flag differs from the cached bean's and
     * its connection timestamp is older than the cached one, the cached flag and timestamp are put
     * back. With the overwrite flag off, no cached biz bean, or equal flags, newRespBean is left
     * as received.
     */
    fun updateCloudOnlineFromAtop(
        newRespBean: DeviceRespBean?,
        oldDevRespBean: DeviceRespBean?,
    ) {
        if (newRespBean == null || oldDevRespBean == null) {
            return
        }
        val devId = newRespBean.devId
        L.i(TAG, "updateDevCloudOnline devId:$devId isOnline:${newRespBean.isCloudOnline} from atop.")
        val sdkTagConfig = sdkControlConfig
        if (sdkTagConfig.isNullOrEmpty()) {
            L.i(TAG, "[updateDevCloudOnline] sdkControlConfig is empty, directly updates the cache online status.")
            return
        }
        val config = JSONObject.parseObject(sdkTagConfig)
        if (config == null || !config.containsKey("enable_online_overwrite") || !config.getBoolean("enable_online_overwrite")) {
            L.i(TAG, "[updateDevCloudOnline] enable_online_overwrite is false, directly updates the cache online status.")
            return
        }
        val cacheDeviceBizBean = oldDevRespBean.deviceBizPropBean
        if (cacheDeviceBizBean == null) {
            L.w(TAG, "[updateDevCloudOnline] DeviceBizPropBean is empty, directly updates the cache online status.")
            return
        }
        val cacheTimer = cacheDeviceBizBean.cloudConnectLastUpdateTime
        try {
            if (oldDevRespBean.isCloudOnline == newRespBean.isCloudOnline) {
                L.w(TAG, "[updateDevCloudOnline] no need update $devId")
                return
            }

            val deviceBizPropBean: DeviceBizPropBean? =
                newRespBean.deviceBizPropBean
            // 如果存在建连状态通知更新的时间戳
            if (deviceBizPropBean != null) {
                var noticeTimer = deviceBizPropBean.cloudConnectLastUpdateTime
                // 如果时间戳异常
                if (noticeTimer <= 0) {
                    L.i(TAG, "Use activation time as go-on time.")
                    // A zero or negative timestamp falls back to activeTime times 1000. For
                    // example, a cached 8000 with activeTime 5 gives 5000, which is older, so the
                    // cached flag is restored.
                    noticeTimer = newRespBean.activeTime * 1000
                }
                // Only a strictly older timestamp triggers the restore; equal timestamps keep the
                // new flag.
                if (noticeTimer < cacheTimer) {
                    L.i(TAG, "[updateDevCloudOnline]$devId fix cloudOnline: ${newRespBean.isCloudOnline} ==> ${oldDevRespBean.isCloudOnline}")
                    newRespBean.isCloudOnline = oldDevRespBean.isCloudOnline
                    deviceBizPropBean.cloudConnectLastUpdateTime = cacheTimer
                } else {
                    L.w(TAG, "[updateDevCloudOnline] no need fix $devId")
                }
            }
        } catch (exception: Throwable) {
            L.w(TAG, "[updateDevCloudOnline] updateDeviceOnlineTime error: ${exception.message}")
        }
    }

    /**
     * Applies an online flag and its timestamp to the cached bean for devId. Without the control
     * string, the overwrite flag or a biz bean, the flag is set directly and the timestamp is left
     * untouched.
     */
    fun updateCloudOnline(devId: String, cloudOnline: Boolean, cloudConnectLastUpdateTime: Long) {
        val cacheDevRespBean = DeviceRespCache.getInstance().getDevRespBean(devId)
        if (cacheDevRespBean == null) {
            L.w(TAG, "[updateDevCloudOnline] cacheDevRespBean is empty, devId: $devId")
            return
        }

        val sdkTagConfig = sdkControlConfig
        if (sdkTagConfig.isNullOrEmpty()) {
            L.i(TAG, "[updateDevCloudOnline] sdkControlConfig is empty, directly updates the cache online status.")
            cacheDevRespBean.isCloudOnline = cloudOnline
            return
        }
        val config = JSONObject.parseObject(sdkTagConfig)
        if(config == null || !config.containsKey("enable_online_overwrite") || !config.getBoolean("enable_online_overwrite")) {
            L.i(TAG, "[updateDevCloudOnline] enable_online_overwrite is false, directly updates the cache online status.")
            cacheDevRespBean.isCloudOnline = cloudOnline
            return
        }

        val cacheDeviceBizBean = cacheDevRespBean.deviceBizPropBean
        if (cacheDeviceBizBean == null) {
            L.w(TAG, "[updateDevCloudOnline] DeviceBizPropBean is empty, directly updates the cache online status.")
            cacheDevRespBean.isCloudOnline = cloudOnline
            return
        }
        val cacheTimer = cacheDeviceBizBean.cloudConnectLastUpdateTime

        try {
            // When the flag is unchanged, only the timestamp is updated, and it never moves
            // backwards.
            if (cacheDevRespBean.isCloudOnline == cloudOnline) {
                L.w(TAG, "[updateDevCloudOnline] no need update $devId")
                // 刷新时间戳
                cacheDeviceBizBean.cloudConnectLastUpdateTime = maxOf(cacheTimer, cloudConnectLastUpdateTime)
                return
            }
            // A change needs a strictly newer timestamp. With a cached 100, an incoming 90 or 100
            // is ignored, while 101 is applied together with its timestamp.
            if (cacheTimer < cloudConnectLastUpdateTime) {
                L.i(TAG, "[updateDevCloudOnline]$devId fix cloudOnline: ${cacheDevRespBean.isCloudOnline} ==> $cloudOnline")
                cacheDevRespBean.isCloudOnline = cloudOnline
                cacheDeviceBizBean.cloudConnectLastUpdateTime = cloudConnectLastUpdateTime
            } else {
                L.w(TAG, "[updateDevCloudOnline] no need fix $devId")
            }
        } catch (exception: Throwable) {
            L.w(TAG, "[updateDevCloudOnline] updateDeviceOnlineTime error: ${exception.message}")
        }
    }

    /**
     * Retries loadConfig while the field is null or empty, so a failed read at init can recover
     * here.
     */
    private fun getSdkControlConfig(): String? {
        if (sdkControlConfig.isNullOrEmpty()) {
            loadConfig()
        }
        return sdkControlConfig
    }

    /**
     * Looks up the config API by reflection, fetches the sdk:control group and reads its dp_buried
     * string with an empty default. Any exception is logged, and the previous value is kept.
     */
    private fun loadConfig() {
        try {
            val clz = Class.forName("com.calverex.smart.android.tangram.api.ThingConfig")
            val configGroup = clz.getMethod("path", String::class.java)
                .invoke(null, "sdk:control")

            val value =
                clz.getMethod("valueString", String::class.java, String::class.java).invoke(
                    configGroup, "dp_buried", ""
                ) as String
            L.i(TAG, "loadConfig value: $value")
            sdkControlConfig = value
        } catch (e: Exception) {
            L.e(TAG, "loadConfig error: $e")
        }
    }

    /**
     * Runs on the Timer's own thread at every interval.
     */
    private class ReportTask : TimerTask() {
        override fun run() {
            flushReports()
        }

    }

    /**
     * Only logs the outcome. A failed batch is not requeued, because flushReports has already
     * removed its ids.
     */
    private class ReportCallback(val report: String) : IThingDataCallback<Any> {
        override fun onSuccess(result: Any?) {
            L.i(TAG, "connectStatusReport success = $report")
        }

        override fun onError(errorCode: String?, errorMessage: String?) {
            L.i(TAG, "connectStatusReport failure = $report, errorCode = $errorCode, errorMessage = $errorMessage")
        }
    }

    /**
     * Shares the object monitor with startReportTimer, so the two never change the scheduled flag
     * and timer at the same time.
     */
    @Synchronized
    private fun flushReports() {
        // An empty tick stops the timer, so it always makes one idle tick after the last batch. If
        // no more ids arrive, an id queued at 0 ms is sent at 2000 ms and the timer ends at 4000
        // ms.
        if (reportDevIds.isEmpty()) {
            reportScheduled = false
            reportTimer?.cancel()
        } else {
            L.i(TAG, "connectStatusReport,start report reportDevLists size= ${reportDevIds.size}")
            val reporter = reporter ?: ConnectStatusReporter().also {
                reporter = it
            }
            // Takes a snapshot of the queue before removing anything, so ids added during the send
            // wait for the next tick.
            val itemList: MutableList<String> = mutableListOf()
            itemList.addAll(reportDevIds)
            // Sends batches of at most 50 ids. For example, 120 queued ids give three calls of 50,
            // 50 and 20, each sent as a JSON array string.
            val chunks = itemList.chunked(50)
            reportDevIds.removeAll(itemList.toSet())
            chunks.forEach {
                val report = JSONArray.toJSONString(it)
                reporter.reportConnectStatus(report, ReportCallback(report))
            }
        }
    }

}
