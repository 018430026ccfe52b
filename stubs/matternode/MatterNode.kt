// Stand-in for a Matter device, given by the user as JSON: {"nodeId", "vendorId", "productId", "discriminator",
// "setupPin", "name", "uuid" (its vendor identity, C3), "flags"/"msv"/"capability" (its vendor advert),
// "fabrics": [{"fabricIndex", "compressedFabricId" (hex), "fabricId", "nodeId", "vendorId", "label"}],
// "networks": [{"networkID" (text), "connected"}]}. It answers the controller stand-in's requests on a UDP port of
// this machine's address (setting vdb.matter.host, default its first non-loopback IPv4 address: the controller
// ignores loopback addresses) (PASE with its setup PIN, CASE on its fabrics, reads of Basic Information 0x28, Network Commissioning
// 0x31 and Operational Credentials 0x3E, RevokeCommissioning, RemoveFabric, opening a commissioning window), and
// gives what it advertises: its BLE adverts (service data FFF6 and FD50), its DNS-SD names
// (commissionable: _matterc._udp with its TXT record; operational: <compressed fabric id>-<node id>._matter._tcp)
// and, over GATT, its identity characteristic (service FD50, characteristic 00000103-…, "uuid|counter|data").
package matternode

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

class MatterNode(val config: JSONObject) : AutoCloseable {
  private val socket = DatagramSocket(InetSocketAddress(host(), 0))
  val port: Int get() = socket.localPort
  val address: String get() = socket.localAddress.hostAddress
  val nodeId = config.getLongValue("nodeId")
  val fabrics: JSONArray = config.getJSONArray("fabrics") ?: JSONArray()
  /** Requests heard, oldest first ("pase", "case", "read", "invoke RemoveFabric", …). */
  val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
  @Volatile var windowOpen = false
  @Volatile var windowPin = 0L

  init {
    Thread({
      val buffer = ByteArray(65535)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        runCatching { socket.receive(packet) }.onFailure { return@Thread }
        val answer = runCatching { answer(JSON.parseObject(String(packet.data, 0, packet.length))) }
          .getOrElse { JSONObject(mutableMapOf<String, Any?>("status" to 0x01, "error" to it.toString())) }
        val out = answer.toJSONString().toByteArray()
        socket.send(DatagramPacket(out, out.size, packet.socketAddress))
      }
    }, "matter-node").apply { isDaemon = true }.start()
  }

  @Synchronized
  private fun answer(m: JSONObject): JSONObject {
    val op = m.getString("op")
    heard += if (op == "invoke") "invoke ${m.getString("command")}" else op
    val ok = JSONObject(mutableMapOf<String, Any?>("status" to 0))
    return when (op) {
      "pase" -> if (m.getLongValue("pin") == config.getLongValue("setupPin") || (windowOpen && m.getLongValue("pin") == windowPin))
        ok.fluentPut("csr", Base64.getEncoder().encodeToString(ByteArray(64).also(SecureRandom()::nextBytes)))
        else JSONObject(mutableMapOf<String, Any?>("status" to 0x32, "error" to "wrong PIN"))
      "case" -> if (fabrics.any { (it as JSONObject).getString("compressedFabricId").equals(m.getString("fabric"), true) }) ok
        else JSONObject(mutableMapOf<String, Any?>("status" to 0x32, "error" to "not on fabric ${m.getString("fabric")}"))
      "read" -> ok.fluentPut("attributes", JSONArray(m.getJSONArray("paths").map {
        read(it as JSONArray, if (m.getBooleanValue("fabricFiltered")) m.getString("fabric") else null) }.filterNotNull()))
      "invoke" -> invoke(m.getLongValue("cluster"), m.getString("command"), m.getJSONObject("args") ?: JSONObject())
      "open_window" -> {
        windowOpen = true
        windowPin = m.getLongValue("pin")
        ok.fluentPut("manualPairingCode", manualCode(m.getIntValue("discriminator"), windowPin))
          .fluentPut("qrCode", "MT:%s".format(Locale.ROOT, java.lang.Long.toString(windowPin * 4096 + m.getIntValue("discriminator"), 36).uppercase()))
      }
      else -> JSONObject(mutableMapOf<String, Any?>("status" to 0x81, "error" to "unknown op $op"))
    }
  }

  /** One attribute's row; with [fabric] set, a fabric-scoped list holds only that fabric's entries. */
  private fun read(path: JSONArray, fabric: String?): JSONArray? {
    val (endpoint, cluster, attribute) = Triple(path.getIntValue(0), path.getLongValue(1), path.getLongValue(2))
    val value: Any = when (cluster to attribute) {
      0x28L to 2L -> config.getIntValue("vendorId")
      0x28L to 4L -> config.getIntValue("productId")
      0x31L to 1L -> JSONArray((config.getJSONArray("networks") ?: JSONArray()).map { n ->
        n as JSONObject
        JSONObject(mutableMapOf<String, Any?>("struct" to "NetworkInfo", "networkID" to Base64.getEncoder().encodeToString(n.getString("networkID").toByteArray()),
          "connected" to n.getBooleanValue("connected")))
      })
      0x3EL to 1L -> JSONArray(fabrics.filter { fabric == null || (it as JSONObject).getString("compressedFabricId").equals(fabric, true) }.map { f ->
        f as JSONObject
        JSONObject(mutableMapOf<String, Any?>("struct" to "FabricDescriptor", "rootPublicKey" to Base64.getEncoder().encodeToString(f.getString("compressedFabricId").toByteArray()),
          "vendorID" to f.getIntValue("vendorId"), "fabricID" to f.getLongValue("fabricId"), "nodeID" to f.getLongValue("nodeId"),
          "label" to f.getString("label"), "fabricIndex" to f.getIntValue("fabricIndex")))
      })
      else -> return null
    }
    return JSONArray(listOf(endpoint, cluster, attribute, value))
  }

  private fun invoke(cluster: Long, command: String, args: JSONObject): JSONObject = when (cluster to command) {
    0x3CL to "RevokeCommissioning" -> if (windowOpen) { windowOpen = false; JSONObject(mutableMapOf<String, Any?>("status" to 0)) }
      else JSONObject(mutableMapOf<String, Any?>("status" to 0x04, "error" to "window not open"))
    0x3EL to "RemoveFabric" -> {
      val index = args.getIntValue("fabricIndex")
      val removed = fabrics.removeIf { (it as JSONObject).getIntValue("fabricIndex") == index }
      JSONObject(mutableMapOf<String, Any?>("status" to 0, "statusCode" to if (removed) 0 else 11, "fabricIndex" to index))
    }
    else -> JSONObject(mutableMapOf<String, Any?>("status" to 0x81, "error" to "unsupported $cluster $command"))
  }

  /** An 11-digit manual pairing code: the discriminator's top 2 bits, the PIN in two parts, and a mod-10 check digit. */
  private fun manualCode(discriminator: Int, pin: Long): String {
    val digits = "%01d%05d%04d".format(Locale.ROOT, (discriminator shr 10) and 0x3, pin and 0x3FFF, pin shr 14)
    return digits + digits.sumOf { it - '0' } % 10
  }

  /** Its BLE advert's service data: FFF6 (opcode, discriminator and version, vendor, product) and FD50 (vendor). */
  fun serviceData(): Map<String, ByteArray> {
    val d = config.getIntValue("discriminator")
    val vid = config.getIntValue("vendorId")
    val pid = config.getIntValue("productId")
    return mapOf(
      "fff6" to byteArrayOf(0, d.toByte(), (d shr 8).toByte(), vid.toByte(), (vid shr 8).toByte(), pid.toByte(), (pid shr 8).toByte()),
      "fd50" to byteArrayOf(config.getIntValue("flags").toByte(), config.getIntValue("msv").toByte(), config.getIntValue("capability").toByte()))
  }

  /** Its commissionable DNS-SD instance name and TXT record. */
  val commissionableName: String = "%016X".format(Locale.ROOT, nodeId xor 0x5A5A5A5AL)
  fun txt(): Map<String, String> = mapOf("D" to config.getString("discriminator"), "VP" to "${config.getIntValue("vendorId")}+${config.getIntValue("productId")}",
    "CM" to "1", "DT" to "257", "DN" to (config.getString("name") ?: ""))

  /** Its operational DNS-SD instance names, one per fabric. */
  fun operationalNames(): List<String> = fabrics.map { "%s-%016X".format(Locale.ROOT, (it as JSONObject).getString("compressedFabricId").uppercase().padStart(16, '0'), nodeId) }

  /** The identity its C3 characteristic gives. */
  fun identity(): String = "${config.getString("uuid")}|${config.getIntValue("counter")}|${config.getString("encrypted") ?: ""}"

  override fun close() = socket.close()

  private companion object {
    fun host(): InetAddress = System.getProperty("vdb.matter.host")?.let(InetAddress::getByName)
      ?: java.net.NetworkInterface.networkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses().toList() }.first { it is java.net.Inet4Address }
  }
}
