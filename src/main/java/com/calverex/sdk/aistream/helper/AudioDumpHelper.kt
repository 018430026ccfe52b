/*
 * Saves outgoing audio to per-event PCM files in an app cache subfolder. It also forwards stream
 * callbacks to an optional ThingAiStreamListener and playback events to an optional
 * PlaybackListener, and writes one-line JSON debug records under the AUDIO_DEBUG tag. Being an
 * object, it holds one shared set of fields: the open file, its stream, and the session and local
 * event ids that file belongs to; every close path resets all four together under lock.
 * setEnabled(true) must run first to set the dump folder. writeAudio then opens or reuses a file
 * and appends to it, onServerStartEvent may rename the file when the server splits an event, and
 * the END, session-closed, disconnect, send-end, disable and destroy paths close it. Listener
 * forwarding works whether or not dumping is on; file writes and debug logs need it on.
 */
package com.calverex.sdk.aistream.helper

import com.calverex.sdk.aistream.ThingAiStreamListener
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamEvent
import com.calverex.smart.android.aistream.data.StreamFile
import com.calverex.smart.android.aistream.data.StreamImage
import com.calverex.smart.android.aistream.data.StreamText
import com.calverex.smart.android.aistream.data.StreamVideo
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.network.ThingSmartNetWork
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * AI-STREAM 音频发送 Dump Helper
 *
 * 将发送的音频数据写入 PCM 文件，文件名对应 eventId。
 *
 * 使用方式：
 * 1. 调用 setEnabled(true) 启用
 * 2. 在会话活跃状态下，发送音频时会自动 dump 到文件
 * 3. 音频数据终止后自动关闭流
 * 4. 调用 setEnabled(false) 停用
 */
object AudioDumpHelper {

    /**
     * Only these two streamFlag values produce a receive log in onAudioReceived; any other value
     * is ignored.
     */
    const val STREAM_FLAG_START = 1
    const val STREAM_FLAG_END = 3

    private const val TAG = "AudioDumpHelper"
    private const val AUDIO_DEBUG_TAG = "[AUDIO_DEBUG]"
    /**
     * Folder name created under the external cache dir, or the internal cache dir when there is no
     * external one.
     */
    private const val DUMP_DIR_SEND_AUDIO = "ai-stream-send-dump"

    /**
     * Checked first by every write and log path, so turning it off stops new writes without
     * waiting for the lock.
     */
    @Volatile
    private var enabled = false
    @Volatile
    private var dumpDir: File? = null
    @Volatile
    private var currentSessionId: String? = null
    /**
     * Holds an id only when the current file was opened from a locally generated event id.
     * onServerStartEvent and onServerEndEvent compare server ids against it.
     */
    @Volatile
    private var currentLocalEventId: String? = null
    @Volatile
    private var currentFile: File? = null
    @Volatile
    private var currentFos: FileOutputStream? = null
    /**
     * Guards the open file, its stream and the ids that describe them, so a write cannot
     * interleave with a close or a rename.
     */
    private val lock = Any()

    // 记录已发送首包的 sessionId+eventId 组合，避免重复日志
    private val firstAudioSentSessions = CopyOnWriteArraySet<String>()

    /**
     * 音频播放状态监听器
     * 通过 setPlaybackListener / removePlaybackListener 管理。
     */
    interface PlaybackListener {
        // Every callback has an empty default body, so an implementer overrides only the events it
        // needs.
        fun onPlayPrepare(filePath: String?) {}
        fun onPlayStart(sessionId: String?) {}
        fun onPlayFinish(sessionId: String?) {}
        fun onPlayError(sessionId: String?, errorCode: Int, errorMessage: String?) {}
        fun onPlayStop() {}
    }

    @Volatile
    private var playbackListener: PlaybackListener? = null

    // 外部注册的 ThingAiStreamListener（通过 setThingAiStreamListener/removeThingAiStreamListener 管理）
    @Volatile
    private var thingAiStreamListener: ThingAiStreamListener? = null

    // 当前播放/播放结束的音频文件路径
    @Volatile
    private var currentPlayingAudioPath: String? = null
    // PLAY_START 已打印标记，避免重复日志
    @Volatile
    private var playStartLogPrinted = false

    val isEnabled: Boolean get() = enabled

    /**
     * 获取当前音频文件路径
     */
    fun getCurrentFilePath(): String? = currentFile?.absolutePath

    // ===== ThingAiStreamListener 代理 =====

    fun setThingAiStreamListener(listener: ThingAiStreamListener?) {
        thingAiStreamListener = listener
    }

    fun removeThingAiStreamListener() {
        thingAiStreamListener = null
    }

    /**
     * Each forwarder below calls the registered listener if there is one and catches and logs any
     * Exception it throws, so a faulty listener cannot break the SDK thread that delivered the
     * event.
     */
    fun onSessionStateChanged(sessionId: String, state: Int, errorCode: Int) {
        try { thingAiStreamListener?.onSessionStateChanged(sessionId, state, errorCode) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onSessionStateChanged threw", e)
        }
    }

    fun onConnectStateChanged(connectionId: String, state: Int, errorCode: Int) {
        try { thingAiStreamListener?.onConnectStateChanged(connectionId, state, errorCode) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onConnectStateChanged threw", e)
        }
    }

    fun onEventReceived(event: StreamEvent) {
        try { thingAiStreamListener?.onEventReceived(event) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onEventReceived threw", e)
        }
    }

    fun onAudioReceived(data: StreamAudio) {
        try { thingAiStreamListener?.onAudioReceived(data) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onAudioReceived threw", e)
        }
    }

    fun onVideoReceived(data: StreamVideo) {
        try { thingAiStreamListener?.onVideoReceived(data) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onVideoReceived threw", e)
        }
    }

    fun onImageReceived(data: StreamImage) {
        try { thingAiStreamListener?.onImageReceived(data) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onImageReceived threw", e)
        }
    }

    fun onTextReceived(data: StreamText) {
        try { thingAiStreamListener?.onTextReceived(data) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onTextReceived threw", e)
        }
    }

    fun onFileReceived(data: StreamFile) {
        try { thingAiStreamListener?.onFileReceived(data) } catch (e: Exception) {
            L.w(TAG, "ThingAiStreamListener.onFileReceived threw", e)
        }
    }

    // ===== PlaybackListener =====

    fun setPlaybackListener(listener: PlaybackListener?) {
        playbackListener = listener
    }

    fun removePlaybackListener() {
        playbackListener = null
    }

    /**
     * The folder is only chosen here; writeAudio creates it on first use. Disabling clears dumpDir
     * before closing the stream, so a write running at the same time finds no folder and stops.
     */
    fun setEnabled(enable: Boolean) {
        L.i(TAG, "setEnabled: $enable")
        enabled = enable
        if (enable) {
            val cacheDir = ThingSmartNetWork.getAppContext().externalCacheDir
                ?: ThingSmartNetWork.getAppContext().cacheDir
            dumpDir = File(cacheDir.absolutePath, DUMP_DIR_SEND_AUDIO)
        } else {
            dumpDir = null
            closeStream()
        }
    }

    /**
     * Locked version of closeStreamInternal. Flush and close sit in separate try blocks, so close
     * is still attempted when flush fails, and the fields are cleared either way.
     */
    fun closeStream() {
        synchronized(lock) {
            try { currentFos?.flush() } catch (_: Exception) { }
            try { currentFos?.close() } catch (_: Exception) { }
            currentFos = null
            currentFile = null
            currentLocalEventId = null
            currentSessionId = null
        }
    }

    /**
     * Appends one chunk of sent audio to the file for its event. A server event id takes priority
     * over a local one. For example, server id "s9" with local id "l3" writes to s9.pcm, and
     * currentLocalEventId is left unchanged. Null or empty payloads, or a missing pair of ids,
     * return without any effect.
     */
    fun writeAudio(sessionId: String, payload: ByteArray?, localEventId: String?, serverEventId: String?) {
        if (!enabled) {
            L.v(TAG, "dump not enabled")
            return
        }
        if (payload == null) {
            L.i(TAG, "writeAudio return: payload is null")
            return
        }
        if (payload.isEmpty()) {
            L.i(TAG, "writeAudio return: payload is empty")
            return
        }
        
        var actualEventId: String
        if (serverEventId != null) {
            actualEventId = serverEventId
            currentSessionId = sessionId
        } else if (localEventId != null) {
            actualEventId = localEventId
            currentLocalEventId = actualEventId
            currentSessionId = sessionId
        } else {
            L.i(TAG, "writeAudio return: eventId is null for sessionId=$sessionId")
            return
        }

        val localDumpDir = dumpDir
        if (localDumpDir == null) {
            L.w(TAG, "dumpDir is null, cannot dump audio")
            return
        }

        if (!localDumpDir.exists()) {
            if (!localDumpDir.mkdirs()) {
                L.e(TAG, "create dump dir failed: ${localDumpDir.absolutePath}")
                return
            }
        }

        // The event id is used as the file name as it stands, so two sends with the same id share
        // one file.
        val file = File(localDumpDir, "$actualEventId.pcm")
        synchronized(lock) {
            try {
                L.v(TAG, "start write.")
                // A new stream opens only when the target path changes or no stream is open.
                // Append mode means reopening the same event after a close or a split keeps the
                // bytes already written.
                if (currentFile?.absolutePath != file.absolutePath || currentFos == null) {
                    closeStreamInternal()
                    currentSessionId = sessionId
                    // A local id is recorded only when the file was named after it. That is what
                    // lets a later server START with a longer id be recognised as a split of this
                    // file.
                    if (serverEventId == null) currentLocalEventId = actualEventId
                    currentFile = file
                    currentFos = FileOutputStream(file, true)
                }
                // 首包发送日志（AUDIO_SEND_FIRST_FRAME）
                val sessionKey = "${sessionId}_${actualEventId}"
                if (!firstAudioSentSessions.contains(sessionKey)) {
                    firstAudioSentSessions.add(sessionKey)
                    val jsonLog = """{"event":"AUDIO_SEND_FIRST_FRAME","sessionId":"$sessionId","eventId":"$actualEventId","timestamp":${System.currentTimeMillis()},"dumpPath":"${file.absolutePath}"}"""
                    L.i(AUDIO_DEBUG_TAG, jsonLog)
                }
                currentFos?.write(payload)
                currentFos?.flush()
            } catch (e: IOException) {
                L.e(TAG, "writeAudio error: ${e.message}")
                closeStreamInternal()
            }
        }
    }
    
    /**
     * 服务器 VAD 分割事件处理
     * 当收到 VAD 的 START 事件时调用，关闭当前 dump 流并创建新文件
     *
     * @param sessionId 会话ID
     * @param serverEventId 服务器返回的事件ID
     */
    fun onServerStartEvent(sessionId: String?, serverEventId: String?) {
        // A split is detected only when a file named after a local id is open and the server id
        // extends that id. For example, local "e1" and server "e1_2" give startsWith true and
        // unequal ids, so a split happens. A server id equal to "e1", or an unrelated one, leaves
        // everything unchanged.
        if (!enabled || sessionId.isNullOrEmpty() || serverEventId.isNullOrEmpty()) {
            return
        }

        synchronized(lock) {
            val localDumpDir = dumpDir
            val localEventId = currentLocalEventId
            val localFile = currentFile
            
            // 检查是否是 VAD 分割（服务器 eventId 与本地 eventId 不同）
            if (localEventId != null && localFile != null && localDumpDir != null) {
                val serverStartWithLocal = serverEventId.startsWith(localEventId)
                val needSplit = serverStartWithLocal && serverEventId != localEventId
                
                if (needSplit) {
                    L.i(TAG, "VAD split detected: localEventId=$localEventId, serverEventId=$serverEventId")
                    
                    // 关闭当前流
                    try {
                        currentFos?.flush()
                        currentFos?.close()
                    } catch (e: Exception) {
                        L.e(TAG, "Error closing dump stream: ${e.message}")
                    }
                    // Only the stream is dropped; currentFile and the ids stay. The next
                    // writeAudio for the server id then finds a matching path with no stream and
                    // reopens it in append mode.
                    currentFos = null
                    
                    // 重命名文件为服务器 eventId
                    val newFile = File(localDumpDir, "$serverEventId.pcm")
                    // The file is renamed only if it still carries the local id's name. Otherwise
                    // only currentFile is pointed at the server name, and the old file keeps its
                    // bytes under its old name.
                    if (localFile.name == "$localEventId.pcm") {
                        // 如果之前的文件是用本地 eventId 命名的，重命名它
                        if (localFile.exists()) {
                            // renameTo reports failure by returning false. In that case
                            // currentFile keeps the old name, and later writes for the server id
                            // go to a new file.
                            if (localFile.renameTo(newFile)) {
                                L.i(TAG, "Renamed dump file from ${localFile.name} to ${newFile.name}")
                                currentFile = newFile
                                // VAD split 文件重命名日志
                                val jsonLog = """{"event":"AUDIO_DUMP_RENAMED","sessionId":"$sessionId","localEventId":"$localEventId","serverEventId":"$serverEventId","timestamp":${System.currentTimeMillis()},"newPath":"${newFile.absolutePath}"}"""
                                L.i(AUDIO_DEBUG_TAG, jsonLog)
                            } else {
                                L.e(TAG, "Failed to rename dump file from ${localFile.name} to ${newFile.name}")
                            }
                        }
                    } else {
                        // 如果之前的文件已经是用服务器 eventId 命名的，不需要重命名
                        // 但需要创建新的文件名用于下一次分割
                        currentFile = File(localDumpDir, "$serverEventId.pcm")
                        L.i(TAG, "VAD split: closed ${localFile.name}, will create new file ${currentFile?.name}")
                    }
                }
            }
        }
    }
    
    /**
     * 服务器端 END 事件处理
     * 只有当服务器 END eventId 与当前 dump 文件的 eventId 匹配时才关闭
     */
    fun onServerEndEvent(sessionId: String?, serverEventId: String?) {
        if (!enabled || sessionId.isNullOrEmpty() || serverEventId.isNullOrEmpty()) {
            return
        }

        synchronized(lock) {
            val localEventId = currentLocalEventId
            val localFile = currentFile
            
            if (localFile == null) {
                return
            }

            // Example: after a split renamed e1.pcm to e1_2.pcm, an END carrying "e1_2" matches by
            // file name. An END for "e1_3" still matches because it starts with the local id "e1".
            var fileEventIdMatches = localFile.name == "$serverEventId.pcm"
            
            // 检查 eventId 是否匹配：
            // 1. 服务器 END eventId 与本地 eventId 相同
            // 2. 服务器 END eventId 与当前文件名相同（文件已经用服务器 eventId 命名）
            // 3. 服务器 END eventId 以本地 eventId 开头（服务器可能添加了后缀）
            var eventIdMatches = fileEventIdMatches || serverEventId == localEventId || 
                (localEventId != null && serverEventId.startsWith(localEventId))

            // 只有匹配时才关闭流
            if (eventIdMatches) {
                L.i(TAG, "Closing dump stream on END event: serverEventId=$serverEventId, localEventId=$localEventId, file=${currentFile?.name}")
                val filePath = currentFile?.absolutePath
                // END 事件关闭日志
                val jsonLog = """{"event":"AUDIO_DUMP_CLOSED","reason":"END_EVENT","sessionId":"$sessionId","serverEventId":"$serverEventId","localEventId":"$localEventId","timestamp":${System.currentTimeMillis()},"filePath":"$filePath"}"""
                L.i(AUDIO_DEBUG_TAG, jsonLog)
                // When nothing matches, the stream stays open, so an END for another event cannot
                // cut off the current dump.
                closeStreamInternal()
            }
        }
    }

    /**
     * 会话关闭事件处理 - 关闭音频 dump 流
     */
    fun onSessionClosed(sessionId: String?) {
        // Closes only when the given session owns the open file; a close for any other session
        // does nothing.
        if (!enabled || sessionId.isNullOrEmpty()) {
            return
        }

        synchronized(lock) {
            if (currentSessionId == sessionId) {
                L.i(TAG, "Closing dump stream on session closed: sessionId=$sessionId")
                val timestamp = System.currentTimeMillis()
                val filePath = currentFile?.absolutePath
                // 会话关闭日志
                val jsonLog = """{"event":"AUDIO_DUMP_CLOSED","reason":"SESSION_CLOSED","sessionId":"$sessionId","timestamp":$timestamp,"filePath":"$filePath"}"""
                L.i(AUDIO_DEBUG_TAG, jsonLog)
                closeStreamInternal()
            }
        }
    }
    
    /**
     * 断开连接事件处理 - 关闭音频 dump 流
     */
    fun onDisconnected() {
        // Unlike onSessionClosed, this closes whatever file is open, whatever session it belongs
        // to.
        if (!enabled) {
            return
        }

        synchronized(lock) {
            if (currentFile != null) {
                L.i(TAG, "Closing dump stream on disconnected")
                val timestamp = System.currentTimeMillis()
                val sessionId = currentSessionId
                val filePath = currentFile?.absolutePath
                // 断开连接关闭日志
                val jsonLog = """{"event":"AUDIO_DUMP_CLOSED","reason":"DISCONNECTED","sessionId":"$sessionId","timestamp":$timestamp,"filePath":"$filePath"}"""
                L.i(AUDIO_DEBUG_TAG, jsonLog)
                closeStreamInternal()
            }
        }
    }
    
    /**
     * 音频发送结束，关闭当前dump流并返回文件路径
     * @return 音频文件路径，如果没有对应文件返回null
     */
    fun onAudioSendEnd(sessionId: String, eventId: String): String? {
        if (!enabled) {
            return null
        }
        // The path is read before closeStream runs, because closing sets currentFile to null.
        val filePath = currentFile?.absolutePath
        
        closeStream()
        
        val timestamp = System.currentTimeMillis()
        // 音频发送结束日志
        val jsonLog = """{"event":"AUDIO_SEND_END","sessionId":"$sessionId","eventId":"$eventId","timestamp":$timestamp,"dumpPath":"$filePath"}"""
        L.i(AUDIO_DEBUG_TAG, jsonLog)
        
        return filePath
    }
    
    /**
     * 关闭流的内部方法，不需要检查sessionId
     */
    private fun closeStreamInternal() {
        try { currentFos?.flush() } catch (_: Exception) { }
        try { currentFos?.close() } catch (_: Exception) { }
        currentFos = null
        currentFile = null
        currentLocalEventId = null
        currentSessionId = null
    }

    /**
     * 接收音频帧日志
     * 当 streamFlag=STREAM_FLAG_START 时打印 AUDIO_RECEIVE_FIRST_FRAME
     * 当 streamFlag=STREAM_FLAG_END 时打印 AUDIO_RECEIVE_LAST_FRAME
     */
    fun onAudioReceived(sessionId: String?, eventId: String?, filePath: String?, streamFlag: Int) {
        if (!enabled || sessionId.isNullOrEmpty()) {
            return
        }

        val timestamp = System.currentTimeMillis()
        when (streamFlag) {
            STREAM_FLAG_START -> {
                val jsonLog = """{"event":"AUDIO_RECEIVE_FIRST_FRAME","sessionId":"$sessionId","eventId":"${eventId ?: ""}","timestamp":$timestamp,"filePath":"${filePath ?: ""}"}"""
                L.i(AUDIO_DEBUG_TAG, jsonLog)
            }
            STREAM_FLAG_END -> {
                val jsonLog = """{"event":"AUDIO_RECEIVE_LAST_FRAME","sessionId":"$sessionId","eventId":"${eventId ?: ""}","timestamp":$timestamp,"filePath":"${filePath ?: ""}"}"""
                L.i(AUDIO_DEBUG_TAG, jsonLog)
            }
        }
    }

    /**
     * 接收文本日志
     * 当 bizType="ASR" 且 eof=1 时打印 ASR_TEXT_RECEIVED
     *
     * @param eventId 事件ID
     * @param text 文本内容（text 字段的 JSON 字符串）
     */
    fun onTextReceived(eventId: String?, text: String?) {
        if (!enabled || text.isNullOrEmpty()) {
            return
        }

        try {
            val textJson = JSONObject(text)
            val bizType = textJson.optString("bizType", "")
            val eof = textJson.optInt("eof", 0)

            if (bizType == "ASR" && eof == 1) {
                val jsonLog = """{"event":"ASR_TEXT_RECEIVED","eventId":"$eventId","text":$text}"""
                L.i(AUDIO_DEBUG_TAG, jsonLog)
            }
        } catch (e: Exception) {
            L.v(TAG, "onTextReceived parse error: ${e.message}")
        }
    }

    // ===== AUDIO_PLAY_* 播放日志（仅记录，不控制）=====

    /**
     * 音频播放准备事件
     * SDK 调用此方法通知外部监听器，并记录当前播放文件路径
     *
     * @param filePath 本地音频文件路径
     */
    fun onPlayPrepare(filePath: String?) {
        playStartLogPrinted = false
        currentPlayingAudioPath = filePath
        try { playbackListener?.onPlayPrepare(filePath) } catch (e: Exception) {
            L.w(TAG, "PlaybackListener.onPlayPrepare threw", e)
        }
    }

    /**
     * 音频播放开始事件
     * SDK 调用此方法通知外部监听器，同时写入 AUDIO_PLAY_START 播放日志
     *
     * @param sessionId 会话ID
     */
    fun onPlayStart(sessionId: String?) {
        // The listener is called before the enabled check, so listeners get every start. Only the
        // first start after each onPlayPrepare is logged.
        try { playbackListener?.onPlayStart(sessionId) } catch (e: Exception) {
            L.w(TAG, "PlaybackListener.onPlayStart threw", e)
        }
        if (!enabled || playStartLogPrinted) return
        playStartLogPrinted = true
        val timestamp = System.currentTimeMillis()
        val sid = sessionId ?: ""
        val filePath = currentPlayingAudioPath ?: ""
        val jsonLog = """{"event":"AUDIO_PLAY_START","sessionId":"$sid","timestamp":$timestamp,"filePath":"$filePath"}"""
        L.i(AUDIO_DEBUG_TAG, jsonLog)
    }

    /**
     * 音频播放结束事件
     * SDK 调用此方法通知外部监听器，同时写入 AUDIO_PLAY_FINISH 播放日志
     *
     * @param sessionId 会话ID
     */
    fun onPlayFinish(sessionId: String?) {
        try { playbackListener?.onPlayFinish(sessionId) } catch (e: Exception) {
            L.w(TAG, "PlaybackListener.onPlayFinish threw", e)
        }
        // The finish, error and stop records reuse the path from the last onPlayPrepare; if none
        // was stored, the path is written as an empty string.
        if (!enabled) return
        val timestamp = System.currentTimeMillis()
        val sid = sessionId ?: ""
        val filePath = currentPlayingAudioPath ?: ""
        val jsonLog = """{"event":"AUDIO_PLAY_FINISH","sessionId":"$sid","timestamp":$timestamp,"filePath":"$filePath"}"""
        L.i(AUDIO_DEBUG_TAG, jsonLog)
    }

    /**
     * 音频播放错误事件
     * SDK 调用此方法通知外部监听器，同时写入 AUDIO_PLAY_ERROR 播放日志
     *
     * @param sessionId 会话ID
     * @param errorCode 错误码
     * @param errorMessage 错误消息
     */
    fun onPlayError(sessionId: String?, errorCode: Int, errorMessage: String?) {
        try { playbackListener?.onPlayError(sessionId, errorCode, errorMessage) } catch (e: Exception) {
            L.w(TAG, "PlaybackListener.onPlayError threw", e)
        }
        if (!enabled) return
        val timestamp = System.currentTimeMillis()
        val sid = sessionId ?: ""
        val filePath = currentPlayingAudioPath ?: ""
        val safeMessage = errorMessage ?: ""
        val jsonLog = """{"event":"AUDIO_PLAY_ERROR","sessionId":"$sid","timestamp":$timestamp,"filePath":"$filePath","errorCode":$errorCode,"errorMessage":"$safeMessage"}"""
        L.i(AUDIO_DEBUG_TAG, jsonLog)
    }

    /**
     * 音频播放停止事件（手动停止）
     * SDK 调用此方法通知外部监听器，同时写入 AUDIO_PLAY_STOP 播放日志
     */
    fun onPlayStop() {
        try { playbackListener?.onPlayStop() } catch (e: Exception) {
            L.w(TAG, "PlaybackListener.onPlayStop threw", e)
        }
        if (!enabled) return
        val timestamp = System.currentTimeMillis()
        val filePath = currentPlayingAudioPath ?: ""
        val jsonLog = """{"event":"AUDIO_PLAY_STOP","timestamp":$timestamp,"filePath":"$filePath"}"""
        L.i(AUDIO_DEBUG_TAG, jsonLog)
    }

    /**
     * Leaves enabled, dumpDir and both listeners as they are, so dumping can continue after
     * destroy without another setEnabled call.
     */
    fun destroy() {
        L.i(TAG, "destroy")
        closeStream()
        firstAudioSentSessions.clear()
        playStartLogPrinted = false
        currentPlayingAudioPath = null
    }
}
