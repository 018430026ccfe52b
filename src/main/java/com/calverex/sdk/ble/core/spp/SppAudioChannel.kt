/*
 * Manages one SPP link to the device at address: it connects through BtConnect, runs a two-step
 * handshake under a timeout, and then exchanges encrypted, split frames for audio control, audio
 * data, recognition results, transparent data and data points. Incoming bytes pass from
 * BtConnect's notify listener through a RingPackReceiver, which decodes them with the shared
 * SecurityContext, into Ret objects. Each Ret is routed by state: to the handshake handler while
 * authenticating, or to the data-point and audio parsers while online, whose events reach the
 * AudioListener. All outgoing messages go through sendData, which packs them with the registry
 * sequence, encrypts, splits and frames them. The state, the pending transparent callback and
 * everything posted on the main Handler are shared, and both disconnect paths clear them.
 */
package com.calverex.sdk.ble.core.spp

import android.os.Handler
import android.os.Looper
import com.calverex.sdk.ble.core.bean.DpsCombine
import com.calverex.sdk.ble.core.packet.bean.AudioControlCmd
import com.calverex.sdk.ble.core.packet.bean.AudioControlProvideSpeech
import com.calverex.sdk.ble.core.packet.bean.AudioControlStartSpeech
import com.calverex.sdk.ble.core.packet.bean.AudioData
import com.calverex.sdk.ble.core.packet.bean.AudioResultRep
import com.calverex.sdk.ble.core.packet.bean.AudioTransparentResp
import com.calverex.sdk.ble.core.packet.bean.DeviceInfoRep
import com.calverex.sdk.ble.core.packet.bean.DpsReportRep
import com.calverex.sdk.ble.core.packet.bean.Ret
import com.calverex.sdk.ble.core.packet.bean.TimeDpsReportRep
import com.calverex.sdk.ble.core.protocol.api.ActionResponse
import com.calverex.sdk.ble.core.protocol.entity.BleDps
import com.calverex.sdk.ble.core.spp.SlhTestCases.MockStep
import com.calverex.sdk.ble.core.spp.SlhTestCases
import com.calverex.sdk.bluetooth.AudioListener
import com.calverex.sdk.bluetooth.AudioProcessManager
import com.calverex.sdk.bluetooth.BleStatistics
import com.calverex.sdk.bluetooth.ByteUtils
import com.calverex.sdk.bluetooth.ConnectCallback
import com.calverex.sdk.bluetooth.FrameSplitter
import com.calverex.sdk.bluetooth.KeyProvider
import com.calverex.sdk.bluetooth.LEAudioPacker
import com.calverex.sdk.bluetooth.Listener
import com.calverex.sdk.bluetooth.NotifyListener
import com.calverex.sdk.bluetooth.PacketCoder
import com.calverex.sdk.bluetooth.Request
import com.calverex.sdk.bluetooth.SecurityContext
import com.calverex.sdk.bluetooth.SendCallback
import com.calverex.sdk.bluetooth.SessionRegistry
import com.calverex.sdk.bluetooth.SlhFrameCodec
import com.calverex.smart.android.ble.api.audio.LEAudioRequest
import com.calverex.smart.android.ble.api.audio.LEAudioResult
import com.calverex.smart.android.ble.api.audio.ThingLEAudioDataArgs
import com.calverex.smart.android.ble.api.audio.ThingLEAudioEnum
import com.calverex.smart.android.ble.api.audio.ThingLEAudioProvideArgs
import com.calverex.smart.android.ble.api.audio.ThingLEAudioStartArgs
import com.calverex.smart.android.common.utils.L

/**
 * One instance serves one device address; listener receives connection progress, parsed audio
 * events and data-point reports for that address.
 */
class SppAudioChannel(
    private val address: String,
    private val listener: AudioListener,
) {

    companion object {
        private const val TAG = "SppAudioChannel"
        /**
         * Handed both to SecurityContext and as the last argument of every FrameSplitter.split
         * call, so incoming and outgoing sizing use the same value.
         */
        private const val SPP_MTU = 505
        /**
         * Minimum gap between two speed log lines and BleStatistics reports in handleOnlineData.
         */
        private const val LOG_INTERVAL_MS = 1000L
        private const val ACK_TIMEOUT_MS = 10_000L
        /**
         * Delay before ackTimeoutRunnable fails a transparent send that asked for an ACK and got
         * none.
         */
        private const val TRANSPARENT_ACK_TIMEOUT_MS = 10_000L
        /**
         * Delay after startAuthentication before authTimeout runs; reaching ONLINE cancels it by
         * clearing the handler.
         */
        private const val AUTH_TIMEOUT_MS = 10_000L
        /** 抑制高频 0x0091 音频数据日志，每 1000ms 打印一次汇总 */
        private const val SUPPRESS_LOG_INTERVAL_MS = 1000L
    }

    /**
     * Normal order is DISCONNECTED, CONNECTING, CONNECTED, AUTHENTICATING, ONLINE. DISCONNECTING
     * is held only while disconnect() runs, so a second disconnect call made during teardown
     * returns early.
     */
    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        AUTHENTICATING,
        ONLINE,
        DISCONNECTING,
    }

    /**
     * Volatile because it is read from BtConnect callbacks, from handler runnables and from public
     * send methods; writes are not otherwise synchronized.
     */
    @Volatile
    var state = State.DISCONNECTED
        private set

    /**
     * Held from connect() until the handshake succeeds or fails. Every path nulls it after calling
     * it, so it fires at most once per path.
     */
    private var connectCallback: ConnectCallback? = null

    private var btConnect: BtConnect? = null

    /**
     * Created fresh in each connect() and nulled on disconnect, so frame bytes that arrive late
     * are dropped in handleFrame.
     */
    private var ringReceiver: RingPackReceiver? = null

    /**
     * Only created in updateAudioSession when the device sends control cmd 1. Until then, and
     * after any disconnect, sendAudioControl and sendAudioResult refuse to send.
     */
    private var audioProcessManager: AudioProcessManager? = null

    /**
     * At most one transparent-data callback waits for an ACK. Every read-and-replace goes through
     * swapPendingTransparent.
     */
    @Volatile
    private var pendingTransparentCallback: ActionResponse<AudioTransparentResp>? = null

    /**
     * Increments before each sendDps packet, so the first payload after construction carries 1. It
     * is not reset on disconnect.
     */
    private var dpsSeq: Int = 0

    // ── 统计数据 ──
    private var packetCount = 0
    private var totalBytes: Long = 0
    private var speedStartMs: Long = 0L
    private var lastSpeedLogMs: Long = 0L
    private var lastSuppressLogMs: Long = 0L
    private var suppressedCount: Int = 0
    private var suppressedBytes: Long = 0
    /**
     * Sliding window of the last 20 (time, bytes) pairs for frame code 0x91, used for the
     * recent-speed figure.
     */
    private val recentSamples = ArrayDeque<Pair<Long, Int>>(20)

    /**
     * Posts to the main looper. The auth timeout, the ACK timeout, mock chunks and listener
     * notifications all share it, so removeCallbacksAndMessages(null) cancels all of them
     * together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Supplies the keys (keyFor), the security flags (authFlag, sessionFlag), the handshake
     * payloads and the decode step used by the receiver.
     */
    private val securityContext = SecurityContext(SPP_MTU)

    /**
     * One shared instance, so removeCallbacks(ackTimeoutRunnable) cancels whichever timeout is
     * pending, and reposting it restarts the full delay.
     */
    private val ackTimeoutRunnable = Runnable {
        transparentAckTimeout()
    }

    /**
     * Swaps the callback out first, so the timeout fails it only if no ACK, supersede or
     * disconnect has already taken it.
     */
    private fun transparentAckTimeout() {
        val callback = swapPendingTransparent(null)
        if (callback != null) {
            L.e(TAG, "transparentAckTimeout: 0x0093 ACK timeout")
            callback.onError(-1, "SPP transparent data ACK timeout")
        }
    }

    /**
     * The read and the write happen under the instance lock, so the timeout, ACK, supersede and
     * disconnect paths each receive a callback at most once. Whichever swaps first owns it, and
     * the others get null.
     */
    @Synchronized
    private fun swapPendingTransparent(
        next: ActionResponse<AudioTransparentResp>?,
    ): ActionResponse<AudioTransparentResp>? {
        val previous = pendingTransparentCallback
        pendingTransparentCallback = next
        return previous
    }

    /**
     * Does nothing once the state has moved on, for example to ONLINE. It clears connectCallback
     * before disconnect(), so disconnect finds it null and the caller gets only the "auth timeout"
     * error.
     */
    private fun authTimeout() {
        if (state == State.AUTHENTICATING) {
            L.e(TAG, "startAuthentication: auth timeout")
            connectCallback?.onError("auth timeout")
            connectCallback = null
            disconnect()
        }
    }

    /**
     * Maps a Ret code to one parser; any other code yields null, which handleOnlineData logs and
     * drops.
     */
    private fun parseRetToEvent(ret: Ret): AudioEvent? {
        return when (ret.code) {
            0x90 -> parseAudioControl(ret)
            0x91 -> parseAudioData(ret)
            0x92 -> parseRecognitionResult(ret)
            0x93 -> parseTransparentAck(ret)
            else -> {
                L.d(TAG, "parseRetToEvent: unhandled code=0x${Integer.toHexString(ret.code)}")
                null
            }
        }
    }

    /**
     * Returns null when reps is not an AudioTransparentResp. Only ACKs that parse this way reach
     * handleTransparentAck.
     */
    private fun parseTransparentAck(ret: Ret): AudioEvent? {
        val transparentResp = ret.reps as? AudioTransparentResp
        if (transparentResp != null) {
            L.d(TAG, "parseTransparentAck: status=${transparentResp.status}")
            return AudioEvent.TransparentRespEvent(ret.version, transparentResp)
        }
        return null
    }

    /**
     * Rejects a Ret whose reps is not a successful AudioControlCmd. For accepted commands, cmd 1
     * builds StartEvent, 2 ProvideEvent, 3 DialogEvent and 4 DialogIdEvent; other cmd values give
     * null.
     */
    private fun parseAudioControl(ret: Ret): AudioEvent? {
        val cmd = ret.reps as? AudioControlCmd
        if (cmd != null && cmd.success()) {
            // 更新音频会话
            updateAudioSession(cmd)
            // The session is updated before the event is built, so when the listener receives a
            // StartEvent, audioProcessManager already holds the new dialog id and the sendAudio*
            // dialog checks pass.
            return when (cmd.cmd) {
                1 -> {
                    val audioStart = cmd.contentData as? AudioControlStartSpeech
                    if (audioStart != null) {
                        val audioStartArgs = ThingLEAudioStartArgs(
                            ThingLEAudioEnum.LEAudioFormat.valueOf(audioStart.getAudioFormat()),
                            audioStart.getAudioProfile(),
                            audioStart.getSuppressEarcon(),
                            audioStart.getDialogId().toString(),
                            audioStart.getPlayVoice(),
                        )
                        return AudioEvent.StartEvent(cmd.version, audioStartArgs)
                    }
                    return null
                }
                2 -> {
                    val provide = cmd.contentData as? AudioControlProvideSpeech
                    if (provide != null) {
                        val provideArgs = ThingLEAudioProvideArgs(
                            ThingLEAudioEnum.LEAudioFormat.valueOf(provide.getAudioFormat()),
                            provide.getAudioProfile(),
                            provide.getDialogId().toString(),
                        )
                        return AudioEvent.ProvideEvent(cmd.version, provideArgs)
                    }
                    return null
                }
                3 -> {
                    // A missing contentData gives dialog id "0" rather than null; for example, cmd
                    // 3 without content yields DialogEvent(version, "0").
                    val dialogId = (cmd.contentData?.getDialogId() ?: 0).toString()
                    return AudioEvent.DialogEvent(cmd.version, dialogId)
                }
                4 -> {
                    val dialogId = (cmd.contentData?.getDialogId() ?: 0).toString()
                    return AudioEvent.DialogIdEvent(cmd.version, dialogId)
                }
                else -> {
                    L.d(TAG, "parseAudioControl: unhandled cmd=${cmd.cmd}")
                    return null
                }
            }
        } else {
            L.w(TAG, "parseAudioControl: reps is not AudioControlCmd or parse failed")
            return null
        }
    }

    /**
     * Only a successful AudioResultRep becomes a StatusEvent carrying its status; anything else is
     * logged and dropped.
     */
    private fun parseRecognitionResult(ret: Ret): AudioEvent? {
        val rep = ret.reps as? AudioResultRep
        if (rep != null && rep.success()) {
            return AudioEvent.StatusEvent(ret.version, rep.status)
        }
        L.w(TAG, "parseRecognitionResult: reps is not AudioResultRep or parse failed")
        return null
    }

    /**
     * A successful AudioData becomes a DataEvent whose args carry the audio format and the raw
     * content bytes.
     */
    private fun parseAudioData(ret: Ret): AudioEvent? {
        val audioData = ret.reps as? AudioData
        if (audioData != null && audioData.success()) {
            val audioDataArgs = ThingLEAudioDataArgs(
                ThingLEAudioEnum.LEAudioFormat.valueOf(audioData.audioFormat),
                audioData.contentData
            )
            // Every incoming audio data event carries dialog id "0", whatever session
            // audioProcessManager holds.
            audioDataArgs.setDialogId("0")
            return AudioEvent.DataEvent(audioData.version, audioDataArgs)
        }
        L.w(TAG, "parseAudioData: reps is not AudioData or parse failed")
        return null
    }

    val isOnline: Boolean
        get() = state == State.ONLINE

    /**
     * Counts the link as up from the physical connection onward; CONNECTING and DISCONNECTING both
     * count as not connected.
     */
    val isConnected: Boolean
        get() = state == State.CONNECTED || state == State.AUTHENTICATING || state == State.ONLINE

//    配置加解密对象
    fun setKeyProvider(provider: KeyProvider) {
        // The same SecurityContext provides the keys for sending and the decode step used by each
        // RingPackReceiver made in connect().
        securityContext.setProvider(provider)
    }

//    开始连接设备
    fun connect(callback: ConnectCallback?) {
        // Only a fully disconnected channel may connect; otherwise the callback gets an error and
        // the current connection is left untouched.
        if (state != State.DISCONNECTED) {
            L.w(TAG, "connect: invalid state=$state, ignore")
            callback?.onError("invalid state: $state")
            return
        }
        connectCallback = callback
        state = State.CONNECTING
        L.i(TAG, "connect: address=$address")
        listener.onConnecting()

        // The receiver exists before BtConnect can deliver data, so the first notification already
        // has a decoder.
        ringReceiver = RingPackReceiver(
            { payload -> securityContext.decode(payload) },
        )

        // A lost link reports through onDisconnect into disconnectInternal, and every notified
        // byte array goes to handleFrame.
        val connect = BtConnect(object : NotifyListener {
            override fun onDisconnect() {
                L.i(TAG, "onDisconnect: SPP disconnected")
                disconnectInternal("connection lost")
            }

            override fun onNotify(data: ByteArray) {
                handleFrame(data)
            }
        })
        btConnect = connect
        connect.connect(address, object : Listener {
            // A failed physical connect goes straight back to DISCONNECTED, so connect() may be
            // called again. The listener's onDisconnected is not called on this path.
            override fun onFailure(msg: String?) {
                L.e(TAG, "onFail: SPP connect failed: $msg")
                state = State.DISCONNECTED
                connectCallback?.onError(msg ?: "connect failed")
                connectCallback = null
            }

            override fun onSuccess() {
                L.i(TAG, "onConnected: SPP physical connection established")
                state = State.CONNECTED
                // The per-address sequence is set up here, before startAuthentication's first
                // sendData asks the registry for a sequence.
                SessionRegistry.getInstance().initSequence(address)
                startAuthentication()
            }
        })
    }

//    断开设备连接
    fun disconnect() {
        // Tears down the channel on request. It also runs from authTimeout and from a failed
        // handshake, after those have cleared connectCallback.
        L.i(TAG, "disconnect: state=$state")
        if (state == State.DISCONNECTED || state == State.DISCONNECTING) {
            return
        }
        // The DISCONNECTING state blocks re-entry from disconnectInternal or a second disconnect
        // call while the BtConnect close below may call back.
        state = State.DISCONNECTING
        // Cancels the auth timeout, the ACK timeout, queued mock chunks and any posted success
        // notification, so none of them runs after teardown.
        mainHandler.removeCallbacksAndMessages(null)
        failPendingTransparent("manual disconnect")
        btConnect?.close()
        btConnect = null
        ringReceiver?.reset()
        ringReceiver = null
        audioProcessManager = null
        // Sets the mock sequence back to its first case, so the next online session starts the
        // cases over.
        mockCaseIndex = mockRestartIndex
        resetStats()
        state = State.DISCONNECTED
        // The callback is cleared before it is invoked, so a callback that calls connect() again
        // sees a clean field.
        val pendingConnect = connectCallback
        connectCallback = null
        pendingConnect?.onError("manual disconnect")
        listener.onDisconnected("manual disconnect")
    }

    /**
     * The -2 code marks a disconnect; timeouts and supersedes use -1.
     */
    private fun failPendingTransparent(reason: String) {
        mainHandler.removeCallbacks(ackTimeoutRunnable)
        val callback = swapPendingTransparent(null)
        if (callback != null) {
            L.w(TAG, "clearPendingTransparentCallback: reason=$reason")
            callback.onError(-2, "SPP disconnected: $reason")
        }
    }

    /**
     * Handles a link loss reported by BtConnect. It drops the BtConnect reference without calling
     * close() and reports through the handler rather than inline.
     */
    private fun disconnectInternal(reason: String) {
        if (state == State.DISCONNECTED || state == State.DISCONNECTING) {
            return
        }
        // Recorded before the state changes, because the notification below differs between a lost
        // online session and a loss during connect or auth.
        val wasOnline = state == State.ONLINE
        state = State.DISCONNECTED
        btConnect = null
        ringReceiver?.reset()
        ringReceiver = null
        audioProcessManager = null
        resetStats()
        // Runs before the posts below, so the disconnect notifications it queues are not cancelled
        // by this same call.
        mainHandler.removeCallbacksAndMessages(null)
        failPendingTransparent(reason)

        // A loss while online only tells the listener. Any earlier loss also fails connectCallback
        // with "disconnected during auth", including a loss while still CONNECTED.
        if (wasOnline) {
            mainHandler.post { listener.onDisconnected(reason) }
        } else {
            mainHandler.post {
                connectCallback?.onError("disconnected during auth")
                connectCallback = null
                listener.onDisconnected(reason)
            }
        }
    }

    /**
     * Clears all speed and log-suppression counters, so the next session's averages start from its
     * own first audio frame.
     */
    private fun resetStats() {
        packetCount = 0
        totalBytes = 0
        speedStartMs = 0L
        lastSpeedLogMs = 0L
        lastSuppressLogMs = 0L
        suppressedCount = 0
        suppressedBytes = 0L
        recentSamples.clear()
    }

    /**
     * 测试用例索引（从 15 开始，到 23 之前结束）：
     *   16: 400 字节
     *   17: 512 字节
     *   18: 1000 字节
     *   19: 2000 字节
     *   其余: 8 字节
     */
    private val mockRestartIndex = 15
    /**
     * Advances once per startMock call; disconnect() resets it to mockRestartIndex.
     */
    private var mockCaseIndex = mockRestartIndex
    private val mockCaseCount = 23

    /**
     * 发送 Mock 测试数据，仅在 state=ONLINE 时执行。
     * 一次调用只发送一个 case 的 chunks，之后索引递增；全部执行完后从头开始。
     */
    private fun startMock() {
        // Posts one case's chunks and advances the index. Once the index reaches mockCaseCount it
        // wraps back to mockRestartIndex, so cases 15 to 22 repeat.
        if (state != State.ONLINE) {
            L.e(TAG, "startMock: channel not online, state=$state")
            return
        }
        if (mockCaseIndex >= mockCaseCount) {
            mockCaseIndex = mockRestartIndex
            L.i(TAG, "startMock: all cases done, restarting from 0")
        }

        // SlhTestCases builds the step; buildMockCase supplies the bytes for the given case index.
        val step = SlhTestCases.createCase(mockCaseIndex) { caseIndex -> buildMockCase(caseIndex) }

        L.i(TAG, "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        L.i(TAG, "\u2502 Mock [${mockCaseIndex + 1}/${mockCaseCount}] ${step.name}")
        L.i(TAG, "\u2502 ${step.description}")
        L.i(TAG, "\u2502 chunks=${step.chunks.size}, totalBytes=${step.chunks.sumOf { it.size }}")
        L.i(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")

        // 一次只发一个 case，每个 chunk 间隔 20ms
        step.chunks.forEachIndexed { i, chunk ->
            mainHandler.postDelayed({ sendMockChunk(i, step, chunk) }, i * 20L)
        }
        // The index advances as soon as the chunks are scheduled, not after they are sent. For
        // example, 3 chunks are queued at 0, 20 and 40 ms, and the index has already moved on.
        mockCaseIndex++
    }

    /**
     * Builds a single test frame: it packs a code-0x93 payload with the registry sequence,
     * encrypts it with flag 0x0F and the key for 15, splits it, and returns only the first packet.
     * Case 0x10 carries 400 bytes counting 0..255 and then wrapping; unknown cases carry bytes 1
     * to 8.
     */
    private fun buildMockCase(caseIndex: Int): ByteArray {
        val key = securityContext.keyFor(15)
        val data = when (caseIndex) {
            0x10 -> ByteArray(400) { i -> (i and 0xFF).toByte() }
            0x11 -> ByteArray(512) { i -> (i and 0xFF).toByte() }
            0x12 -> ByteArray(1000) { i -> (i and 0xFF).toByte() }
            0x13 -> ByteArray(2000) { i -> (i and 0xFF).toByte() }
            else -> byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08)
        }
        val plain = PacketCoder.pack(
            SessionRegistry.getInstance().sequenceFor(address), 0,
            0x93, data, data.size
        )
        val encrypted = PacketCoder.encrypt(key, 0x0F, PacketCoder.nonce(), plain)
        val packets = FrameSplitter.split(2, encrypted, encrypted.size, SPP_MTU)
        // 没有分包时直接返回原始数据
        if (packets.isEmpty()) {
            return data
        }
        return packets[0]
    }

    /**
     * Unlike sendData, the chunk goes to sendRequest without SlhFrameCodec.encode and without a
     * state check. If btConnect is null, nothing is sent and no callback runs.
     */
    private fun sendMockChunk(index: Int, step: MockStep, chunk: ByteArray) {
        L.d(TAG, "  mock send chunk[$index/${step.chunks.size}], size=${chunk.size} ${ByteUtils.toHex(chunk)}")
        val req = Request(chunk, object : SendCallback {
            override fun onSuccess() { L.d(TAG, "  mock chunk[$index] sent ok") }
            override fun onError(msg: String?) { L.e(TAG, "  mock chunk[$index] send error: $msg") }
        })
        btConnect?.sendRequest(req)
    }

//    遍历 ringReceiver 解析出的所有完整 Ret，dispatch 到 handleParsedRet。
//    Called with the link's bytes from BtConnect's onNotify; the receiver's decoder reads each frame.
    private fun handleFrame(frame: ByteArray) {
        // A null receiver means the channel was torn down, so bytes that arrive late are ignored.
        val recv = ringReceiver ?: return
        recv.parseFrames(frame).forEach { ret ->
            logRet(ret)
            handleParsedRet(ret)
        }
    }

    /**
     * Logs every parsed Ret except code 0x91, which is logged at most once per
     * SUPPRESS_LOG_INTERVAL_MS together with the count and bytes skipped since the last line.
     */
    private fun logRet(ret: Ret) {
        if (ret.code == 0x91) {
            val now = System.currentTimeMillis()
            // lastSuppressLogMs starts at 0, so the first 0x91 frame always logs. For example,
            // frames at 0, 300, 600 and 1000 ms after it log at 0 and 1000, with suppressedCount=2
            // on the second line.
            if (now - lastSuppressLogMs >= SUPPRESS_LOG_INTERVAL_MS) {
                val svcCount = suppressedCount
                val svcBytes = suppressedBytes
                lastSuppressLogMs = now
                suppressedCount = 0
                suppressedBytes = 0
                L.i(TAG, "onSppDataReceived: parsed ret: code=0x${Integer.toHexString(ret.code)}, " +
                        "state=$state, dataSize=${ret.data?.size ?: 0}, " +
                        "suppressedCount=$svcCount, suppressedBytes=$svcBytes")
            } else {
                // The frame that triggers a log line is not added to the counts it reports.
                suppressedCount++
                suppressedBytes += ret.data?.size ?: 0
            }
        } else {
            L.i(TAG, "onSppDataReceived: parsed ret: code=0x${Integer.toHexString(ret.code)}, state=$state ,ret: $ret")
        }
    }

    /**
     * Routes by the current state. Frames that arrive in CONNECTED, or during teardown, are only
     * logged.
     */
    private fun handleParsedRet(ret: Ret) {
        when (state) {
            State.AUTHENTICATING -> handleAuthResponse(ret)
            State.ONLINE -> handleOnlineData(ret)
            else -> {
                L.w(TAG, "handleParsedRet: unexpected state=$state, code=0x${Integer.toHexString(ret.code)}")
            }
        }
    }

    /**
     * Encodes one app-side audio control command through the current AudioProcessManager and sends
     * it under code 0x90. It returns true once the data is handed to sendData, not when delivery
     * is confirmed.
     */
    fun sendAudioControl(request: LEAudioRequest?): Boolean {
        if (!isOnline) {
            L.e(TAG, "sendAudioControl: channel not online")
            return false
        }
        // Both a missing session and a null request return false without sending anything.
        val process = audioProcessManager
        if (process == null || request == null) {
            L.e(TAG, "sendAudioControl: audioProcessManager=$process, request=$request")
            return false
        }

        // The request must name the device's current dialog as text; for example, a manager dialog
        // id of 7 requires "7".
        val dialogId = request.getDialogId()
        if (dialogId != process.dialogId().toString()) {
            L.e(TAG, "sendAudioControl: dialogId mismatch, request=$dialogId, manager=${process.dialogId()}")
            return false
        }

        val cmdValue = request.getCmd()
        val dialogIdValue = request.getDialogId()
        L.i(TAG, "sendAudioControl: cmd=$cmdValue, dialogId=$dialogIdValue")

        val data = when (request.getCmd()) {
            LEAudioRequest.RequestCmd.START_SPEECH -> {
                process.startSpeech(request.getStatus())
            }
            LEAudioRequest.RequestCmd.PROVIDE_SPEECH -> {
                process.buildControl(false, 2, ByteUtils.intToBytes(process.dialogId()))
            }
            LEAudioRequest.RequestCmd.ENDPOINT_SPEECH -> {
                process.buildControl(false, 3, ByteUtils.intToBytes(process.dialogId()))
            }
            LEAudioRequest.RequestCmd.STOP_SPEECH -> {
                process.stopSpeech(request.getStopCode())
            }
            LEAudioRequest.RequestCmd.NOTIFY_SPEECH_STATE -> {
                // The state value keeps only its low byte; for example, 258 is sent as 2.
                process.buildControl(false, 5, byteArrayOf(request.getState().toByte()))
            }
            else -> {
                L.w(TAG, "sendAudioControl: unhandled cmd=${request.getCmd()}")
                null
            }
        }
        // A null result from the manager or an unhandled cmd returns false, and nothing is sent.
        if (data != null) {
            sendData(0x90, data, 15, securityContext.keyFor(15))
            return true
        } else {
            return false
        }
    }

    /**
     * Packs a recognition result with the session sequence and sends it under code 0x92. It needs
     * an online channel, an active session, a matching dialog id and a non-null result.
     */
    fun sendAudioResult(dialogId: String?, audioResult: LEAudioResult?): Boolean {
        if (!isOnline) {
            L.e(TAG, "sendAudioResult: channel not online")
            return false
        }
        val process = audioProcessManager
        if (process == null) {
            L.e(TAG, "sendAudioResult: audioProcessManager is null")
            return false
        }

        if (dialogId != process.dialogId().toString()) {
            L.e(TAG, "sendAudioResult: dialogId mismatch")
            return false
        }
        if (audioResult == null) {
            L.e(TAG, "sendAudioResult: audioResult is null")
            return false
        }

        // A negative sequence is packed as 0.
        val sequence = process.sequence()
        // 使用LEAudioPacker打包音频识别结果
        val data = LEAudioPacker.pack(if (sequence < 0) 0 else sequence, audioResult)
        if (data != null && data.isNotEmpty()) {
            L.i(TAG, "sendAudioResult: dialogId=$dialogId, dataLen=${data.size}")
            sendData(0x92, data, 15, securityContext.keyFor(15))
            return true
        }
        L.e(TAG, "sendAudioResult: packed data is null or empty")
        return false
    }

    /**
     * Sends transparent data under code 0x93. Unlike the other audio sends it works without an
     * active session and then uses sequence 0. The callback is kept only when needAck is true;
     * otherwise it is never invoked.
     */
    fun sendAudioTransparentData(
        needAck: Boolean,
        cmd: LEAudioRequest.RequestCmd?,
        data: ByteArray?,
        sequenceNumber: Int,
        callback: ActionResponse<AudioTransparentResp>? = null,
    ): Boolean {
        if (!isOnline) {
            L.e(TAG, "sendAudioTransparentData: channel not online")
            return false
        }
        val process = audioProcessManager
        // A missing session and a negative sequence both give 0.
        val seq = process?.sequence() ?: 0
        // 将音频透传数据打包成协议数据
        val audioData = AudioData(
            0x93,
            if (seq < 0) 0 else seq,
            needAck,
            cmd,
            data,
            sequenceNumber
        )
            .generateData()
        
        if (audioData != null && audioData.isNotEmpty()) {
            val len = audioData.size
            L.d(TAG, "sendAudioTransparentData: needAck=$needAck, cmd=$cmd, dataLen=$len")
            
            // ========== 设置 pendingTransparentCallback ==========
            if (callback != null && needAck) {
                // The new callback is stored and its timeout restarted before the old one is
                // failed, so an ACK that arrives in between completes the new send.
                val previous = swapPendingTransparent(callback)
                mainHandler.removeCallbacks(ackTimeoutRunnable)
                mainHandler.postDelayed(ackTimeoutRunnable, TRANSPARENT_ACK_TIMEOUT_MS)
                // The replaced callback gets -1 and no longer waits for an ACK of its own.
                previous?.onError(-1, "SPP transparent data superseded by a newer send")
            }
            // ===================================================
            
            sendData(0x93, audioData, 15, securityContext.keyFor(15))
            return true
        }
        L.e(TAG, "sendAudioTransparentData: packed data is null or empty")
        return false
    }

    /**
     * Sends the requested data-point ids under code 3 with the session key. The callback reports
     * whether sending finished, not the device's reply; -2 means offline and -5 means no key.
     */
    fun queryDps(dpIdList: List<Int>, callback: ActionResponse<Boolean>?): Boolean {
        if (!isOnline) {
            L.e(TAG, "queryDps: channel not online")
            callback?.onError(-2, "SPP channel not online")
            return false
        }

        val ids = ByteArray(dpIdList.size)
        for (i in dpIdList.indices) {
            // Each id keeps only its low byte; for example, 300 is sent as 44 (300 and 0xFF). An
            // empty list sends an empty payload.
            ids[i] = (dpIdList[i] and 0xFF).toByte()
        }
        val securityFlag = securityContext.sessionFlag()
        val key = securityContext.keyFor(securityFlag)
        // An empty session key means no key is available; the check stops the send before any
        // packet is built.
        if (key.isEmpty()) {
            L.e(TAG, "queryDps: session key is empty, flag=$securityFlag")
            callback?.onError(-5, "SPP session key unavailable")
            return false
        }
        sendData(3, ids, securityFlag, key, DpsQueryCallback(callback))
        return true
    }

    /**
     * Turns the final packet's success into onSuccess(true) and any packet error into -1.
     */
    private class DpsQueryCallback(private val callback: ActionResponse<Boolean>?) : SendCallback {
        override fun onSuccess() {
            callback?.onSuccess(true)
        }

        override fun onError(msg: String?) {
            callback?.onError(-1, msg ?: "send dps query error")
        }
    }

    /**
     * Sends a batch of data points under code 0x27 with the session key. The id, type and value
     * lists must all be present and the id list non-empty; -3 marks invalid input.
     */
    fun sendDps(combine: DpsCombine, callback: ActionResponse<Boolean>?): Boolean {
        if (!isOnline) {
            L.e(TAG, "sendDps: channel not online")
            callback?.onError(-2, "SPP channel not online")
            return false
        }
        val dpIdList = combine.dpIdList
        if (dpIdList == null || combine.dpTypeList == null
            || combine.valueList == null || dpIdList.isEmpty()
        ) {
            L.e(TAG, "sendDps: dpIdList is empty")
            callback?.onError(-3, "dps invalid")
            return false
        }
        // Each value's len is capped at 0xFFFF (65535); for example, a 70000-byte value rejects
        // the whole batch.
        for (rp in combine.valueList!!) {
            if (rp.len > 0xFFFF) {
                L.e(TAG, "sendDps: dp value is over length")
                callback?.onError(-3, "dps invalid")
                return false
            }
        }

        // The counter advances before the key check, so a send that fails for lack of a key still
        // uses up a sequence number.
        dpsSeq++
        val data = PacketCoder.dpsPayload(true, dpsSeq, combine.dpIdList, combine.dpTypeList, combine.valueList)
        val securityFlag = securityContext.sessionFlag()
        val key = securityContext.keyFor(securityFlag)
        if (key.isEmpty()) {
            L.e(TAG, "sendDps: session key is empty, flag=$securityFlag")
            callback?.onError(-5, "SPP session key unavailable")
            return false
        }
        // The device's reply with the same code is absorbed by handleDpsRet, so no completion
        // depends on it.
        sendData(0x27, data, securityFlag, key, DpsSendCallback(callback))
        return true
    }

    /**
     * Called by PacketSendCallback once the final packet succeeds, or on each packet error.
     */
    private class DpsSendCallback(private val callback: ActionResponse<Boolean>?) : SendCallback {
        override fun onSuccess() {
            L.d(TAG, "sendDps: all packets sent")
            callback?.onSuccess(true)
        }

        override fun onError(msg: String?) {
            callback?.onError(-1, msg ?: "send dps error")
        }
    }


    // ── Private helpers ──

    private fun startAuthentication() {
        // Set before sendData, because sendData only accepts AUTHENTICATING or ONLINE; in
        // CONNECTED this first request would be rejected.
        state = State.AUTHENTICATING
        L.i(TAG, "startAuthentication: sending device info request (0x0000)")
        // Posted as a plain lambda, so only the removeCallbacksAndMessages(null) calls can cancel
        // it.
        mainHandler.postDelayed({ authTimeout() }, AUTH_TIMEOUT_MS)
        val securityFlag = securityContext.authFlag()
        val key = securityContext.keyFor(securityFlag)
        sendData(0, securityContext.deviceInfoPayload(), securityFlag, key)
    }

    /**
     * Runs the handshake: the code 0 reply supplies srand for the pairing request, and the code 1
     * reply makes the channel ONLINE. Any other code is logged and the auth timeout keeps running.
     */
    private fun handleAuthResponse(ret: Ret) {
        when (ret.code) {
            0 -> {
                val response = ret.reps as? DeviceInfoRep
                val responseSrand = response?.srand
                if (responseSrand != null) {
                    // srand must be stored before pairPayload is built, since the pairing request
                    // below is built only after it is stored.
                    securityContext.setSrand(responseSrand)
                    L.d(TAG, "handleAuthResponse: device info received, srand len=${responseSrand.size}")
                    sendData(1, securityContext.pairPayload(), 15, securityContext.keyFor(15))
                } else {
                    L.e(TAG, "handleAuthResponse: DeviceInfoRep missing or srand is null")
                    connectCallback?.onError("device info response missing srand")
                    connectCallback = null
                    disconnect()
                }
            }
            1 -> {
                L.i(TAG, "handleAuthResponse: pair response received, reps=${ret.reps}")
                // Clears the pending auth timeout and any other posted work. The state becomes
                // ONLINE immediately, so frames parsed right after this one go to
                // handleOnlineData.
                mainHandler.removeCallbacksAndMessages(null)

                // ✅ 拿到0x0001的响应后设置为ONLINE
                state = State.ONLINE
                L.i(TAG, "handleAuthResponse: SPP channel ONLINE")

                // Posted to the main thread, so connectCallback and onConnectDone run after this
                // frame's handling returns.
                mainHandler.post {
                    onConnectSucceeded()
                }
            }
            else -> {
                L.w(TAG, "handleAuthResponse: unexpected code=0x${Integer.toHexString(ret.code)}")
            }
        }
    }

    /**
     * Clears the callback after success, so a later timeout or disconnect cannot also report an
     * error for this connect.
     */
    private fun onConnectSucceeded() {
        connectCallback?.onSuccess()
        connectCallback = null
        listener.onConnectDone()
    }

    /**
     * Handles frames received while online: data-point codes are consumed first, audio data
     * updates the speed statistics, and the rest become events. Transparent ACKs complete the
     * pending callback instead of reaching the listener.
     */
    private fun handleOnlineData(ret: Ret) {
        if (handleDpsRet(ret)) {
            return
        }
        // Speed is computed only for 0x91 frames; the frame still goes on to parseRetToEvent
        // below.
        if (ret.code == 0x91) {
            packetCount++
            val now = System.currentTimeMillis()
            val dataSize = ret.data?.size ?: 0
            totalBytes += dataSize

            if (speedStartMs == 0L) {
                speedStartMs = now
            }

            // Keeps at most 20 samples, dropping the oldest first.
            recentSamples.add(Pair(now, dataSize))
            if (recentSamples.size > 20) {
                recentSamples.removeFirst()
            }

            // The average covers the whole session since its first audio frame; for example, 51200
            // bytes over 2000 ms gives "25.00".
            val elapsedMs = now - speedStartMs
            val avgKBps = if (elapsedMs > 0) {
                "%.2f".format(totalBytes / 1024.0 / (elapsedMs / 1000.0))
            } else {
                "N/A"
            }

            // Sums the window's bytes over the span from its oldest sample to now; for example,
            // two 1000-byte samples 100 ms apart give 2000/1024/0.1 ≈ 19.53. A single sample, or a
            // span of zero, gives 0.
            val recentKBps: Number = if (recentSamples.size >= 2) {
                val dt = now - recentSamples.first().first
                val db = recentSamples.sumOf { it.second.toLong() }
                if (dt > 0) db / 1024.0 / (dt / 1000.0) else 0
            } else {
                0
            }

            if (now - lastSpeedLogMs >= LOG_INTERVAL_MS) {
                lastSpeedLogMs = now
                L.d(
                    TAG,
                    "handleOnlineData: code=0x" + Integer.toHexString(ret.code) +
                            " size:" + dataSize +
                            " count:" + packetCount +
                            " avgKBs:" + avgKBps +
                            " recent20:" + recentKBps + " KB/s"
                )
                // The reported counter is truncated to a whole number; 19.53 is reported as 19.
                BleStatistics.report("Counter_Speed", recentKBps.toInt().toLong())
            }
        }

        val event = parseRetToEvent(ret)
        if (event == null) {
            L.d(TAG, "handleOnlineData: no event for code=0x${Integer.toHexString(ret.code)}")
            return
        }
        // Any ACK returns here, whether or not a callback is waiting.
        if (event is AudioEvent.TransparentRespEvent) {
            handleTransparentAck(event.resp)
            return
        }
        listener.onEvent(event)
    }

    /**
     * Returns true when the code is a data-point report or the device's reply to sendDps, so
     * handleOnlineData stops.
     */
    private fun handleDpsRet(ret: Ret): Boolean {
        return when (ret.code) {
            0x8006 -> {
                handleDpsReport(ret)
                true
            }
            0x8007 -> {
                handleTimeDpsReport(ret)
                true
            }
            0x27 -> {
                // 这里明确接住，避免落入 parseRetToEvent 的 unhandled 分支。
                L.d(TAG, "handleDpsRet: ignore device ACK for 0x0027")
                true
            }
            else -> false
        }
    }

    /**
     * A reps that fails success() is answered with a failure ACK of zeroed fields. A successful
     * reps of another type is dropped with no ACK.
     */
    private fun handleDpsReport(ret: Ret) {
        if (!ret.reps.success()) {
            L.w(TAG, "handleDpsReport: parse error")
            replyDpsAck(ret.code, 0, 0, 0, 0, false)
            return
        }

        // The ACK goes out before the listener is told, and only when the report sets needAck.
        val report = ret.reps as? DpsReportRep ?: return
        if (report.needAck) {
            replyDpsAck(ret.code, report.version, report.sn, report.b_type, report.flag, true)
        }
        val dps = BleDps(
            report.type,
            report.flag,
            0,
            report.bleDpResponseBean,
        )
        listener.onDps(dps)
    }

    /**
     * Same flow as handleDpsReport, but dpTime from the report is passed on instead of 0.
     */
    private fun handleTimeDpsReport(ret: Ret) {
        if (!ret.reps.success()) {
            L.w(TAG, "handleTimeDpsReport: parse error")
            replyDpsAck(ret.code, 0, 0, 0, 0, false)
            return
        }

        val report = ret.reps as? TimeDpsReportRep ?: return
        if (report.needAck) {
            replyDpsAck(ret.code, report.version, report.sn, report.b_type, report.flag, true)
        }
        val dps = BleDps(
            report.type,
            report.flag,
            report.dpTime,
            report.bleDpResponseBean,
        )
        listener.onDps(dps)
    }

    /**
     * Answers a report with the same code it arrived with. Payload: one version byte, reportSn as
     * ByteUtils.intToBytes produces it, then type, flag, and 0 for success or 1 for failure.
     */
    private fun replyDpsAck(
        code: Int,
        version: Int,
        reportSn: Int,
        type: Int,
        flag: Int,
        success: Boolean,
    ) {
        val payload = ByteUtils.concat(
            listOf(
                byteArrayOf(version.toByte()),
                ByteUtils.intToBytes(reportSn),
                byteArrayOf(
                    type.toByte(),
                    flag.toByte(),
                    if (success) 0.toByte() else 1.toByte()
                )
            )
        )
        val securityFlag = securityContext.sessionFlag()
        val key = securityContext.keyFor(securityFlag)
        // Without a session key, no ACK is sent and the device gets no reply.
        if (key.isEmpty()) {
            L.e(TAG, "replySppDpsReportAck: session key is empty, skip ACK")
            return
        }
        sendData(code, payload, securityFlag, key)
    }

    /**
     * Only cmd 1 starts a session: it reuses or creates the manager, resets it, then sets the
     * dialog id, the version and, for start-speech content, the max size.
     */
    private fun updateAudioSession(cmd: AudioControlCmd) {
        if (cmd.cmd == 1) {
            // The manager is reused across sessions and reset, rather than replaced, for each new
            // start.
            val process = audioProcessManager ?: AudioProcessManager().also { audioProcessManager = it }
            process.reset()
            cmd.contentData?.let { process.setDialogId(it.getDialogId()) }
            process.setVersion(cmd.version)
            val audio = cmd.contentData as? AudioControlStartSpeech
            if (audio != null) {
                process.setMaxSize(audio.getMaxSize())
            }
            L.d(TAG, "updateAudioSession: $process")
        }
    }

    /**
     * Cancels the timeout before swapping, so a timeout already posted finds nothing to fail. A
     * device failure passes its status through as the error code.
     */
    private fun handleTransparentAck(resp: AudioTransparentResp) {
        mainHandler.removeCallbacks(ackTimeoutRunnable)
        val callback = swapPendingTransparent(null)
        if (callback == null) {
            L.d(TAG, "handleTransparentAck: no pending callback, status=${resp.status}")
            return
        }
        if (resp.success()) {
            L.d(TAG, "handleTransparentAck: success, status=${resp.status}")
            callback.onSuccess(resp)
        } else {
            L.w(TAG, "handleTransparentAck: device returned failure, status=${resp.status}")
            callback.onError(resp.status, "device returned failure status=${resp.status}")
        }
    }

    /**
     * Public entry without completion reporting; the caller picks the code, flag and key. It is
     * still limited to AUTHENTICATING or ONLINE.
     */
    fun sendData(code: Int, data: ByteArray, securityFlag: Int, secretKey: ByteArray) {
        sendData(code, data, securityFlag, secretKey, null)
    }

    /**
     * Packs with the next registry sequence, encrypts with the given key and flag, splits with
     * header value 2 and SPP_MTU, and queues each packet as an SlhFrameCodec frame.
     */
    private fun sendData(
        code: Int,
        data: ByteArray,
        securityFlag: Int,
        secretKey: ByteArray,
        requestCallback: SendCallback?,
    ) {
        // Handshake frames go out while AUTHENTICATING, and everything else while ONLINE; any
        // other state fails the callback at once.
        if (state != State.ONLINE && state != State.AUTHENTICATING) {
            L.e(TAG, "sendData: channel not ready, state=$state")
            requestCallback?.onError("channel not ready, state=$state")
            return
        }
        // Each call takes one sequence for the whole message, and every packet of the message
        // shares it.
        val sequence = SessionRegistry.getInstance().sequenceFor(address)
        val plain = PacketCoder.pack(sequence, 0, code, data, data.size)
        // 加密 + 分片 + 组帧。
        val encrypted = PacketCoder.encrypt(secretKey, securityFlag, PacketCoder.nonce(), plain)
        // If splitting yields no packets, nothing is queued and requestCallback never fires.
        val packets = FrameSplitter.split(2, encrypted, encrypted.size, SPP_MTU)
        L.d(
            TAG,
            "sendData: code=0x${Integer.toHexString(code)}, packets=${packets.size}, totalLen=${encrypted.size}",
        )
        // All packets are queued at once without waiting for earlier ones. If btConnect is null,
        // they are silently skipped.
        packets.forEachIndexed { index, packet ->
            val frame = SlhFrameCodec.encode(packet)
            val req = Request(frame, PacketSendCallback(index, packets, code, requestCallback))
            btConnect?.sendRequest(req)
        }
    }

    /**
     * Tracks one packet of a split message; only the packet with the last index completes the
     * message.
     */
    private class PacketSendCallback(
        private val index: Int,
        private val packets: Array<ByteArray>,
        private val code: Int,
        private val requestCallback: SendCallback?,
    ) : SendCallback {
        override fun onSuccess() {
            // Success is reported only from the final packet; for example, with 3 packets only
            // index 2 calls onSuccess, whatever happened to 0 and 1.
            if (index == packets.size - 1) {
                L.d(TAG, "sendData: all packets sent for code=0x${Integer.toHexString(code)}")
                requestCallback?.onSuccess()
            }
        }

        /**
         * Each failing packet reports on its own, so a message split into several packets can
         * produce several errors.
         */
        override fun onError(msg: String?) {
            L.e(TAG, "sendData: send packet[$index] failed: $msg")
            requestCallback?.onError(msg)
        }
    }
}
