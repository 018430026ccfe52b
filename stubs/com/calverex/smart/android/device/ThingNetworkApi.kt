// Stand-in for the SDK's native network library: the phone's side of file transfers with a device.
// - AP mode: an HTTP file server (setting vdb.filetrans.host, default 127.0.0.1; the port the config gives) from which
//   the device takes files (GET /files/<name>) and to which it gives them (PUT /files/<name>), each request signed
//   with the PSK (X-Psk-Id, X-Psk-Mac: HMAC-SHA256 of "<method> <path>" under the PSK key); and a UDP command session.
// - UDP and TCP modes: a client per device that sends command frames and downloads files (filedevice/Wire.kt has the
//   messages), writing each file under the client's folder and reporting start, progress and completion.
// Handles are positive numbers; sockets have ids that ThingNetworkBinder binds to an Android network.
package com.calverex.smart.android.device

import android.net.Network
import com.alibaba.fastjson.JSON
import com.calverex.smart.android.device.callback.ClientFileTransferCallback
import com.calverex.smart.android.device.callback.ProgressCallback
import com.calverex.smart.android.device.callback.SendUdpCallback
import com.calverex.smart.android.device.callback.UdpPackListener
import com.sun.net.httpserver.HttpServer
import filedevice.Wire
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps registries keyed by numbers from one shared counter, which hands out socket ids
 * (registered when a link or session is built, removed when it closes), session and client
 * handles, and send sequence numbers alike. startServer serves /files/<name> over HTTP: a request
 * whose X-Psk-Id or X-Psk-Mac header does not match, or that comes before an upload folder is set,
 * gets 401; a GET streams the file out, and any other method writes the body into the upload
 * folder, with start, progress and end reported to the callback. UDP and TCP links seal outgoing
 * frames with Wire, and each starts a daemon thread that opens incoming frames and hands them to
 * its receiver. A FileClient turns those frames into transfer callbacks: INFO opens the target
 * file, DATA writes a block at its offset once per offset and acknowledges it in mode 1, and END
 * compares the bytes received with the announced size.
 */
object ThingNetworkApi {
  private val ids = AtomicLong(1)
  private val sockets = ConcurrentHashMap<Int, Any>()
  private val sessions = ConcurrentHashMap<Long, UdpLink>()
  private val clients = ConcurrentHashMap<Long, FileClient>()
  @Volatile private var server: HttpServer? = null
  @Volatile private var uploadDir: String? = null
  @Volatile private var stopListener: (() -> Unit)? = null

  private fun host() = InetAddress.getByName(System.getProperty("vdb.filetrans.host", "127.0.0.1"))

  private fun register(socket: Any) = ids.getAndIncrement().toInt().also { sockets[it] = socket }

  /** Binds a library socket to the network (ThingNetworkBinder). */
  fun bind(socket: Int, network: Network) = when (val s = sockets[socket]) {
    is DatagramSocket -> network.bindSocket(s)
    is Socket -> network.bindSocket(s)
    else -> throw IllegalArgumentException("no socket $socket")
  }

  fun setUploadDir(dir: String?) { uploadDir = dir }

  fun setUdpFileDir(dir: String?) {}

  fun setStopServerListener(listener: () -> Unit) { stopListener = listener }

  /** Starts the file server; 0 when it listens, -1 when it can't. */
  fun startServer(pskKey: String?, pskId: String?, port: Int, timeoutSeconds: Long, callback: ProgressCallback): Long {
    stopServer()
    val http = runCatching { HttpServer.create(InetSocketAddress(host(), port), 8) }.getOrElse { return -1 }
    http.createContext("/files/") { exchange ->
      exchange.use {
        val name = exchange.requestURI.path.removePrefix("/files/")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec((pskKey ?: "").toByteArray(), "HmacSHA256")) }
          .doFinal("${exchange.requestMethod} ${exchange.requestURI.path}".toByteArray()).joinToString("") { "%02x".format(it) }
        val dir = uploadDir
        if (exchange.requestHeaders.getFirst("X-Psk-Id") != pskId || exchange.requestHeaders.getFirst("X-Psk-Mac") != mac || dir == null || name.contains('/')) {
          exchange.sendResponseHeaders(401, -1)
          return@use
        }
        val file = File(dir, name)
        val taking = exchange.requestMethod == "GET"
        val reqType = if (taking) 1 else 0
        if (taking && !file.isFile) {
          exchange.sendResponseHeaders(404, -1)
          return@use
        }
        val total = if (taking) file.length() else exchange.requestHeaders.getFirst("Content-Length")?.toLong() ?: -1L
        callback.onStart(reqType, name, total)
        val ok = runCatching {
          val input = if (taking) file.inputStream() else exchange.requestBody
          if (taking) exchange.sendResponseHeaders(200, total)
          val output = if (taking) exchange.responseBody else file.outputStream()
          input.use { output.use { copy(input, output, name, total, callback) } }
          if (!taking) exchange.sendResponseHeaders(200, -1)
        }.isSuccess
        callback.onEnd(reqType, name, if (ok) 0 else -1)
      }
    }
    http.start()
    server = http
    return 0
  }

  private fun copy(input: java.io.InputStream, output: java.io.OutputStream, name: String, total: Long, callback: ProgressCallback) {
    val buffer = ByteArray(8192)
    var done = 0L
    while (true) {
      val n = input.read(buffer)
      if (n < 0) break
      output.write(buffer, 0, n)
      done += n
      callback.onProgress(name, if (total > 0) (done * 100 / total).toInt() else 0, done, total)
    }
  }

  fun stopServer() {
    val http = server ?: return
    server = null
    http.stop(0)
    stopListener?.invoke()
  }

  /** The AP command session: frames to the device at remoteIp:remotePort from localPort, sealed with [key]. */
  fun initUdpSession(localPort: Int, key: ByteArray, remoteIp: String?, remotePort: Int, listener: UdpPackListener): Long {
    val link = UdpLink(key, DatagramSocket(InetSocketAddress(host(), localPort)), InetSocketAddress(remoteIp, remotePort)) { type, body, from ->
      if (type == Wire.RAW) listener.onDataReceived(0, type, body, from.address.hostAddress, from.port)
    }
    return ids.getAndIncrement().also { sessions[it] = link }
  }

  fun getUdpSock(session: Long): Int = sessions[session]?.socketId ?: -1

  fun sendUdpPayload(session: Long, data: ByteArray, callback: SendUdpCallback): Long {
    val link = sessions[session]
    val seq = ids.getAndIncrement()
    callback.onResult(seq, if (link != null && link.send(Wire.RAW, data)) 0 else -1)
    return seq
  }

  fun destroyUdpSession(session: Long) { sessions.remove(session)?.close() }

  /** A UDP file client; its handle, or -1 when the local port can't be had. */
  fun createClient(key: ByteArray, localPort: Int, remoteIp: String, remotePort: Int, dir: String, callback: ClientFileTransferCallback, timeout: Int): Long {
    val socket = runCatching { DatagramSocket(InetSocketAddress(host(), localPort)) }.getOrElse { return -1 }
    val client = FileClient(key, dir, callback)
    client.link = UdpLink(key, socket, InetSocketAddress(remoteIp, remotePort)) { type, body, _ -> client.handle(type, body) }
    return ids.getAndIncrement().also { clients[it] = client }
  }

  fun getBatchUdpSock(fd: Long): Int = (clients[fd]?.link as? UdpLink)?.socketId ?: -1

  fun batchUdpSetRawDataCallback(fd: Long, listener: UdpPackListener) { clients[fd]?.raw = listener }

  fun batchUdpSendRawData(fd: Long, type: Int, data: ByteArray, callback: SendUdpCallback) = sendRaw(fd, data, callback)

  fun downloadFileWithMode(fd: Long, fileType: Int, fileId: ByteArray, mode: Int) { clients[fd]?.download(fileType, String(fileId), mode) }

  fun cancelDownload(fd: Long, fileId: String) { clients[fd]?.cancel(fileId) }

  fun destroyClient(fd: Long) { clients.remove(fd)?.link?.close() }

  fun createTcpClient(key: ByteArray, remoteIp: String, remotePort: Int, dir: String, callback: ClientFileTransferCallback, timeout: Int): Long {
    val client = FileClient(key, dir, callback)
    client.link = TcpLink(key, InetSocketAddress(remoteIp, remotePort)) { type, body -> client.handle(type, body) }
    return ids.getAndIncrement().also { clients[it] = client }
  }

  fun getTcpSock(id: Long): Int = (clients[id]?.link as? TcpLink)?.socketId ?: -1

  /** 0 when connected. */
  fun tcpStartConnect(id: Long): Int = if ((clients[id]?.link as? TcpLink)?.connect() == true) 0 else -1

  fun tcpSetRawDataCallback(id: Long, listener: UdpPackListener) { clients[id]?.raw = listener }

  fun tcpSendRawData(id: Long, type: Int, data: ByteArray, callback: SendUdpCallback) = sendRaw(id, data, callback)

  fun tcpDownloadFileWithMode(id: Long, fileType: Int, fileId: ByteArray, mode: Int) = downloadFileWithMode(id, fileType, fileId, mode)

  fun tcpCancelDownload(id: Long, fileId: String) = cancelDownload(id, fileId)

  fun destroyTcpClient(id: Long) = destroyClient(id)

  private fun sendRaw(fd: Long, data: ByteArray, callback: SendUdpCallback) {
    val seq = ids.getAndIncrement()
    callback.onResult(seq, if (clients[fd]?.link?.send(Wire.RAW, data) == true) 0 else -1)
  }

  private interface Link {
    fun send(type: Int, body: ByteArray): Boolean
    fun close()
  }

  private class UdpLink(val key: ByteArray, val socket: DatagramSocket, val remote: InetSocketAddress,
                        val receive: (Int, ByteArray, InetSocketAddress) -> Unit) : Link {
    val socketId = register(socket)

    init {
      Thread({
        val buffer = ByteArray(65535)
        while (!socket.isClosed) {
          val packet = DatagramPacket(buffer, buffer.size)
          runCatching { socket.receive(packet) }.onFailure { return@Thread }
          Wire.open(key, packet.data.copyOf(packet.length))?.let { (type, body) -> receive(type, body, packet.socketAddress as InetSocketAddress) }
        }
      }, "network-udp").apply { isDaemon = true }.start()
    }

    override fun send(type: Int, body: ByteArray) = runCatching {
      val sealed = Wire.seal(key, type, body)
      socket.send(DatagramPacket(sealed, sealed.size, remote))
    }.isSuccess

    override fun close() { socket.close(); sockets.remove(socketId) }
  }

  private class TcpLink(val key: ByteArray, val remote: InetSocketAddress, val receive: (Int, ByteArray) -> Unit) : Link {
    val socket = Socket()
    val socketId = register(socket)
    private var out: DataOutputStream? = null

    fun connect(): Boolean = runCatching {
      socket.connect(remote, 5000)
      out = DataOutputStream(socket.getOutputStream())
      val input = DataInputStream(socket.getInputStream())
      Thread({
        while (true) {
          val frame = runCatching { Wire.readFrame(input) }.getOrNull() ?: break
          Wire.open(key, frame)?.let { (type, body) -> receive(type, body) }
        }
      }, "network-tcp").apply { isDaemon = true }.start()
    }.isSuccess

    override fun send(type: Int, body: ByteArray): Boolean {
      val stream = out ?: return false
      return runCatching { Wire.writeFrame(stream, Wire.seal(key, type, body)) }.isSuccess
    }

    override fun close() { socket.close(); sockets.remove(socketId) }
  }

  /** Downloads into [dir]: INFO opens the file, DATA blocks land at their offsets, END checks the size. */
  private class FileClient(val key: ByteArray, val dir: String, val callback: ClientFileTransferCallback) {
    var link: Link? = null
    @Volatile var raw: UdpPackListener? = null
    private class Download(val file: File, val size: Long, val mode: Int) {
      val output = RandomAccessFile(file, "rw")
      val blocks = ConcurrentHashMap.newKeySet<Int>()
      var received = 0L
      val start = System.nanoTime()
    }
    private val downloads = ConcurrentHashMap<String, Download>()
    private val modes = ConcurrentHashMap<String, Int>()

    fun download(fileType: Int, fileId: String, mode: Int) {
      modes[fileId] = mode
      if (link?.send(Wire.REQ, JSON.toJSONBytes(mapOf("fileId" to fileId, "fileType" to fileType, "mode" to mode))) != true) {
        callback.onCompletion(fileId, false, "send failed", -1)
      }
    }

    fun cancel(fileId: String) {
      link?.send(Wire.CANCEL, JSON.toJSONBytes(mapOf("fileId" to fileId)))
      downloads.remove(fileId)?.let {
        it.output.close()
        callback.onCompletion(fileId, false, "cancelled", 16020)
      }
    }

    @Synchronized
    fun handle(type: Int, body: ByteArray) {
      when (type) {
        Wire.RAW -> raw?.onDataReceived(0, Wire.RAW, body, null, 0)
        Wire.INFO -> {
          val info = JSON.parseObject(String(body))
          val fileId = info.getString("fileId")
          if (info.containsKey("error")) {
            callback.onCompletion(fileId, false, info.getString("error"), info.getIntValue("code"))
            return
          }
          val file = File(dir, fileId).apply { parentFile?.mkdirs(); delete() }
          downloads[fileId] = Download(file, info.getLongValue("size"), modes[fileId] ?: 0)
          callback.onStart(fileId, info.getLongValue("size"))
        }
        Wire.DATA -> {
          val (fileId, offset, bytes) = Wire.data(body)
          val download = downloads[fileId] ?: return
          if (download.blocks.add(offset)) {
            download.output.seek(offset.toLong())
            download.output.write(bytes)
            download.received += bytes.size
            val seconds = (System.nanoTime() - download.start) / 1e9
            callback.onProgress(fileId, download.received * 100f / maxOf(1L, download.size), (download.received / 1024.0 / maxOf(seconds, 1e-3)).toFloat())
          }
          if (download.mode == 1) link?.send(Wire.ACK, JSON.toJSONBytes(mapOf("fileId" to fileId, "offset" to offset)))
        }
        Wire.END -> {
          val fileId = JSON.parseObject(String(body)).getString("fileId")
          val download = downloads.remove(fileId) ?: return
          download.output.close()
          if (download.received == download.size) callback.onCompletion(fileId, true, download.file.absolutePath, 0)
          else callback.onCompletion(fileId, false, "lost ${download.size - download.received} bytes", -3)
        }
      }
    }
  }
}
