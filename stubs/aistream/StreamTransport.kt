// Stand-in for the AI stream connection library (the native methods of ThingStreamManager, which the host's
// Robolectric shadow hands here): one TCP connection per endpoint to the server the connect info names (see
// AiStreamServer for the messages), its listeners, sessions and pending acks. Received audio is written to a file
// in the session's folder as it comes (one file per answer) and handed on with that path. Each ack gives a network
// metric (the send's round trip, smoothed). A dropped connection asks the endpoint's ConnectionInfoProvider for fresh
// info, and reconnect brings it back.
package aistream

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.smart.android.aistream.ConnectionInfoProvider
import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.aistream.ThingStreamListener
import com.calverex.smart.android.aistream.ThingStreamManager
import com.calverex.smart.android.aistream.business.SessionCreateRequest
import com.calverex.smart.android.aistream.data.NetworkMetrics
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamData
import com.calverex.smart.android.aistream.data.StreamEvent
import com.calverex.smart.android.aistream.data.StreamFile
import com.calverex.smart.android.aistream.data.StreamImage
import com.calverex.smart.android.aistream.data.StreamText
import com.calverex.smart.android.aistream.data.StreamVideo
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object StreamTransport {
  const val IDLE = 0
  const val CONNECTING = 1
  const val CONNECTED = 3
  private const val NOT_CONNECTED = 39004

  private class Endpoint(val id: String) {
    val listeners = CopyOnWriteArraySet<ThingStreamListener>()
    var provider: ConnectionInfoProvider? = null
    @Volatile var state = IDLE
    @Volatile var info: ThingStreamConnectInfo? = null
    @Volatile var connectionId: String? = null
    @Volatile var socket: Socket? = null
    var writer: PrintWriter? = null
    val seq = AtomicInteger(1)
    val acks = ConcurrentHashMap<Int, Pair<Long, ThingStreamManager.Completion?>>()
    val creates = ConcurrentHashMap<String, ThingStreamManager.SessionCompletion>()
    val closes = ConcurrentHashMap<String, ThingStreamManager.Completion>()
    val dirs = ConcurrentHashMap<String, String>()
    val audioFiles = ConcurrentHashMap<String, File>()
    var srtt = 0.0
  }

  private val endpoints = ConcurrentHashMap<String, Endpoint>()

  private fun endpoint(id: String?) = endpoints.getOrPut(id ?: "") { Endpoint(id ?: "") }

  fun setConnectionInfoProvider(connectId: String?, provider: ConnectionInfoProvider?) {
    endpoint(connectId).provider = provider
  }

  fun connect(connectId: String?, info: ThingStreamConnectInfo?, listener: ThingStreamListener?, completion: ThingStreamManager.Completion?): Int {
    val endpoint = endpoint(connectId)
    listener?.let { endpoint.listeners.add(it) }
    open(endpoint, info, completion)
    return 0
  }

  fun reconnect(connectId: String?, info: ThingStreamConnectInfo?, completion: ThingStreamManager.Completion?): Int {
    val endpoint = endpoint(connectId)
    if (info == null || info.errorCode != 0) {
      completion?.onResult(info?.errorCode ?: -1)
      return info?.errorCode ?: -1
    }
    open(endpoint, info, completion)
    return 0
  }

  private fun open(endpoint: Endpoint, info: ThingStreamConnectInfo?, completion: ThingStreamManager.Completion?) {
    if (info?.host == null || info.port <= 0) {
      completion?.onResult(-1)
      return
    }
    close(endpoint)
    endpoint.state = CONNECTING
    endpoint.info = info
    try {
      val socket = Socket().apply { connect(InetSocketAddress(info.host, info.port), 5000) }
      val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
      val writer = PrintWriter(socket.getOutputStream(), true)
      writer.println(JSON.toJSONString(mapOf("t" to "hello", "key" to info.localKey, "clientType" to info.clientType, "endpoint" to endpoint.id)))
      val answer = JSON.parseObject(reader.readLine() ?: throw java.io.IOException("closed"))
      if (answer.getString("t") != "welcome") {
        socket.close()
        endpoint.state = IDLE
        completion?.onResult(answer.getIntValue("code"))
        return
      }
      endpoint.socket = socket
      endpoint.writer = writer
      endpoint.connectionId = answer.getString("connectionId")
      endpoint.state = CONNECTED
      Thread({ read(endpoint, socket, reader) }, "ai-stream-read").apply { isDaemon = true }.start()
      endpoint.listeners.forEach { it.onConnected(endpoint.connectionId) }
      completion?.onResult(0)
    } catch (e: Exception) {
      endpoint.state = IDLE
      completion?.onResult(-2)
    }
  }

  fun disconnect(connectId: String?): Int {
    val endpoint = endpoints[connectId ?: ""] ?: return 0
    if (close(endpoint)) endpoint.listeners.forEach { it.onDisconnected(0) }
    return 0
  }

  fun clearAllStream() = endpoints.keys.forEach(::disconnect)

  private fun close(endpoint: Endpoint): Boolean {
    val socket = endpoint.socket ?: return false
    endpoint.socket = null
    endpoint.state = IDLE
    socket.close()
    endpoint.acks.values.forEach { it.second?.onResult(NOT_CONNECTED) }
    endpoint.acks.clear()
    return true
  }

  private fun read(endpoint: Endpoint, socket: Socket, reader: BufferedReader) {
    try {
      while (true) handle(endpoint, JSON.parseObject(reader.readLine() ?: break))
    } catch (e: Exception) {
    }
    // Dropped by the server or the network, not by disconnect: ask for fresh info to reconnect with.
    if (endpoint.socket === socket && close(endpoint)) {
      endpoint.listeners.forEach { it.onDisconnected(1) }
      endpoint.provider?.fetchConnectionInfo(endpoint.info?.clientType ?: 0, endpoint.id)
    }
  }

  private fun handle(endpoint: Endpoint, m: JSONObject) {
    val sessionId = m.getString("sessionId")
    when (m.getString("t")) {
      "ack" -> endpoint.acks.remove(m.getIntValue("seq"))?.let { (sent, completion) ->
        val rtt = (System.nanoTime() - sent) / 1_000_000.0
        endpoint.srtt = if (endpoint.srtt == 0.0) rtt else endpoint.srtt * 0.875 + rtt * 0.125
        completion?.onResult(m.getIntValue("code"))
        val metrics = NetworkMetrics().apply { this.rtt = rtt.toInt(); srtt = endpoint.srtt.toInt(); lossRate = 0.0 }
        endpoint.listeners.forEach { it.onNetworkMetrics(metrics) }
      }
      "session.created", "session.refused" -> endpoint.creates.remove(m.getString("id"))?.onResult(m.getString("id"),
        ids(m.getJSONObject("send")), ids(m.getJSONObject("recv")), if (m.getString("t") == "session.created") 0 else m.getIntValue("code"))
      "session.closed" -> {
        val id = m.getString("id")
        endpoint.closes.remove(id)?.onResult(m.getIntValue("code"))
        endpoint.dirs.remove(id)
        endpoint.listeners.forEach { it.onSessionClosed(id, m.getIntValue("code")) }
      }
      "text" -> StreamText(m.getString("text")).also { it.sessionId = sessionId }.let { t -> endpoint.listeners.forEach { it.onTextReceived(t) } }
      "event" -> StreamEvent().apply {
        this.sessionId = sessionId
        eventId = m.getString("eventId")
        eventType = m.getIntValue("type")
      }.let { e -> endpoint.listeners.forEach { it.onEventReceived(e) } }
      "audio" -> {
        val payload = Base64.getDecoder().decode(m.getString("payload"))
        val flag = m.getIntValue("flag")
        val dir = File(endpoint.dirs[sessionId] ?: System.getProperty("java.io.tmpdir")).apply { mkdirs() }
        val file = if (flag == 1) File(dir, "${sessionId}_${System.nanoTime()}.pcm").also { endpoint.audioFiles[sessionId] = it }
          else endpoint.audioFiles[sessionId] ?: File(dir, "${sessionId}_${System.nanoTime()}.pcm")
        file.appendBytes(payload)
        val audio = StreamAudio(payload, m.getIntValue("dataId"), flag, System.currentTimeMillis(), m.getIntValue("codec"),
          m.getIntValue("rate"), m.getIntValue("ch"), m.getIntValue("bits"))
        audio.sessionId = sessionId
        audio.filePath = file.absolutePath
        endpoint.listeners.forEach { it.onAudioReceived(audio) }
      }
    }
  }

  private fun ids(o: JSONObject?): Map<String, Int> = o?.mapValues { (it.value as Number).toInt() } ?: emptyMap()

  fun addListener(connectId: String?, listener: ThingStreamListener?): Int {
    listener?.let { endpoint(connectId).listeners.add(it) }
    return 0
  }

  fun removeListener(connectId: String?, listener: ThingStreamListener?) {
    endpoints[connectId ?: ""]?.listeners?.remove(listener)
  }

  fun createSession(connectId: String?, request: SessionCreateRequest, completion: ThingStreamManager.SessionCompletion?) {
    val endpoint = endpoint(connectId)
    val agent = request.agentInfo
    endpoint.creates[request.sessionId] = completion ?: ThingStreamManager.SessionCompletion { _, _, _, _ -> }
    endpoint.dirs[request.sessionId] = request.fileDir
    if (!write(endpoint, mapOf("t" to "session.create", "id" to request.sessionId, "token" to agent?.agentToken,
        "bizCode" to agent?.bizConfig?.bizCode, "send" to agent?.bizConfig?.sendData, "recv" to agent?.bizConfig?.revData,
        "userData" to request.userData))) {
      endpoint.creates.remove(request.sessionId)
      completion?.onResult(request.sessionId, emptyMap(), emptyMap(), NOT_CONNECTED)
    }
  }

  fun closeSession(connectId: String?, sessionId: String, reason: Int, completion: ThingStreamManager.Completion?) {
    val endpoint = endpoint(connectId)
    endpoint.closes[sessionId] = completion ?: ThingStreamManager.Completion { }
    if (!write(endpoint, mapOf("t" to "session.close", "id" to sessionId, "reason" to reason))) {
      endpoint.closes.remove(sessionId)
      completion?.onResult(NOT_CONNECTED)
    }
  }

  fun send(connectId: String?, data: StreamData, completion: ThingStreamManager.Completion?): Int {
    val b64 = { bytes: ByteArray? -> bytes?.let { Base64.getEncoder().encodeToString(it) } }
    val message = when (data) {
      is StreamText -> mapOf("t" to "text", "text" to data.text, "userData" to data.userData)
      is StreamAudio -> mapOf("t" to "audio", "payload" to b64(data.payload), "flag" to data.streamFlag, "codec" to data.codecType,
        "rate" to data.sampleRate, "ch" to data.channels, "bits" to data.bitDepth, "timestamp" to data.timestamp)
      is StreamImage -> mapOf("t" to "image", "payload" to b64(data.payload), "url" to data.imageUrl, "width" to data.width,
        "height" to data.height, "format" to data.format, "userData" to data.userData)
      is StreamVideo -> mapOf("t" to "video", "payload" to b64(data.payload), "width" to data.width, "height" to data.height)
      is StreamFile -> mapOf("t" to "file", "name" to data.fileName, "format" to data.format, "payload" to b64(data.payload), "url" to data.fileUrl)
      else -> return -1
    }
    return request(endpoint(connectId), message + ("sessionId" to data.sessionId) + ("dataId" to data.dataId), completion)
  }

  fun sendEvent(endpointId: String?, type: Int, eventId: String?, sessionId: String?, payload: ByteArray?, userData: String?,
                completion: ThingStreamManager.Completion?): Int =
    request(endpoint(endpointId), mapOf("t" to "event", "type" to type, "eventId" to eventId, "sessionId" to sessionId,
      "payload" to payload?.let { Base64.getEncoder().encodeToString(it) }, "userData" to userData), completion)

  private fun request(endpoint: Endpoint, message: Map<String, Any?>, completion: ThingStreamManager.Completion?): Int {
    val seq = endpoint.seq.getAndIncrement()
    endpoint.acks[seq] = System.nanoTime() to completion
    if (write(endpoint, message + ("seq" to seq))) return 0
    endpoint.acks.remove(seq)
    return NOT_CONNECTED
  }

  private fun write(endpoint: Endpoint, message: Map<String, Any?>): Boolean {
    val writer = endpoint.writer ?: return false
    if (endpoint.state != CONNECTED) return false
    synchronized(writer) { writer.println(JSON.toJSONString(message)) }
    return !writer.checkError()
  }

  fun networkPathChanged(connectId: String?, pathInfo: Int) {
    val endpoint = endpoints[connectId ?: ""] ?: return
    // A new network path: a connection that was lost asks for fresh info at once.
    if (endpoint.state == IDLE && endpoint.info != null) endpoint.provider?.fetchConnectionInfo(endpoint.info!!.clientType, endpoint.id)
  }

  fun getConnectInfo(connectId: String?) = endpoints[connectId ?: ""]?.info

  fun getConnectionId(connectId: String?) = endpoints[connectId ?: ""]?.takeIf { it.state == CONNECTED }?.connectionId

  fun getState(connectId: String?) = endpoints[connectId ?: ""]?.state ?: IDLE
}
