// Stand-in for a device that keeps files (e.g. a camera or a voice recorder): the files of the folder it is given
// (a file's id and name are its file name; its type comes from `types`, else 1), reached over BLE (through the BLE
// plugin stand-in, ThingBlePlugin), over its AP (a UDP command session sealed with the AP key; it takes and gives
// files through the phone's PSK-signed HTTP file server), and over UDP and TCP (sealed with its local key; files go
// in blocks, acknowledged one by one in Reliable mode). It answers the file commands (CommandPacketBuilder's format):
// 0x10 abilities, 0x02 list, 0x11 AP on/off, 0x12/0x13 ready to take/give, 0x14 delete, 0x15 stop.
package filedevice

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.device.CommandPacketBuilder
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class FileDevice(
  val devId: String,
  val storage: File,
  private val localKey: String,
  private val ap: Ap,
  private val host: String = "127.0.0.1",
  private val filePort: Int = 7668,
  private val tcpPort: Int = 7669,
  private val types: Map<String, Int> = emptyMap(),
) : AutoCloseable {
  /** The AP side: its SSID, session key and port, and the phone's file server (port and PSK). */
  class Ap(val ssid: String, val key: String, val port: Int = 7667, val httpPort: Int = 7443, val pskId: String = "", val pskKey: String = "")

  @Volatile var apOn = false
  /** Commands heard, oldest first (e.g. "ble 0x10", "udp 0x14"). */
  val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
  private val stopped = ConcurrentHashMap.newKeySet<String>()
  private val apSocket = DatagramSocket(InetSocketAddress(host, ap.port))
  private val fileSocket = DatagramSocket(InetSocketAddress(host, filePort))
  private val tcp = ServerSocket(tcpPort, 4, InetAddress.getByName(host))

  init {
    storage.mkdirs()
    udp(apSocket, ap.key.toByteArray(), "ap")
    udp(fileSocket, localKey.toByteArray(), "udp")
    thread("tcp") {
      while (!tcp.isClosed) {
        val socket = runCatching { tcp.accept() }.getOrNull() ?: break
        thread("tcp-client") { tcpClient(socket) }
      }
    }
  }

  private fun thread(name: String, body: () -> Unit) = Thread(body, "file-device-$name").apply { isDaemon = true; start() }

  /** A command frame from the phone (over [channel]); the answer frame. */
  fun answer(frame: ByteArray, channel: String, phone: InetAddress? = null): ByteArray {
    val cmd = frame[0].toInt() and 0xFF
    val length = ((frame[1].toInt() and 0xFF) shl 8) or (frame[2].toInt() and 0xFF)
    val request = JSON.parseObject(String(frame, 3, length)) ?: JSONObject()
    heard += "$channel 0x%02x".format(cmd)
    val files = request.getJSONArray("files")?.map { it as JSONObject }.orEmpty()
    val answer: Any = when (cmd) {
      0x10 -> mapOf("channels" to listOf("BLE", "AP", "UDP", "TCP"), "maxFileSize" to MAX_FILE)
      0x02 -> mapOf("files" to list().filter { request.getIntValue("fileType") in listOf(0, it["fileType"]) })
      0x11 -> { apOn = request.getBooleanValue("ap"); mapOf("result" to true, "ssid" to ap.ssid, "state" to if (apOn) 1 else 0) }
      0x12, 0x13 -> mapOf("files" to files.map { f ->
        val ok = if (cmd == 0x12) f.getIntValue("fileSize") <= MAX_FILE else File(storage, f.getString("fileId")).isFile
        if (ok && channel == "ap" && phone != null) thread("http") { http(cmd == 0x12, f, phone) }
        response(f, if (ok) 0 else 1)
      })
      0x14 -> mapOf("files" to files.map { f -> response(f, if (File(storage, f.getString("fileId")).delete()) 0 else 1) })
      0x15 -> mapOf("files" to files.map { f -> stopped += f.getString("fileId"); response(f, 0) })
      else -> mapOf("error" to "unknown command")
    }
    return CommandPacketBuilder.frame(cmd, answer)
  }

  private fun response(f: JSONObject, code: Int) = mapOf("fileType" to f.getIntValue("fileType"), "fileId" to f.getString("fileId"), "code" to code)

  private fun list() = storage.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map {
    mapOf("fileId" to it.name, "fileName" to it.name, "fileType" to (types[it.name] ?: 1), "fileSize" to it.length())
  }

  /** A file the phone gives over BLE's data channel: kept under its name. */
  fun receive(name: String, bytes: ByteArray) = File(storage, name).writeBytes(bytes)

  /** Takes (0x12) or gives (0x13) a file through the phone's file server. */
  private fun http(take: Boolean, f: JSONObject, phone: InetAddress) {
    val name = f.getString("fileName") ?: f.getString("fileId")
    val path = "/files/$name"
    val method = if (take) "GET" else "PUT"
    val connection = URL("http", phone.hostAddress, ap.httpPort, path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("X-Psk-Id", ap.pskId)
    connection.setRequestProperty("X-Psk-Mac", Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ap.pskKey.toByteArray(), "HmacSHA256")) }
      .doFinal("$method $path".toByteArray()).joinToString("") { "%02x".format(it) })
    runCatching {
      if (take) {
        if (connection.responseCode == 200) File(storage, f.getString("fileId")).writeBytes(connection.inputStream.readBytes())
      } else {
        val bytes = File(storage, f.getString("fileId")).readBytes()
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
        connection.responseCode
      }
    }
    connection.disconnect()
  }

  private fun udp(socket: DatagramSocket, key: ByteArray, channel: String) = thread(channel) {
    val buffer = ByteArray(65535)
    val acks = ConcurrentHashMap<String, LinkedBlockingQueue<Int>>()
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      runCatching { socket.receive(packet) }.onFailure { return@thread }
      val (type, body) = Wire.open(key, packet.data.copyOf(packet.length)) ?: continue
      val from = packet.socketAddress
      val send = { t: Int, b: ByteArray -> val s = Wire.seal(key, t, b); socket.send(DatagramPacket(s, s.size, from)) }
      message(type, body, channel, (from as InetSocketAddress).address, acks, send)
    }
  }

  private fun tcpClient(socket: java.net.Socket) = socket.use {
    val key = localKey.toByteArray()
    val input = DataInputStream(socket.getInputStream())
    val output = DataOutputStream(socket.getOutputStream())
    val acks = ConcurrentHashMap<String, LinkedBlockingQueue<Int>>()
    val send = { t: Int, b: ByteArray -> Wire.writeFrame(output, Wire.seal(key, t, b)) }
    while (true) {
      val frame = runCatching { Wire.readFrame(input) }.getOrNull() ?: break
      val (type, body) = Wire.open(key, frame) ?: continue
      message(type, body, "tcp", socket.inetAddress, acks, send)
    }
  }

  private fun message(type: Int, body: ByteArray, channel: String, from: InetAddress,
                      acks: ConcurrentHashMap<String, LinkedBlockingQueue<Int>>, send: (Int, ByteArray) -> Unit) {
    when (type) {
      Wire.RAW -> send(Wire.RAW, answer(body, channel, from))
      Wire.REQ -> {
        val request = JSON.parseObject(String(body))
        thread("send") { sendFile(request.getString("fileId"), request.getIntValue("mode"), acks.getOrPut(request.getString("fileId")) { LinkedBlockingQueue() }, send) }
      }
      Wire.ACK -> JSON.parseObject(String(body)).let { acks[it.getString("fileId")]?.offer(it.getIntValue("offset")) }
      Wire.CANCEL -> stopped += JSON.parseObject(String(body)).getString("fileId")
    }
  }

  /** INFO, the blocks (each waiting for its ACK, resent up to 5 times, in Reliable mode), then END. */
  private fun sendFile(fileId: String, mode: Int, acks: LinkedBlockingQueue<Int>, send: (Int, ByteArray) -> Unit) {
    stopped -= fileId
    val file = File(storage, fileId)
    if (!file.isFile) {
      send(Wire.INFO, JSON.toJSONBytes(mapOf("fileId" to fileId, "error" to "no such file", "code" to 404)))
      return
    }
    val bytes = file.readBytes()
    send(Wire.INFO, JSON.toJSONBytes(mapOf("fileId" to fileId, "size" to bytes.size)))
    for (offset in bytes.indices step Wire.BLOCK) {
      if (fileId in stopped) return
      val block = Wire.data(fileId, offset, bytes.copyOfRange(offset, minOf(bytes.size, offset + Wire.BLOCK)))
      if (mode == 1) {
        var tries = 0
        do { send(Wire.DATA, block) } while (acks.poll(300, TimeUnit.MILLISECONDS) != offset && ++tries < 5)
      } else {
        send(Wire.DATA, block)
        Thread.sleep(2)
      }
    }
    send(Wire.END, JSON.toJSONBytes(mapOf("fileId" to fileId, "size" to bytes.size)))
  }

  override fun close() {
    apSocket.close()
    fileSocket.close()
    tcp.close()
  }

  companion object {
    const val MAX_FILE = 1 shl 20
  }
}
