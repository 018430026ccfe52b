// Stand-in for the AI stream server: a TCP server (one JSON message a line, binary as base64) that keeps each
// connection and its sessions and answers what it receives in turns (event start, answer, event end):
// text -> "echo: <text>"; an utterance of audio (up to its last chunk, flag 2, or the client's end event) -> a text
// with its length in ms and the same audio sent back; an image -> its size; a file -> its size and SHA-256; a video
// frame -> its size. A connection needs a non-empty local key, a session a non-empty agent token.
// Client -> server: hello{key, clientType, endpoint}, session.create{id, token, bizCode, send, recv, userData},
// session.close{id, reason}, text|audio|image|video|file{seq, sessionId, …}, event{seq, type, eventId, sessionId};
// each with a seq is answered by ack{seq, code}.
// Server -> client: welcome{connectionId} | refused{code}, session.created{id, send, recv} | session.refused{id,
// code}, session.closed{id, code}, text, audio{sessionId, dataId, flag, codec, rate, ch, bits, payload}, event.
package aistream

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AiStreamServer(host: String = "127.0.0.1", port: Int = 0) : AutoCloseable {
  private val server = ServerSocket(port, 16, InetAddress.getByName(host))
  private val turns = AtomicInteger(1)
  private val sockets = ConcurrentHashMap.newKeySet<Socket>()
  /** Connections by id, with the sessions each keeps open. */
  val connections = ConcurrentHashMap<String, MutableSet<String>>()

  /** host:port, the value of the setting vdb.aistream.server. */
  val address: String get() = "${server.inetAddress.hostAddress}:${server.localPort}"

  init {
    Thread({ while (!server.isClosed) try { val s = server.accept(); sockets += s; Thread { serve(s) }.start() } catch (e: Exception) { } },
      "ai-stream-server").apply { isDaemon = true }.start()
  }

  private class Session(val recv: Set<String>) {
    val audio = ByteArrayOutputStream()
    var rate = 16000
  }

  private fun serve(socket: Socket) = socket.use {
    val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
    val writer = PrintWriter(socket.getOutputStream(), true)
    val send = { m: Map<String, Any?> -> synchronized(writer) { writer.println(JSON.toJSONString(m)) } }
    val hello = reader.readLine()?.let(JSON::parseObject) ?: return
    if (hello.getString("t") != "hello" || hello.getString("key").isNullOrEmpty()) {
      send(mapOf("t" to "refused", "code" to 39001))
      return
    }
    val connectionId = UUID.randomUUID().toString()
    val sessions = ConcurrentHashMap<String, Session>()
    connections[connectionId] = sessions.keys
    send(mapOf("t" to "welcome", "connectionId" to connectionId))
    try {
      while (true) {
        val m = JSON.parseObject(reader.readLine() ?: break)
        val sessionId = m.getString("sessionId")
        val session = sessionId?.let { sessions[it] }
        when (val t = m.getString("t")) {
          "session.create" -> {
            val id = m.getString("id")
            if (m.getString("token").isNullOrEmpty()) {
              send(mapOf("t" to "session.refused", "id" to id, "code" to 39003))
            } else {
              val recv = m.getJSONArray("recv").map { it.toString() }
              sessions[id] = Session(recv.toSet())
              send(mapOf("t" to "session.created", "id" to id, "send" to ids(m.getJSONArray("send").map { it.toString() }), "recv" to ids(recv)))
            }
          }
          "session.close" -> {
            val id = m.getString("id")
            val code = if (sessions.remove(id) != null) m.getIntValue("reason") else 404
            send(mapOf("t" to "session.closed", "id" to id, "code" to code))
          }
          else -> {
            send(mapOf("t" to "ack", "seq" to m.getIntValue("seq"), "code" to if (session == null) 39005 else 0))
            if (session != null) answer(t, m, sessionId!!, session, send)
          }
        }
      }
    } finally {
      connections.remove(connectionId)
      sockets -= socket
    }
  }

  private fun answer(t: String, m: JSONObject, sessionId: String, session: Session, send: (Map<String, Any?>) -> Unit) {
    val payload = m.getString("payload")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)
    when (t) {
      "text" -> turn(sessionId, session, send, "echo: ${m.getString("text")}", null)
      "image" -> turn(sessionId, session, send, if (m.getString("url") != null) "image at ${m.getString("url")}"
        else "image ${m.getIntValue("width")}x${m.getIntValue("height")}, ${payload.size} bytes", null)
      "video" -> turn(sessionId, session, send, "video frame of ${payload.size} bytes", null)
      "file" -> turn(sessionId, session, send, "file ${m.getString("name")}: ${payload.size} bytes, sha256 " +
        MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }, null)
      "audio" -> {
        session.audio.write(payload)
        session.rate = m.getIntValue("rate").takeIf { it > 0 } ?: 16000
        if (m.getIntValue("flag") == 2) utterance(sessionId, session, send)
      }
      "event" -> if (m.getIntValue("type") == 2) utterance(sessionId, session, send) else if (m.getIntValue("type") == 4) session.audio.reset()
    }
  }

  private fun utterance(sessionId: String, session: Session, send: (Map<String, Any?>) -> Unit) {
    val pcm = session.audio.toByteArray()
    session.audio.reset()
    if (pcm.isEmpty()) return
    turn(sessionId, session, send, "heard ${pcm.size / 2 * 1000L / session.rate} ms of audio", pcm)
  }

  private fun turn(sessionId: String, session: Session, send: (Map<String, Any?>) -> Unit, text: String, audio: ByteArray?) {
    val eventId = "server_${turns.getAndIncrement()}"
    send(mapOf("t" to "event", "sessionId" to sessionId, "eventId" to eventId, "type" to 0))
    if ("text" in session.recv) send(mapOf("t" to "text", "sessionId" to sessionId, "text" to text))
    if (audio != null && "audio" in session.recv) {
      val chunks = audio.toList().chunked(3200)
      chunks.forEachIndexed { i, chunk ->
        send(mapOf("t" to "audio", "sessionId" to sessionId, "dataId" to 2, "flag" to if (i == 0) 1 else if (i == chunks.lastIndex) 2 else 0,
          "codec" to 101, "rate" to session.rate, "ch" to 1, "bits" to 16, "payload" to Base64.getEncoder().encodeToString(chunk.toByteArray())))
      }
    }
    send(mapOf("t" to "event", "sessionId" to sessionId, "eventId" to eventId, "type" to 2))
  }

  private fun ids(channels: List<String>) = channels.withIndex().associate { (i, name) -> name to i + 1 }

  /** Stops listening and drops every connection. */
  override fun close() {
    server.close()
    sockets.forEach { it.close() }
  }
}
