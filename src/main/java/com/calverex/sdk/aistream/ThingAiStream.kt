/*
 * Wraps the shared ThingStreamManager in a per-instance client that connects one endpoint, opens
 * sessions, records and sends audio, sends video, text, image, file and event data, and plays
 * received audio. Outgoing calls check the connection, hand the data to the stream manager with
 * the cached mEndpointId, and post each completion to the main thread before calling the caller's
 * callback. Incoming data reaches innerStreamListener on the stream manager's threads. There it is
 * filtered by mConnectInfo and the session maps, then forwarded on the main thread to the
 * registered ThingAiStreamListener and to the audio dump helper. A listener must be set before
 * connect when a callback is given, the connection must reach state 3 before sessions are created,
 * and destroy shuts the connect executor down, so later connect attempts that reach it fail with
 * 39001.
 */
package com.calverex.sdk.aistream

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.aistream.audio.AudioDetectManager
import com.calverex.sdk.aistream.audio.AudioPlayCallback
import com.calverex.sdk.aistream.audio.StreamPlayManager
import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.sdk.aistream.bean.ThingAgentTokenInfo
import com.calverex.sdk.aistream.business.AgentTokenRequestParams
import com.calverex.sdk.aistream.business.ThingStreamRequest
import com.calverex.sdk.aistream.helper.AudioDumpHelper
import com.calverex.sdk.aistream.helper.ChatMetricsHelper
import com.calverex.sdk.aistream.helper.ClearResourceHelper
import com.calverex.sdk.aistream.helper.ConnectMetricsHelper
import com.calverex.sdk.aistream.helper.EventStartOptions
import com.calverex.sdk.aistream.helper.EventStateManager
import com.calverex.sdk.aistream.helper.ImageUtils
import com.calverex.sdk.aistream.helper.LocalKeyHelper
import com.calverex.sdk.aistream.helper.WavFileUtils
import com.calverex.sdk.aistream.log.ThingStreamLogPrinter
import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.aistream.ThingStreamListener
import com.calverex.smart.android.aistream.ThingStreamManager
import com.calverex.smart.android.aistream.bean.AgentInfo
import com.calverex.smart.android.aistream.bean.BizConfig
import com.calverex.smart.android.aistream.business.SessionCreateRequest
import com.calverex.smart.android.aistream.data.NetworkMetrics
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamEvent
import com.calverex.smart.android.aistream.data.StreamFile
import com.calverex.smart.android.aistream.data.StreamImage
import com.calverex.smart.android.aistream.data.StreamText
import com.calverex.smart.android.aistream.data.StreamVideo
import com.calverex.smart.android.common.task.ThingExecutor
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.ThingSmartNetWork
import com.calverex.smart.android.network.http.BusinessResponse
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

/**
 * AI Stream Manager
 * This class handles all AI Stream functionalities.
 */
class ThingAiStream private constructor() : IThingAiStream {

    //本地缓存的用户登录信息
    private var mEndpointId: String? = null

    /**
     * Set by every playback request and never reset in this class; destroy reads it to skip
     * StreamPlayManager.destroy when this instance never played audio.
     */
    private var isPlayed: Boolean = false

    /**
     * Non-null once a connect has been given connection info or an existing connection was adopted
     * by isConnected(clientType, deviceId). Most public calls and every incoming data callback
     * check it first. While it is null, isConnected returns false and getState returns 0.
     */
    private var mConnectInfo: ThingStreamConnectInfo? = null

    //之前的连接ID
    private var mConnectionId: String? = null

    //创建的数据通道连接
    private var sessions: MutableSet<String> = CopyOnWriteArraySet()

    // sessionID -> solutionCode，用于将事件映射到解决方案维度
    private var sessionSolutionMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Created fresh by each connect attempt that gets past the already-connected check. It is
     * cleared only after a successful socket connect, so after a failed connect the old helper
     * stays until the next attempt replaces it.
     */
    private var connectMetricsHelper: ConnectMetricsHelper? = null

    /**
     * Volatile so that a change made on one thread is seen by others. stopRecordAndSendAudioData
     * and destroy call AudioDetectManager.stopRecord only while this is true, so a second stop
     * does not stop the detector again.
     */
    @Volatile
    internal var isRecording: Boolean = false

    // WAV file utils for recording
    internal var wavFileUtils: WavFileUtils? = null

    /**
     * Kept so that unregisterRecordAmplitudesCallback, and destroy through it, can hand the same
     * object back to AudioDetectManager.
     */
    private var recordAmplitudesCallback: AudioAmplitudesCallback? = null

    /**
     * Stream manager completions and incoming data are posted through this handler, so callers and
     * the listener receive them on the main thread in post order. Synchronous validation failures
     * are reported on the calling thread instead.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs connect tasks and network-change notifications one at a time, in
     * submission order, keeping streamManager.connect off the caller's thread. Being a daemon, the
     * thread does not keep the process alive. destroy shuts the executor down for good.
     */
    private val connectExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "thing-aistream-connect").apply { isDaemon = true }
    }
    /**
     * Target of connection, session and incoming-data notifications. It is read inside the posted
     * runnables, so a listener unset before a post runs receives nothing from that post.
     */
    private var streamListener: ThingAiStreamListener? = null
    /**
     * Holds the last aiSolutionCode passed to requestAgentToken, or "default" if none was passed.
     * createSession copies it into sessionSolutionMap, so each new session is tagged with the
     * solution requested most recently.
     */
    private var solutionCode: String = "default"
    /**
     * Process-wide singleton; every call from this class passes mEndpointId to pick the endpoint
     * it acts on.
     */
    private var streamManager = ThingStreamManager.getInstance()
    /**
     * Refers to the ThingStreamRequest object itself; besides making requests, it is registered as
     * the connection info provider in handleConnectionWithInfo.
     */
    private var streamRequest = ThingStreamRequest
    private val audioDumpHelper = AudioDumpHelper
    /**
     * Starts at 1 and rises with each id generated by this instance, so two ids made in the same
     * millisecond for the same session still differ in their last part.
     */
    private val eventIdGenerator = AtomicInteger(1)

    /**
     * Receives stream manager callbacks on the manager's threads. Data callbacks pass only when
     * mConnectInfo is set and the session is known. Audio and events first go to
     * StreamPlayManager, metrics and the dump helper on the callback thread; then everything goes
     * to streamListener through mainHandler.
     */
    private val innerStreamListener: ThingStreamListener = object : ThingStreamListener {
        override fun onConnected(connectionId: String) { 
            L.i(TAG, "onConnected connectionId: $connectionId")
            // Stored at once on the callback thread, so an onDisconnected that follows captures
            // this id even before the post below has run.
            mConnectionId = connectionId
            //回传连接ID
            if (mConnectInfo != null) {
                mainHandler.post {
                    // getState is read when the post runs on the main thread, not when the
                    // callback arrived; the error code reported for a connect is 0.
                    streamListener?.onConnectStateChanged(
                        connectionId,
                        getState(),
                        0
                    )
                    audioDumpHelper.onConnectStateChanged(connectionId, getState(), 0)
                }
            }
            
        }

        override fun onDisconnected(errorCode: Int) {
            L.i(TAG, "onDisconnected errorCode: $errorCode")
            // The dump helper learns of the disconnect even when this instance holds no connect
            // info.
            audioDumpHelper.onDisconnected()
            //回传连接ID
            if (mConnectInfo != null) {
                // Captured before posting, so the listener and the dump get the id of the
                // connection that dropped, not an id stored later.
                val disconnectedId = mConnectionId
                mainHandler.post {
                    streamListener?.onConnectStateChanged(
                        disconnectedId ?: "",
                        getState(),
                        errorCode
                    )
                    audioDumpHelper.onConnectStateChanged(disconnectedId ?: "", getState(), errorCode)
                    // mConnectionId is cleared only after the listener and dump have been given
                    // the old id. It is cleared on the main thread, after the post runs, unless a
                    // newer id has been stored since.
                    if (mConnectionId == disconnectedId) {
                        mConnectionId = null
                    }
                }
            }
            // Metrics for every chat are dropped on any disconnect, whether or not this instance
            // had connect info.
            ChatMetricsHelper.clearAllMetrics()
        }

        override fun onSessionClosed(sessionId: String, code: Int) {
            L.i(TAG, "onSessionClosed sessionId: $sessionId, code: $code")
            // Removed on the callback thread before the post, so data for this session that
            // arrives afterwards fails hasValidSession and is dropped.
            sessions.remove(sessionId)
            sessionSolutionMap.remove(sessionId)
            audioDumpHelper.onSessionClosed(sessionId)
            mainHandler.post {
                EventStateManager.clearSession(sessionId)
                // Code 1001 maps to state 3 and any other code maps to 2; for example, code 601
                // gives state 2.
                val state = if (code == 1001) 3 else 2
                // streamListener is told only while connect info is present, but the dump helper
                // below is told either way.
                if (streamListener != null && mConnectInfo != null) {
                    streamListener?.onSessionStateChanged(
                        sessionId,
                        state,
                        code
                    )
                }
                audioDumpHelper.onSessionStateChanged(sessionId, state, code)
            }
            ChatMetricsHelper.removeMetricsBySessionId(sessionId)
        }

        override fun onVideoReceived(videoData: StreamVideo) {
            L.d(TAG, "onVideoReceived: ${videoData.dataId}")
            // Video is forwarded only for a known session or one with no session id; nothing here
            // touches playback or metrics.
            if (mConnectInfo != null && hasValidSession(videoData.sessionId)) {
                mainHandler.post {
                    streamListener?.onVideoReceived(videoData)
                    audioDumpHelper.onVideoReceived(videoData)
                }
            }
        }

        override fun onAudioReceived(audioData: StreamAudio) {
            // Playback is fed on the callback thread before any listener sees the packet, so audio
            // starts without waiting for the main thread.
            if (mConnectInfo != null && hasValidSession(audioData.sessionId)) {
                //首先进行音频流播放
                StreamPlayManager.handleReceivedAudio(audioData)
                val payloadSize = audioData.payload?.size
                val dataId = audioData.dataId
                L.d(TAG, "onAudioReceived: payload size = $payloadSize, dataId = $dataId")
                // The dump gets two notifications: this one on the callback thread, tagged with
                // the currently active server event id, file path and stream flag, and the full
                // packet later on the main thread.
                audioDumpHelper.onAudioReceived(
                    audioData.sessionId,
                    EventStateManager.getActiveServerEventId(audioData.sessionId),
                    audioData.filePath,
                    audioData.streamFlag
                )
                mainHandler.post {
                    streamListener?.onAudioReceived(audioData)
                    audioDumpHelper.onAudioReceived(audioData)
                }
                // A packet with a null payload is counted as 0 bytes.
                ChatMetricsHelper.audioReceive(audioData.sessionId, audioData.payload?.size ?: 0)
            }
        }

        override fun onImageReceived(imageData: StreamImage) {
            L.d(TAG, "onImageReceived size: ${imageData.payload?.size} format:${imageData.format} path: ${imageData.filePath}")
            // Images are filtered like video and only forwarded, with no metrics or playback.
            if (mConnectInfo != null && hasValidSession(imageData.sessionId)) {
                mainHandler.post {
                    streamListener?.onImageReceived(imageData)
                    audioDumpHelper.onImageReceived(imageData)
                }
            }
        }

        override fun onFileReceived(fileData: StreamFile) {
            L.d(TAG, "onFileReceived: ${fileData.dataId}")
            // Files are filtered like video and only forwarded to the listener and dump.
            if (mConnectInfo != null && hasValidSession(fileData.sessionId)) {
                mainHandler.post {
                    streamListener?.onFileReceived(fileData)
                    audioDumpHelper.onFileReceived(fileData)
                }
            }
        }

        override fun onTextReceived(textData: StreamText) {
            val sessionId = textData.sessionId
            val eventId = EventStateManager.getActiveServerEventId(sessionId)
            // Only the log line is shortened: a 250-character text is logged as its first 200
            // characters plus "...", while the listener and metrics receive the full text.
            val logText = textData.text?.let { if (it.length > 200) it.substring(0, 200) + "..." else it }
            L.i(TAG, "onTextReceived eventId: $eventId text: $logText")
            // This call sits before the filter, so the dump sees every text, including texts for
            // unknown sessions or received without connect info.
            audioDumpHelper.onTextReceived(eventId, textData.text)
            if (mConnectInfo != null && hasValidSession(textData.sessionId)) {
                mainHandler.post {
                    streamListener?.onTextReceived(textData)
                    audioDumpHelper.onTextReceived(textData)
                }
                // Null or empty texts are delivered to the listener but not counted in metrics.
                if (!textData.text.isNullOrEmpty()) {
                    ChatMetricsHelper.textReceive(textData.sessionId, textData.text!!)
                }
            }
        }

        override fun onEventReceived(event: StreamEvent) {
            val eventId = event.eventId
            L.d(TAG, "onEventReceived: $eventId#${event.sessionId} eventType: ${event.eventType}")
            // Unlike the data callbacks, events need a session id present in sessionSolutionMap,
            // so an event with an empty session id is dropped here although hasValidSession would
            // accept it.
            if (mConnectInfo != null && sessionSolutionMap.containsKey(event.sessionId)) {
                //首先进行播放结束操作
                StreamPlayManager.handleEventEnd(event)
                // For type 0, EventStateManager is updated on the callback thread here and again
                // on the main thread in the post below. Type 2 only tells the dump that the server
                // event ended.
                if (event.eventType == 0) {
                    EventStateManager.onServerEventReceived(event)
                    audioDumpHelper.onServerStartEvent(event.sessionId, eventId)
                } else if (event.eventType == 2) {
                    audioDumpHelper.onServerEndEvent(event.sessionId, eventId)
                }
                mainHandler.post {
                    streamListener?.onEventReceived(event)
                    audioDumpHelper.onEventReceived(event)
                    EventStateManager.onServerEventReceived(event)
                }
                // Metric effects by type: 0 opens server-side timing, 2 closes it, 4 discards the
                // event's metrics; any other type leaves metrics unchanged.
                when (event.eventType) {
                    0 -> {
                        ChatMetricsHelper.serverEventStart(eventId)
                    }

                    2 -> {
                        ChatMetricsHelper.serverEventEnd(eventId)
                    }

                    4 -> {
                        ChatMetricsHelper.removeMetrics(eventId)
                    }
                }
            }
        }

        override fun onNetworkMetrics(metrics: NetworkMetrics) {
            // Network metrics are passed on even without connect info or a session; they are not
            // sent to streamListener.
            L.d(TAG, "onNetworkMetrics: rtt=${metrics.rtt}, srtt=${metrics.srtt}, lossRate=${metrics.lossRate}")
            ChatMetricsHelper.onNetworkMetrics(
                metrics.rtt,
                metrics.srtt,
                metrics.lossRate
            )
        }
    }

    @Volatile
    internal var isFirstAudioPacket: Boolean = true // 标记是否是录音开始后的第一个音频包
    internal var originalSampleRate: Int = 16000    // 原始采样率

    /**
     * Switches both the event dump helper and the detector's audio dump. The detector directory is
     * "ai-stream-detect-dump" under the external cache dir, or under the internal cache dir when
     * the external one is null. null is passed as the directory when disabling.
     */
    override fun enableAudioDump(enable: Boolean) {
        enableDumpHelper(enable)
        val dir = if (enable) File(
            ThingSmartNetWork.getAppContext().externalCacheDir?.absolutePath
                ?: ThingSmartNetWork.getAppContext().cacheDir.absolutePath,
            DUMP_DIR_AUDIO_DETECT
        ).absolutePath else null
        AudioDetectManager.enableAudioDetectDump(enable, dir)
    }

    /**
     * Switches only the dump helper; newInstance calls it with ThingSmartNetWork.getAudioDump(),
     * so the detector dump stays off until enableAudioDump is called.
     */
    private fun enableDumpHelper(enable: Boolean) {
        L.i(TAG, "enableAudioDump enable: $enable")
        audioDumpHelper.setEnabled(enable)
    }

    /**
     * Builds prefix, the first 8 characters of the session id, the current milliseconds and the
     * counter. For session "abcdef1234", time 1000 and counter 1, the default prefix gives
     * "android_event_abcdef12_1000_1". Prefix "p" gives "p_android_abcdef12_1000_1". A session id
     * shorter than 8 characters is used whole.
     */
    fun generateEventId(sessionId: String, eventIdPrefix: String = EVENT_PREFIX): String {
        val shortSessionId = sessionId.take(8)
        val timestamp = System.currentTimeMillis()
        val counter = eventIdGenerator.getAndIncrement()
        return if (eventIdPrefix == EVENT_PREFIX) {
            "${eventIdPrefix}_${shortSessionId}_${timestamp}_$counter"
        } else {
            "${eventIdPrefix}_android_${shortSessionId}_${timestamp}_$counter"
        }
    }

    /**
     * Accepts a null or empty session id and any id this instance put into sessionSolutionMap. For
     * example, "" passes, while a session id created by another instance fails.
     */
    private fun hasValidSession(sessionId: String?): Boolean {
        return sessionId.isNullOrEmpty() || sessionSolutionMap.containsKey(sessionId)
    }

    //初始化连接数据信息
    override fun connectWithApp(callback: ConnectCallback?) {
        // The app path uses clientType 2 and no device id.
        L.i(TAG, "connectWithApp")
        connect(2, null, null, callback)
    }

    //设置设备连接数据信息
    override fun connectWithDevice(
        deviceId: String,
        callback: ConnectCallback?
    ) {
        L.i(TAG, "connectWithDevice deviceId: $deviceId")
        // The device path uses clientType 1, for which validateConnectionPrerequisites requires a
        // non-empty deviceId.
        connect(1, deviceId, null, callback)
    }

    /**
     * Validates input and login, resolves the endpoint, returns early when the endpoint is already
     * at state 3, then starts connect timing. It connects directly when connectInfo parses into
     * ThingStreamConnectInfo, and otherwise fetches connection info over the network first.
     * Results reach the callback either synchronously here or later on the main thread.
     */
    override fun connect(
        clientType: Int,
        deviceId: String?,
        connectInfo: String?,
        callback: ConnectCallback?
    ) {
        L.i(TAG, "connect clientType: $clientType, deviceId: $deviceId, connectInfo: $connectInfo")

        // On failure the callback, if any, has already been told, so this only returns.
        if (!validateConnectionPrerequisites(clientType, deviceId, callback)) return

        // An empty local key means no usable login for this client type; the call stops with 39001
        // before any state is changed.
        val localKey = LocalKeyHelper.getLocalKey(clientType, deviceId)
        if (TextUtils.isEmpty(localKey)) {
            callback?.onError(39001, "Invalid login status")
            return
        }

        // mEndpointId is replaced before the state check, so the check and every later call in
        // this instance use the endpoint of this connect.
        mEndpointId = LocalKeyHelper.getEndpointId(clientType, deviceId)

        // A repeat connect to an endpoint already at state 3 returns the current connection id
        // without new metrics or a new socket; this path requires connect info to be held already.
        if (mConnectInfo != null && getState() == 3) {
            L.i(TAG, "Already connected")
            callback?.onSuccess(getConnectionId(mEndpointId))
            return
        }

        // A new helper replaces any left over from an earlier attempt and starts overall timing.
        connectMetricsHelper = ConnectMetricsHelper().apply { connectStart() }

        // A connectInfo string that fails to parse, or parses to null, is logged and falls through
        // to the network request instead of failing the call.
        if (!connectInfo.isNullOrEmpty()) {
            try {
                val info = JSON.parseObject(connectInfo, ThingStreamConnectInfo::class.java)
                if (info != null) {
                    handleConnectionWithInfo(info, clientType, localKey, callback)
                    return
                }
            } catch (e: Exception) {
                L.e(TAG, "Failed to parse connectInfo: ${e.message}")
            }
        }

        //请求连接信息
        requestConnectionInfo(clientType, deviceId, localKey, callback)
        return
    }

    /**
     * A missing listener is an error only when a callback is given, so a call without a callback
     * goes on without one. Client type 1 with a null or empty deviceId fails with 39002; other
     * client types accept a null deviceId.
     */
    private fun validateConnectionPrerequisites(
        clientType: Int,
        deviceId: String?,
        callback: ConnectCallback?
    ): Boolean {
        if (streamListener == null && callback != null) {
            callback.onError(39002, "Please register stream listener first")
            return false
        }
        if (clientType == 1 && deviceId.isNullOrEmpty()) {
            callback?.onError(39002, "Device ID cannot be empty")
            return false
        }
        return true
    }

    /**
     * Stamps the local key and client type onto the info and stores it. mConnectInfo is assigned
     * before isConnected is checked, because isConnected returns false while it is null.
     */
    internal fun handleConnectionWithInfo(connectInfo: ThingStreamConnectInfo, clientType: Int, localKey: String?, callback: ConnectCallback?) {
        connectInfo.localKey = localKey
        connectInfo.clientType = clientType
        mConnectInfo = connectInfo

        // 记录网络请求结束
        connectMetricsHelper?.atopEnd(connectInfo)

        // If the endpoint is already at state 3, the listener is re-attached and onConnected is
        // called directly, so streamListener still hears of the connection even though
        // streamManager.connect is skipped.
        if (isConnected()) {
            L.i(TAG, "Already connected")
            streamManager.addListener(mEndpointId, innerStreamListener)
            mConnectionId = getConnectionId(mEndpointId)
            callback?.onSuccess(mConnectionId ?: "")
            innerStreamListener.onConnected(mConnectionId ?: "")
            return
        }

        // The timestamp and connection-info providers are registered for this endpoint before the
        // connect task is queued.
        streamManager.setTimestampProvider(mEndpointId, StreamTimestampProvider.getInstance())
        streamManager.setConnectionInfoProvider(mEndpointId, streamRequest)

        // 记录socket开始
        connectMetricsHelper?.socketStart()

        L.i(TAG, "Connecting to stream with username: $mEndpointId")
        // Captured so that the task and its result use this call's endpoint even if mEndpointId
        // changes before the executor runs the task.
        val currentEndpointId = mEndpointId
        val connectTask = Runnable {
            // The stream manager reports 0 for success and any other value as the error code
            // passed on to the caller; the report is posted to the main thread.
            streamManager.connect(currentEndpointId, connectInfo, innerStreamListener) { errorCode ->
                mainHandler.post {
                    if (errorCode == 0) {
                        // 记录socket结束和整体连接结束
                        connectMetricsHelper?.socketEnd()
                        connectMetricsHelper?.connectEnd()
                        // Cleared only on success; after a failure the helper stays until the next
                        // connect replaces it.
                        connectMetricsHelper = null

                        L.i(TAG, "Connected successfully")
                        callback?.onSuccess(getConnectionId(currentEndpointId))
                    } else {
                        L.e(TAG, "Connection failed with error code: $errorCode")
                        callback?.onError(errorCode, "Connection failed")
                    }
                }
            }
        }
        // After destroy has shut the executor down, execute throws RejectedExecutionException; the
        // caller then receives 39001 instead of an exception.
        try {
            connectExecutor.execute(connectTask)
        } catch (e: RejectedExecutionException) {
            L.e(TAG, "connect rejected: ${e.message}")
            callback?.onError(39001, "Connect executor unavailable")
        }
    }

    /**
     * Marks the start of the request timing, then asks ThingStreamRequest for connection info. The
     * reply goes to ConnectInfoRequestListener, built with this instance, the callback, the client
     * type and the local key.
     */
    private fun requestConnectionInfo(clientType: Int, deviceId: String?, localKey: String?, callback: ConnectCallback?) {
        connectMetricsHelper?.atopStart()
        streamRequest.requestConnectInfo(clientType, deviceId, ConnectInfoRequestListener(callback, this@ThingAiStream, clientType, localKey))
    }
    
    /**
     * solutionCode is stored before any check, so it changes even when the request fails. Client
     * type 3 goes to the highway request first and skips the apiVersion and ownerId check. Without
     * connect info the listener gets "39004"; a missing apiVersion or ownerId gives "39002".
     * Errors arrive as strings in a BusinessResponse, on the calling thread.
     */
    override fun requestAgentToken(requestParams: AgentTokenRequestParams, listener: Business.ResultListener<ThingAgentTokenInfo>) {
        solutionCode = requestParams.aiSolutionCode
        if (mConnectInfo != null && mConnectInfo?.clientType == 3) {
            L.i(TAG, "requestAgentToken as developer")
            streamRequest.requestAgentTokenByHighway(requestParams.api, requestParams.aiSolutionCode, requestParams.extParams, listener)
            return
        }
        if (mConnectInfo == null) {
            L.w(TAG, "Not connected, cannot request agent token")
            val response = BusinessResponse()
            response.errorCode = "39004"
            response.errorMsg = "Not connected, connect info is null"
            listener.onFailure(response, null, requestParams.api)
            return
        }
        if (requestParams.apiVersion.isNullOrEmpty() || requestParams.ownerId.isNullOrEmpty()) {
            L.w(TAG, "requestAgentToken apiVersion or ownerId is empty")
            val response = BusinessResponse()
            response.errorCode = "39002"
            response.errorMsg = "apiVersion or ownerId is empty"
            listener.onFailure(response, null, requestParams.api)
            return
        }
        streamRequest.requestAgentToken(requestParams.api, requestParams.apiVersion, requestParams.ownerId, requestParams.aiSolutionCode, requestParams.extParams, listener)
    }

    /**
     * Passes a null fileDir, so the session uses the default "ai-stream" cache directory.
     */
    override fun createSession(
        bizTag: Long,
        agentToken: ThingAgentTokenInfo,
        userData: String?,
        reuseDataChannel: Boolean,
        callback: SessionCallback?
    ) {
        createSession(bizTag, agentToken, userData, reuseDataChannel, null, callback)
    }

    override fun createSession(
        bizTag: Long,
        agentToken: ThingAgentTokenInfo,
        userData: String?,
        reuseDataChannel: Boolean,
        fileDir: String?, // 文件目录，为空时使用默认路径
        callback: SessionCallback?
    ) {
        L.i(TAG, "createSession bizTag: $bizTag, reuseDataChannel: $reuseDataChannel, fileDir: $fileDir")
        // Requires state 3, not just connect info; the private createSession checks again before
        // sending.
        if (!isConnected()) {
            L.i(TAG, "Not connected")
            callback?.onError(39004, "Not connected")
            return
        }
        handleAgentTokenForSession(agentToken, userData, reuseDataChannel, fileDir, callback)
    }

    /**
     * Fetches an agent token first; the reply is handled by CreateSessionResultListener, which is
     * built with the callback and userData. The connection is checked here before the token
     * request is made.
     */
    override fun createSession(
        requestParams: AgentTokenRequestParams,
        userData: String?,
        callback: SessionCallback?
    ) {
        if (!isConnected()) {
            L.i(TAG, "Not connected")
            callback?.onError(39004, "Not connected")
            return
        }
        requestAgentToken(requestParams, CreateSessionResultListener(callback, this@ThingAiStream, userData))
    }

    /**
     * The session id is a random UUID made locally and added to sessions at once, so destroy will
     * try to close it. A null or empty fileDir becomes "ai-stream" under the external cache dir,
     * or under the internal cache dir when that is null.
     */
    internal fun handleAgentTokenForSession(agentToken: ThingAgentTokenInfo, userData: String?, reuseDataChannel: Boolean, fileDir: String?, callback: SessionCallback?) {
        L.i(TAG, "handleAgentTokenForSession: ${agentToken.bizConfig?.sendData}")
        
        // Generate sessionId
        val sessionId = UUID.randomUUID().toString()
        sessions.add(sessionId)
        val baseDir = if (fileDir.isNullOrEmpty()) File(
            ThingSmartNetWork.getAppContext().externalCacheDir?.absolutePath
                ?: ThingSmartNetWork.getAppContext().cacheDir.absolutePath,
            "ai-stream"
        ).absolutePath else fileDir
        createSession(sessionId, agentToken, baseDir, userData, reuseDataChannel, callback)
    }

    /**
     * Checks the connection again, because time may have passed since the caller's check, for
     * example while a token was fetched. Registers the session in sessionSolutionMap before
     * sending, so incoming data for it passes the filters from the first packet.
     */
    private fun createSession(sessionId: String, agentToken: ThingAgentTokenInfo, fileDir: String, userData: String?, reuseDataChannel: Boolean, callback: SessionCallback?) {
        if (!isConnected()) {
            L.i(TAG, "Not connected")
            callback?.onError(39004, "Not connected")
            return
        }

        // 记录 sessionID -> solutionCode 映射，供后续事件日志使用
        sessionSolutionMap[sessionId] = solutionCode

        // Malformed userData is logged and replaced by an empty object, so session creation goes
        // on without the caller's fields instead of failing; for example "abc" becomes {}.
        val userObj: JSONObject = try {
            val param = userData
            if (param.isNullOrEmpty()) JSONObject() else JSON.parseObject(userData)
        } catch (e: Exception) {
            L.w(TAG, "Invalid userData json: $userData, error: ${e.message}")
            JSONObject()
        }

        val sessionAttributesObj: JSONObject = when (val v = userObj["sessionAttributes"]) {
            is JSONObject -> v
            is String -> try { JSON.parseObject(v) } catch (e: Exception) { JSONObject() }
            else -> JSONObject()
        }

        // tts.order.supports
        sessionAttributesObj.put("tts.order.supports","[{\"container\":\"pcm\",\"channels\":1,\"bitDepth\":\"16\",\"bitRate\":\"32000\",\"format\":\"mp3\",\"sampleRate\":16000}]")

        // sessionAttributes is written back as an object even when the caller sent it as a JSON
        // string. The tts.order.supports entry set above replaces any value the caller gave for
        // that key.
        userObj["sessionAttributes"] = sessionAttributesObj

        // 构造完整的BizConfig
        val agentInfo = AgentInfo(
            agentToken.agentToken,
            BizConfig(
                agentToken.bizConfig.bizCode,
                agentToken.bizConfig.sendData.toTypedArray(),
                agentToken.bizConfig.revData.toTypedArray()
            )
        )

        // The full user data, including attributes, is logged at debug level.
        val jsonData = userObj.toJSONString()
        L.d(TAG, "session userData size=${jsonData.length} data: $jsonData")
        // 使用SessionCreateRequest类
        val sessionRequest = SessionCreateRequest(
            sessionId,
            agentInfo,
            jsonData,
            fileDir,
            reuseDataChannel
        )

        // The completion arrives on the stream manager's thread and is posted to the main thread.
        // There the caller's callback runs before streamListener, with session state 1 for a
        // failed create and 0 for success.
        streamManager.createSession(mEndpointId, sessionRequest, object : ThingStreamManager.SessionCompletion {
            override fun onResult(sessionId: String, sendDataIds: Map<String, Int>, recvDataIds: Map<String, Int>, errorCode: Int) {
                L.i(TAG, "Create session success: $sessionId")
                mainHandler.post {
                    if (errorCode != 0) {//会话创建失败
                        callback?.onError(errorCode, "Create session failed")
                        streamListener?.onSessionStateChanged(
                            sessionId,
                            1,
                            errorCode
                        )
                        audioDumpHelper.onSessionStateChanged(sessionId, 1, errorCode)
                        return@post
                    }
                    callback?.onSuccess(sessionId, sendDataIds, recvDataIds)
                    streamListener?.onSessionStateChanged(
                        sessionId,
                        0,
                        0
                    )
                    audioDumpHelper.onSessionStateChanged(sessionId, 0, 0)
                }
            }
        })
    }

    /**
     * Requires only connect info, not state 3, and sends close code 601. Result 0, or any code of
     * 200 and above, counts as success: 0 and 601 succeed, 150 fails. The local session maps are
     * left for onSessionClosed to clear.
     */
    override fun closeSession(sessionId: String, callback: StreamResultCallback?) {
        if (mConnectInfo == null) {
            L.i(TAG, "Not connected")
            callback?.onError(39004, "Not connected")
            return
        }

        streamManager.closeSession(mEndpointId, sessionId, ThingAiStream.CLOSE_SESSION_BY_CLIENT) { resultCode ->
            mainHandler.post {
                if (resultCode == 0 || resultCode >= 200) {
                    L.i(TAG, "Session closed successfully: $sessionId")
                    callback?.onSuccess()
                } else {
                    callback?.onError(resultCode, "Close session failed")
                }
            }
        }
    }

    // 初始化录音设备
    override fun initAudioRecorder(callback: StreamResultCallback?) {
        // Uses RecordParams with the builder's defaults.
        initAudioRecorder(RecordParams.Builder().build(), callback)
    }

    /**
     * Engine initialisation results are posted to the main thread; a failure is reported as 39001
     * with the engine's own message.
     */
    override fun initAudioRecorder(recordParams: RecordParams, callback: StreamResultCallback?) {
        val inst = AudioDetectManager.getInstance()
        inst.initEngine(recordParams, object : AudioDetectManager.InitEngineCallback {
            override fun onInitSuccess() {
                mainHandler.post { callback?.onSuccess() }
            }
            override fun onInitFailed(error: String) {
                mainHandler.post { callback?.onError(39001, error) }
            }
        })
    }

    /**
     * Returns the stream manager's result, or 0 when no connect info is held. mConnectInfo and the
     * session sets are not cleared here; notification comes through onDisconnected.
     */
    override fun disconnect(): Int {
        L.i(TAG, "disconnect")
        //判断用户是否连接
        if (mConnectInfo != null) {
            L.i(TAG, "Disconnecting from stream.")
            return streamManager.disconnect(mEndpointId)

        }

        return 0
    }

    override fun startRecordAndSendAudioData(
        sessionId: String,
        dataChannel: String?,
        userData: String?,
        callback: StreamResultCallback?
    ) {
        // Uses default record parameters and does not save the sent audio.
        startRecordAndSendAudioData(sessionId, dataChannel, userData, RecordParams.Builder().build(), false, callback)
    }

    override fun startRecordAndSendAudioData(
        sessionId: String,
        dataChannel: String?,
        userData: String?,
        recordParams: RecordParams?,
        saveSendAudio: Boolean,
        callback: StreamResultCallback?
    ) {
        L.i(TAG, "startRecordAndSendAudioData sessionId: $sessionId, dataChannel: $dataChannel")
        // Requires state 3 before touching the recorder.
        if (!isConnected()) {
            callback?.onError(39004, "Not connected")
            return
        }
        // The stop handler given to the detection listener calls back into
        // stopRecordAndSendAudioData with this call's session and userData, passing on the data
        // channel and callback it receives.
        startAudioRecording(sessionId, dataChannel, recordParams ?: RecordParams.Builder().build(), saveSendAudio, callback, { dc, cb ->
            stopRecordAndSendAudioData(sessionId, dc, userData, cb)
        })
    }

    override fun stopRecordAndSendAudioData(
        sessionId: String,
        dataChannel: String?,
        userData: String?,
        callback: StreamResultCallback?
    ) {
        // Adapts a StreamResultCallback by dropping the file details that StopRecordCallback
        // reports.
        stopRecordAndSendAudioData(sessionId, dataChannel, userData, object : StopRecordCallback {
            override fun onSuccess(filePath: String?, codec: Int, sampleRate: Int, bitDepth: Int, channels: Int) {
                callback?.onSuccess()
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                callback?.onError(errorCode, errorMessage)
            }
        })
    }

    /**
     * Stops the detector only while recording and closes any WAV writer. Success is reported on
     * every call, on the calling thread, with a null path when nothing was written. The format is
     * CODEC_WAV, originalSampleRate, 16 bits, 1 channel; with the default rate that is (path,
     * -1000, 16000, 16, 1).
     */
    override fun stopRecordAndSendAudioData(
        sessionId: String,
        dataChannel: String?,
        userData: String?,
        callback: StopRecordCallback?
    ) {
        L.i(TAG, "stopRecordAndSendAudioData sessionId: $sessionId, dataChannel: $dataChannel")

        if (isRecording) {
            val inst = AudioDetectManager.getInstance()
            inst.stopRecord()
            isRecording = false
        }

        // closeWavFile returns the saved path; nulling the field afterwards keeps a second stop
        // from closing the same file again.
        val savedPath = wavFileUtils?.closeWavFile()
        wavFileUtils = null

        if (savedPath != null) {
            L.i(TAG, "Recording stopped. File saved to: $savedPath")
        } else {
            L.i(TAG, "Recording stopped. No file was saved.")
        }

        callback?.onSuccess(savedPath, CODEC_WAV, originalSampleRate, 16, 1)
    }

    /**
     * A parts value of 0 or less is only logged; no callback is stored or registered.
     */
    override fun registerRecordAmplitudesCallback(parts: Int, callback: AudioAmplitudesCallback) {
        if (parts <= 0) {
            L.e(TAG, "Invalid parts: $parts")
            return
        }
        recordAmplitudesCallback = callback
        AudioDetectManager.getInstance().registerAmplitudesCallback(parts, callback)
    }

    /**
     * Does nothing when no callback is registered, so it can be called repeatedly, as destroy
     * does.
     */
    override fun unregisterRecordAmplitudesCallback() {
        recordAmplitudesCallback?.let {
            AudioDetectManager.getInstance().unregisterAmplitudesCallback(it)
            recordAmplitudesCallback = null
        }
    }

    /**
     * Resets the first-packet flag and marks recording before the detector starts. Any WAV writer
     * from an earlier recording is closed and dropped, so a new recording does not continue an
     * older file.
     */
    private fun startAudioRecording(sessionId: String, dataChannel: String?, recordParams: RecordParams, saveSendAudio: Boolean, callback: StreamResultCallback?, stopRecordCallbackSelector: (String?, StreamResultCallback?) -> Unit) {
        L.i(TAG, "startAudioRecording sessionId: $sessionId, code: $dataChannel, saveAudio: $saveSendAudio")

        isFirstAudioPacket = true
        isRecording = true
        wavFileUtils?.closeWavFile()
        wavFileUtils = null

        val detectListener = AudioRecordingDetectionListener(
            saveAudio = saveSendAudio,
            thingAiStream = this@ThingAiStream,
            sessionId = sessionId,
            recordParams = recordParams,
            stopHandler = stopRecordCallbackSelector,
            code = dataChannel,
            callback = callback
        )

        // The listener carries the session, data channel, parameters, save flag, callback and stop
        // handler; the detector drives recording from here.
        AudioDetectManager.getInstance().startDetector(recordParams, detectListener)
    }
    /**
     * Metrics for the send are started before the connection check, so they are recorded even when
     * the call then fails with 39004. A negative timestamp is filled from StreamTimestampProvider.
     * In the completion, the payload is written to the dump on the stream manager's thread
     * whatever the error code.
     */
    override fun sendAudioData(
        sessionId: String,
        data: StreamAudio,
        callback: StreamResultCallback?
    ) {
        ChatMetricsHelper.audioSendStart(sessionId, data.payload?.size ?: 0)
        data.sessionId = sessionId
        if (isConnected()) {
            if (data.timestamp < 0) {
                data.timestamp = StreamTimestampProvider.getInstance().getCurrentTimestamp()
            }
            streamManager.sendAudioData(mEndpointId, data) { errorCode ->
                audioDumpHelper.writeAudio(
                    sessionId,
                    data.payload,
                    EventStateManager.getStartEventId(sessionId),
                    EventStateManager.getActiveServerEventId(sessionId)
                )
                mainHandler.post {
                    if (errorCode == 0) {
                        callback?.onSuccess()
                    } else {
                        callback?.onError(errorCode, "Send audio data failed")
                    }
                }
            }
        } else {
            L.i(TAG, "Not connected, cannot send audio data")
            callback?.onError(39004, "Not connected")
        }
    }

    override fun sendVideoData(
        sessionId: String,
        data: StreamVideo,
        callback: StreamResultCallback?
    ) {
        L.i(TAG, "sendVideoData sessionId: $sessionId, data: $data")
        data.sessionId = sessionId
        // Video and text sends need state 3; no timestamp or metrics handling is done for them.
        if (isConnected()) {
            streamManager.sendVideoData(mEndpointId, data) { errorCode ->
                mainHandler.post {
                    if (errorCode == 0) {
                        callback?.onSuccess()
                    } else {
                        callback?.onError(errorCode, "Send video data failed")
                    }
                }
            }
        } else {
            L.i(TAG, "Not connected, cannot send video data")
            callback?.onError(39004, "Not connected")
        }
    }

    override fun sendTextData(
        sessionId: String,
        data: StreamText,
        callback: StreamResultCallback?
    ) {
        L.i(TAG, "sendTextData sessionId: $sessionId, data: $data")
        data.sessionId = sessionId
        if (isConnected()) {
            streamManager.sendTextData(mEndpointId, data) { errorCode ->
                mainHandler.post {
                    if (errorCode == 0) {
                        callback?.onSuccess()
                    } else {
                        callback?.onError(errorCode, "Send text data failed")
                    }
                }
            }
        } else {
            L.i(TAG, "Not connected, cannot send text data")
            callback?.onError(39004, "Not connected")
        }
    }

    /**
     * Tries three sources in order: a file path, compressed to JPEG and sent; an https image URL
     * with format 1 or 2; an in-memory payload with positive width and height. The first source
     * present decides the outcome. When none applies the call fails with 39002.
     */
    override fun sendImageData(
        sessionId: String,
        data: StreamImage,
        callback: StreamResultCallback?
    ) {
        L.i(TAG, "sendImageData sessionId: $sessionId")
        data.sessionId = sessionId
        
        // 1. 如果filePath不为空，压缩图片并设置payload
        val filePath = data.filePath
        if (!filePath.isNullOrEmpty()) {
            // Compression and sending run as a task handed to ThingExecutor; this method returns
            // after the hand-over, and the result arrives through the callback on the main thread.
            ThingExecutor.getInstance().excutorCallerRunsPolicy {
                val compressedImage = ImageUtils.compressImageToJpeg(filePath)
                if (compressedImage == null) {
                    mainHandler.post {
                        callback?.onError(39013, "Image compression failed")
                    }
                    return@excutorCallerRunsPolicy
                }
                L.i(TAG, "sendImageData filePath: $filePath")
                // 设置filePath为空，使用压缩后的数据和宽高
                data.filePath = null
                data.payload = compressedImage.imageData
                data.width = compressedImage.width
                data.height = compressedImage.height
                data.format = 1 // FORMAT_JPEG
                // 统一调用sendImageData
                streamManager.sendImageData(mEndpointId, data) { errorCode ->
                    mainHandler.post {
                        if (errorCode == 0) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(errorCode, "Send image data failed")
                        }
                    }
                }
            }
            return
        }
        
        // 2. 如果imageUrl不为空，判断url格式是否https
        val imageUrl = data.imageUrl
        if (!imageUrl.isNullOrEmpty()) {
            if (imageUrl.startsWith("https")) {
                // 验证格式是否为支持的图片格式
                val format = data.format
                if (format == 2 || format == 1) {
                    L.i(TAG, "sendImageData imageUrl: ${data.imageUrl}, format: ${data.format}, width: ${data.width}, height: ${data.height}")
                    // 统一调用sendImageData
                    streamManager.sendImageData(mEndpointId, data) { errorCode ->
                        mainHandler.post {
                            if (errorCode == 0) {
                                callback?.onSuccess()
                            } else {
                                callback?.onError(errorCode, "Send image data failed")
                            }
                        }
                    }
                    return
                } else {
                    callback?.onError(39002, "Unsupported image format")
                    return
                }
            } else {
                callback?.onError(39002, "Image URL must start with https")
                return
            }
        }
        
        // 3. 如果payload不为空且height>0 && width>0
        if (data.payload != null && data.payload!!.isNotEmpty() && data.height > 0 && data.width > 0) {
            L.i(TAG, "sendImageData payload size: ${data.payload?.size}, format: ${data.format}, width: ${data.width}, height: ${data.height}")
            // 统一调用sendImageData
            streamManager.sendImageData(mEndpointId, data) { errorCode ->
                mainHandler.post {
                    if (errorCode == 0) {
                        callback?.onSuccess()
                    } else {
                        callback?.onError(errorCode, "Send image data failed")
                    }
                }
            }
            return
        }
        
        callback?.onError(39002, "Image data is empty or invalid height/width")
    }

    /**
     * Wraps the path in a StreamImage, so the file is compressed to JPEG by the first branch of
     * sendImageData.
     */
    override fun sendImageData(sessionId: String, filePath: String, userData: String?, callback: StreamResultCallback?) {
        val streamImage = StreamImage().apply {
            this.filePath = filePath
            this.userData = userData
        }
        sendImageData(sessionId, streamImage, callback)
    }

    /**
     * A non-zero return from sendFileData is reported at once on the calling thread; the
     * completion, if it runs, is posted to the main thread. There is no connection check here.
     */
    override fun sendFileData(
        sessionId: String,
        data: StreamFile,
        callback: StreamResultCallback?
    ) {
        L.i(TAG, "sendFileData sessionId: $sessionId")
        data.sessionId = sessionId
        val ret = streamManager.sendFileData(mEndpointId, data) { errorCode ->
            mainHandler.post {
                if (errorCode == 0) {
                    callback?.onSuccess()
                } else {
                    callback?.onError(errorCode, "Send file data failed")
                }
            }
        }
        if (ret != 0 && callback != null) {
            callback.onError(ret, "Send file data failed with code: $ret")
        }
    }

    override fun sendEventStart(sessionId: String, userData: String?, callback: EventStartCallback) {
        L.i(TAG, "sendEventStart sessionId: $sessionId, userData: $userData")
        // The event id is generated with the default prefix and returned through the callback's
        // onSuccess.
        sendEventStart(generateEventId(sessionId), sessionId, userData, callback)
    }

    private fun sendEventStart(eventId: String, sessionId: String, userData: String?, callback: EventStartCallback) {
        L.i(TAG, "sendEventStart eventId: $eventId sessionId: $sessionId, userData: $userData")
        if (isConnected()) {
            startEvent(eventId, sessionId, userData, callback)
        } else {
            L.i(TAG, "Not connected, cannot send event start")
            callback.onError(39004, "Not connected")
        }
    }

    /**
     * Metrics and client state are recorded before sending, tagged with the session's solution
     * code or "" if the session is unknown. On failure they are undone by removing the metrics and
     * marking a client chat break. On success the caller gets the event id needed for
     * sendEventEnd.
     */
    private fun startEvent(eventId: String, sessionId: String, userData: String?, callback: EventStartCallback) {
        ChatMetricsHelper.startClientEvent(eventId, sessionId, sessionSolutionMap[sessionId] ?: "")
        EventStateManager.markClientStart(sessionId, eventId)
        streamManager.sendEventStart(mEndpointId, eventId, sessionId, userData) { errorCode ->
            mainHandler.post {
                if (errorCode == 0) {
                    callback.onSuccess(eventId)
                } else {
                    ChatMetricsHelper.removeMetrics(eventId)
                    EventStateManager.markClientChatBreak(sessionId, eventId)
                    callback.onError(errorCode, "Send event start failed")
                }
            }
        }
    }

    /**
     * 动态发送事件start
     */
    override fun sendEventStart(
        options: EventStartOptions,
        callback: EventStartCallback
    ) {
        // Session ids shorter than 9 characters are rejected: "abcdefgh" fails with 39002, while
        // "abcdefghi" is accepted.
        if (options.sessionId.length < 9) {
            callback.onError(39002, "Session ID is too short")
            return
        }

        // An explicit event id wins, then a custom prefix, then the default prefix. For prefix "p"
        // the result is "p_android_" plus the first 8 session characters, the milliseconds and the
        // counter.
        val eventId = options.eventId.let { id ->
            if (!id.isNullOrEmpty()) {
                id
            } else {
                val prefix = options.eventIdPrefix
                if (prefix.isNullOrEmpty()) {
                    generateEventId(options.sessionId)
                } else {
                    generateEventId(options.sessionId, prefix)
                }
            }
        }

        // Build userData using the helper method
        val userDataStr = options.buildUserData()

        // Call the internal sendEventStart method
        sendEventStart(eventId, options.sessionId, userDataStr, callback)
    }

    /**
     * 使用event.eventId的事件才用该方法发送事件
     */
    override fun sendEvent(event: StreamEvent, callback: StreamResultCallback?) {
        val eventId = event.eventId
        val sessionId = event.sessionId
        val eventType = event.eventType
        L.i(TAG, "sendEvent sessionId: $sessionId, eventId: $eventId, type: $eventType")
        // Local state is changed only after this check, so a rejected call leaves metrics and
        // event state untouched.
        if (!isConnected()) {
            L.i(TAG, "Not connected, cannot send event")
            callback?.onError(39004, "Not connected")
            return
        }
        // Client state is updated before the send by type: 0 starts metrics and marks a start, 2
        // marks an end, 4 drops metrics and marks a chat break. Other types are sent without local
        // state changes.
        when (eventType) {
            0 -> {
                ChatMetricsHelper.startClientEvent(eventId, sessionId, sessionSolutionMap[sessionId] ?: "")
                EventStateManager.markClientStart(sessionId, eventId)
            }
            2 -> {
                EventStateManager.markClientEnd(sessionId, eventId)
            }
            4 -> {
                ChatMetricsHelper.removeMetrics(eventId)
                EventStateManager.markClientChatBreak(sessionId, eventId)
            }
        }
        streamManager.sendEvent(mEndpointId, eventType, eventId, sessionId, event.payload, event.userData) { errorCode ->
            mainHandler.post {
                if (errorCode == 0) {
                    // Only an end event closes client-side timing on success; on failure, metrics
                    // are dropped and a server chat break is marked, whatever the type.
                    if (eventType == 2) {
                        ChatMetricsHelper.clientEventEnd(eventId)
                    }
                    callback?.onSuccess()
                } else {
                    ChatMetricsHelper.removeMetrics(eventId)
                    EventStateManager.markServerChatBreak(sessionId, eventId)
                    callback?.onError(errorCode, "Send event failed")
                }
            }
        }
    }

    override fun sendEventEnd(eventId: String, sessionId: String, userData: String?, callback: StreamResultCallback?) {
        L.i(TAG, "sendEventEnd sessionId: $sessionId, userData: $userData")
        if (isConnected()) {
            endEvent(eventId, sessionId, userData, callback)
        } else {
            L.i(TAG, "Not connected, cannot send event end")
            callback?.onError(39004, "Not connected")
        }
    }

    /**
     * The client end and the dump's audio-send end are recorded before the network send, so they
     * stand even if the send fails; a failure only drops the event's metrics.
     */
    private fun endEvent(eventId: String, sessionId: String, userData: String?, callback: StreamResultCallback?) {
        EventStateManager.markClientEnd(sessionId, eventId)
        audioDumpHelper.onAudioSendEnd(sessionId, eventId)
        streamManager.sendEventEnd(mEndpointId, eventId, sessionId, userData) { errorCode ->
            mainHandler.post {
                if (errorCode == 0) {
                    ChatMetricsHelper.clientEventEnd(eventId)
                    callback?.onSuccess()
                } else {
                    ChatMetricsHelper.removeMetrics(eventId)
                    callback?.onError(errorCode, "Send event end failed")
                }
            }
        }
    }

    override fun sendEventChatBreak(eventId: String, sessionId: String, userData: String?, callback: StreamResultCallback?) {
        // Playback is stopped by default.
        sendEventChatBreak(eventId, sessionId, userData, true, callback)
    }
    
    override fun sendEventChatBreak(eventId: String, sessionId: String, userData: String?, stopPlay: Boolean, callback: StreamResultCallback?) {
        L.i(TAG, "sendEventChatBreak sessionId: $sessionId, userData: $userData")
        // Recording, and playback when asked, stop before the connection check, so local audio
        // stops even when the break cannot be sent. The cast picks the StreamResultCallback
        // overload, since a bare null matches both stop overloads.
        stopRecordAndSendAudioData(sessionId, null, userData, null as StreamResultCallback?)
        if(stopPlay) {
            stopPlayAudio()
        }
        if (isConnected()) {
            chatBreakEvent(eventId, sessionId, userData, callback)
        } else {
            L.i(TAG, "Not connected, cannot send event chat break")
            callback?.onError(39004, "Not connected")
        }
    }
    
    private fun chatBreakEvent(eventId: String, sessionId: String, userData: String?, callback: StreamResultCallback?) {
        // Metrics are dropped and the chat break is marked before sending, and nothing is restored
        // if the send fails.
        ChatMetricsHelper.removeMetrics(eventId)
        EventStateManager.markClientChatBreak(sessionId, eventId)
        streamManager.sendEventChatBreak(mEndpointId, eventId, sessionId, userData) { errorCode ->
            mainHandler.post {
                if (errorCode == 0) {
                    callback?.onSuccess()
                } else {
                    callback?.onError(errorCode, "Send event chat break failed")
                }
            }
        }
    }

    /**
     * Connected means this instance holds connect info and the endpoint reports state 3.
     */
    fun isConnected(): Boolean {
        if (mConnectInfo == null) return false
        return streamManager.getState(mEndpointId) == 3
    }

    /**
     * Returns 0 without connect info, otherwise the endpoint's raw state from the stream manager.
     */
    override fun getState(): Int {
        if (mConnectInfo == null) return 0
        return streamManager.getState(mEndpointId)
    }

    override fun getConnectionId(endpointId: String?): String {
        // An endpoint without a connection yields "" instead of null.
        return streamManager.getConnectionId(endpointId) ?: ""
    }

    override fun startPlayAudio(audio: StreamAudio, callback: AudioPlayCallback) {
        // Plays without deleting the file afterwards and without record parameters.
        startPlayAudioInternal(
            autoDelete = false,
            audio = audio,
            recordParams = null,
            callback
        )
    }

    override fun startPlayAudio(
        autoDelete: Boolean,
        audio: StreamAudio,
        callback: AudioPlayCallback
    ) {
        startPlayAudioInternal(
            autoDelete = autoDelete,
            audio = audio,
            recordParams = null,
            callback
        )
    }

    override fun startPlayAudio(
        audio: StreamAudio,
        recordParams: RecordParams?,
        callback: AudioPlayCallback
    ) {
        startPlayAudioInternal(
            autoDelete = false,
            audio = audio,
            recordParams = recordParams,
            callback
        )
    }

    /**
     * Sets autoDelete on the shared StreamPlayManager before each start, so the flag of the latest
     * call applies. The caller's callback is wrapped so each playback event reaches the dump
     * first, tagged with the audio's session id.
     */
    private fun startPlayAudioInternal(
        autoDelete: Boolean,
        audio: StreamAudio,
        recordParams: RecordParams?,
        callback: AudioPlayCallback
    ) {
        isPlayed = true
        audioDumpHelper.onPlayPrepare(audio.filePath)
        L.i(TAG, "startPlayAudio audio: $audio, recordParams: $recordParams")
        StreamPlayManager.autoDeleteFile(autoDelete)
        StreamPlayManager.startPlayAudio(
            audio,
            object : AudioPlayCallback {
                override fun onPlayStart() {
                    audioDumpHelper.onPlayStart(audio.sessionId)
                    callback.onPlayStart()
                }

                override fun onPlayFinish() {
                    audioDumpHelper.onPlayFinish(audio.sessionId)
                    callback.onPlayFinish()
                }

                override fun onPlayError(errorCode: Int, errorMessage: String) {
                    audioDumpHelper.onPlayError(audio.sessionId, errorCode, errorMessage)
                    callback.onPlayError(errorCode, errorMessage)
                }
            },
            recordParams
        )
    }

    /**
     * Returns StreamPlayManager's result code; the dump is told about the stop before it.
     */
    override fun stopPlayAudio(): Int {
        L.i(TAG, "stopPlayAudio")
        audioDumpHelper.onPlayStop()
        return StreamPlayManager.stopPlayAudio()
    }

    override fun releaseAudioPlayer() {
        L.i(TAG, "releaseAudioPlayer")
        StreamPlayManager.releaseAudioPlayer()
    }
    
    /**
     * Synchronized so concurrent destroy calls run one after another. Sessions are closed with
     * code 601 and no completion, and the listener is detached from the endpoint. Local state,
     * recording and the WAV writer are then cleared. Iterating the CopyOnWriteArraySet uses a
     * snapshot, so removals by onSessionClosed during the loop do not disturb it.
     */
    @Synchronized
    override fun destroy() {
        L.i(TAG, "destroy")
        audioDumpHelper.destroy()
        unregisterRecordAmplitudesCallback()
        if (isPlayed) {
            StreamPlayManager.destroy()
        }
        if (mConnectInfo != null) {
            for (session in sessions) {
                EventStateManager.clearSession(session)
                streamManager.closeSession(mEndpointId, session, CLOSE_SESSION_BY_CLIENT, null)
            }
            streamManager.removeListener(mEndpointId, innerStreamListener)
        }
        mConnectionId = null
        sessions.clear()
        sessionSolutionMap.clear()
        unsetStreamListener()
        if (isRecording) {
            AudioDetectManager.getInstance().stopRecord()
            isRecording = false
        }
        wavFileUtils?.closeWavFile()
        wavFileUtils = null
        // Undoes the registration made in newInstance.
        ClearResourceHelper.removeAiStream(this)
        // shutdownNow interrupts a running connect task and discards queued ones; any later
        // execute on this executor throws.
        connectExecutor.shutdownNow()
    }

    /**
     * 注册监听回调
     */
    override fun setStreamListener(listener: ThingAiStreamListener) {
        L.i(TAG, "setStreamListener")
        streamListener = listener
    }

    override fun unsetStreamListener() {
        L.i(TAG, "unsetStreamListener")
        streamListener = null
    }

    /**
     * Adopts an existing connection as well as answering. It replaces mEndpointId and
     * mConnectionId and attaches the inner listener. If the endpoint is connected and no connect
     * info is held, it takes the manager's connect info. An empty endpoint id returns false with
     * nothing else changed.
     */
    override fun isConnected(clientType: Int, deviceId: String?): Boolean {
        mEndpointId = LocalKeyHelper.getEndpointId(clientType, deviceId)
        if (TextUtils.isEmpty(mEndpointId)) return false
        mConnectionId = streamManager.getConnectionId(mEndpointId)
        streamManager.addListener(mEndpointId, innerStreamListener)
        var connect = streamManager.isConnected(mEndpointId)
        if (connect && mConnectInfo == null) {
            //已经连接，则获取连接信息
            mConnectInfo = streamManager.getConnectInfo(mEndpointId)
            L.i(TAG, "Connected to stream: $mConnectInfo")
        }
        return connect
    }

    /**
     * Runs on the connect executor, so the notice queues behind any pending connect for the
     * endpoint captured here; after destroy it is only logged.
     */
    fun onNetworkChanged(networkType: Int) {
        val endpointId = mEndpointId
        try {
            connectExecutor.execute {
                streamManager.networkPathChanged(endpointId, networkType, null)
            }
        } catch (e: RejectedExecutionException) {
            L.w(TAG, "onNetworkChanged rejected: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "ai_stream_ThingAiStreamManager"
        private const val DUMP_DIR_AUDIO_DETECT = "ai-stream-detect-dump"
        private const val EVENT_PREFIX = "android_event"
        /**
         * Codec value reported by stopRecordAndSendAudioData for the recorded WAV file.
         */
        const val CODEC_WAV = -1000
        const val CLOSE_SESSION_BY_CLIENT = 601  // 客户端主动关闭会话

        // Data channel constants
        const val DATA_CHANNEL_AUDIO = "audio"
        const val DATA_CHANNEL_VIDEO = "video"
        const val DATA_CHANNEL_TEXT = "text"
        const val DATA_CHANNEL_IMAGE = "image"
        const val DATA_CHANNEL_FILE = "file"
        // Data code constants
        const val DATA_CODE_AUDIO = "audio"
        /**
         * 创建ThingAiStream实例
         */
        @JvmStatic
        fun newInstance(): IThingAiStream {
            // Sets the shared log printer and seeds the stream manager, then registers the
            // instance with ClearResourceHelper. The dump helper is enabled from the network
            // layer's audio dump flag; this does not enable the detector dump.
            val manager = ThingAiStream()
            ThingStreamManager.getInstance().setLogPrinter(ThingStreamLogPrinter)
            injectEntropySeed()
            ClearResourceHelper.addAiStream(manager)
            manager.enableDumpHelper(ThingSmartNetWork.getAudioDump())
            return manager
        }

        /**
         * Passes 64 bytes from SecureRandom to the stream manager. Any Throwable is caught and
         * logged at level 3, so instance creation goes on when seeding fails.
         */
        private fun injectEntropySeed() {
            try {
                val seed = ByteArray(64)
                SecureRandom().nextBytes(seed)
                ThingStreamManager.getInstance().injectEntropySeed(seed)
            } catch (e: Throwable) {
                ThingStreamLogPrinter.print(
                    3,
                    TAG,
                    "injectEntropySeed failed: $e"
                )
            }
        }
    }
}
