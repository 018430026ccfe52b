// Stand-in for the device cloud: accounts, their homes, rooms and devices, the products devices pair as, and the
// remote config, all in memory, loaded from the JSON file the user gives (README) and changed by the calls it answers:
// {"accounts": [{"uid": "…", "password": "…", "homes": [{"homeId": 1, "name": "…", "rooms": [{"roomId": 11, "name": "…"}],
//    "devices": [{"devId": "…", "name": "…", "productId": "…", "uuid": "…", "mac": "…", "online": true, "roomId": 11,
//                 "dps": {"20": true}}]}]}],
//  "products": {"<productId>": {"name": "…", "schema": [{"id": "20", "code": "switch_led", "mode": "rw",
//                                "property": {"type": "bool"}}], "dps": {"20": false}}},
//  "config": {"<group>": {"<key>": "<value>"}},
//  "beaconWifi": {"devices": {"<mac>": {"secret": "…", "key": "…", "uuid": "…"}}, "rcs": {…}},
//  "aiAgents": {"<agent-token API>": {"bizCode": "…", "sendData": ["text", "audio"], "revData": ["text", "audio"]}},
//  "matter": {"fabrics": {"<ownerId>": {"fabricId": 1, "nodeId": 1, "rcac": "<base64>", "rootSecret": "…"}},
//             "devices": {"<uuid>": {"passcode": "20202021"}},
//             "dpEngineFiles": {"<productId>": {"url": "…", "name": "<file>_<version>", "version": "…", "size": 123}}}}
// The AI stream server's address (the connect-info API's answer) is the setting vdb.aistream.server, host:port.
// Errors carry numeric codes: 1004 wrong password, 1005 unknown user, 1010 no session, 1101 no such home, 1102 no such
// room, 1106 no such device, 1107 device offline, 1108 DP not writable, 1201 token unknown or expired, 1301 unknown API, 1302 no AI stream server, 1401 no Matter fabric.
package cloud

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.calverex.smart.android.network.http.BusinessResponse
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Cloud {
  private class Failure(val code: Int, message: String) : Exception(message)

  private var world = JSONObject()
  private val sessions = mutableMapOf<String, JSONObject>()
  private val tokens = mutableMapOf<String, Long>()
  private val reports = JSONArray()
  private var nextId = 100L

  /** Takes the world of this file (an empty one without a file), forgetting sessions and tokens. */
  @Synchronized
  fun load(file: File?) {
    world = if (file != null && file.exists()) JSON.parseObject(file.readText()) else JSONObject()
    sessions.clear()
    tokens.clear()
    reports.clear()
    nextId = 100L + homes().sumOf { home -> 1 + home.rooms().size }
  }

  /** What the phone has reported (product ids, device connections), oldest first. */
  @Synchronized
  fun reports(): List<JSONObject> = reports.map { it as JSONObject }

  /** One API call with its JSON parameters, as the user of [sid] makes it. */
  @Synchronized
  fun call(api: String, sid: String?, params: String): BusinessResponse = try {
    val p = JSON.parseObject(params) ?: JSONObject()
    BusinessResponse(true, null, null, JSON.toJSONString(answer(api, sid, p)))
  } catch (failure: Failure) {
    BusinessResponse(false, failure.code.toString(), failure.message, null)
  }

  /** A device given Wi-Fi and a token comes online: the cloud binds it to the token's home and returns its id. */
  @Synchronized
  fun activate(token: String, uuid: String, productId: String, mac: String, name: String): String {
    val homeId = tokens[token] ?: throw IllegalStateException("token unknown")
    val home = homes().first { it.getLongValue("homeId") == homeId }
    homes().forEach { h -> h.devices().removeIf { it.getString("uuid") == uuid } }
    val device = JSONObject(mutableMapOf<String, Any?>("devId" to "vdb" + UUID.randomUUID().toString().replace("-", "").take(17),
      "name" to (product(productId)?.getString("name") ?: name), "productId" to productId, "uuid" to uuid, "mac" to mac,
      "online" to true, "roomId" to 0, "token" to token, "dps" to JSONObject(product(productId)?.getJSONObject("dps") ?: JSONObject())))
    home.devices().add(device)
    return device.getString("devId")
  }

  private fun answer(api: String, sid: String?, p: JSONObject): Any? {
    if (api == "user.login") return login(p)
    if (api == "beacon.wifi.flash.data") {
      val adverts = JSON.parseArray(p.getString("devices")).map { it as JSONObject }
      reports.add(JSONObject(mutableMapOf<String, Any?>("api" to api, "count" to adverts.size)))
      return JSON.toJSONString(flashData(adverts))
    }
    if (api == "beacon.wifi.rcs") return JSON.toJSONString(world.getJSONObject("beaconWifi")?.getJSONObject("rcs") ?: JSONObject())
    if (api == "config.get") return world.getJSONObject("config")?.getJSONObject(p.getString("group"))?.getString(p.getString("key")) ?: ""
    val account = sessions[sid] ?: throw Failure(1010, "not logged in")
    return when (api) {
      "user.logout" -> sessions.remove(sid) != null
      "home.list" -> mapOf("homes" to account.homes().map { mapOf("homeId" to it.getLongValue("homeId"), "name" to it.getString("name")) })
      "home.detail" -> account.home(p.getLongValue("homeId")).let { home ->
        mapOf("homeId" to home.getLongValue("homeId"), "name" to home.getString("name"), "rooms" to home.rooms(),
          "devices" to home.devices().map(::deviceAnswer))
      }
      "room.add" -> JSONObject(mutableMapOf<String, Any?>("roomId" to nextId++, "name" to p.getString("name"))).also { account.home(p.getLongValue("homeId")).rooms().add(it) }
      "room.device.add", "room.device.remove" -> {
        val home = account.homes().firstOrNull { h -> h.rooms().any { it.getLongValue("roomId") == p.getLongValue("roomId") } }
          ?: throw Failure(1102, "no such room")
        val device = home.devices().firstOrNull { it.getString("devId") == p.getString("devId") } ?: throw Failure(1106, "no such device")
        if (api == "room.device.add") device["roomId"] = p.getLongValue("roomId")
        else if (device.getLongValue("roomId") == p.getLongValue("roomId")) device["roomId"] = 0
        true
      }
      "device.dps.publish" -> publish(account, p.getString("devId"), JSON.parseObject(p.getString("dps")))
      "activator.token" -> {
        account.home(p.getLongValue("homeId"))
        ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { tokens[it] = p.getLongValue("homeId") }
      }
      "activator.result" -> {
        val homeId = tokens[p.getString("token")] ?: throw Failure(1201, "token unknown")
        mapOf("devices" to account.home(homeId).devices().filter { it.getString("token") == p.getString("token") }.map(::deviceAnswer))
      }
      "product.config.info" -> mapOf("productId" to p.getString("productId"), "name" to product(p.getString("productId"))?.getString("name"))
      "m.thing.aigc.basic.server.config.info", "/v2.0/cloud/agent/developer/connect/config" -> {
        val server = System.getProperty("vdb.aistream.server") ?: throw Failure(1302, "no AI stream server")
        mapOf("host" to server.substringBeforeLast(':'), "port" to server.substringAfterLast(':').toInt())
      }
      "matter.noc.issue" -> {
        val fabric = world.getJSONObject("matter")?.getJSONObject("fabrics")?.getJSONObject(p.getString("ownerId")) ?: throw Failure(1401, "no fabric")
        val node = p.getLongValue("nodeId")
        val csr = java.security.MessageDigest.getInstance("SHA-256").digest(java.util.Base64.getMimeDecoder().decode(p.getString("csr")))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(fabric.getString("rootSecret").toByteArray(), "HmacSHA256")) }
        val noc = JSON.toJSONString(mapOf("node" to node, "fabric" to fabric.getLongValue("fabricId"), "cat" to p.getBooleanValue("useCat"),
          "csr" to csr.joinToString("") { "%02x".format(it) }, "sig" to mac.doFinal("$node|${fabric.getLongValue("fabricId")}".toByteArray() + csr).joinToString("") { "%02x".format(it) }))
        mapOf("fabricId" to fabric.getLongValue("fabricId"), "nodeId" to node, "ownerId" to p.getLongValue("ownerId"),
          "rcac" to fabric.getString("rcac"), "noc" to java.util.Base64.getEncoder().encodeToString(noc.toByteArray()))
      }
      "matter.pair.info" -> {
        val uuid = JSON.parseArray(p.getString("devices")).getJSONObject(0).getString("uuid")
        val device = world.getJSONObject("matter")?.getJSONObject("devices")?.getJSONObject(uuid)
        mapOf("passcode" to device?.getString("passcode"), "status" to if (device == null) 2 else 1)
      }
      "matter.dp.engine.files" -> JSON.toJSONString(JSON.parseArray(p.getString("products")).map { it as JSONObject }.mapNotNull { asked ->
        val file = world.getJSONObject("matter")?.getJSONObject("dpEngineFiles")?.getJSONObject(asked.getString("productId")) ?: return@mapNotNull null
        mapOf("productId" to asked.getString("productId"), "url" to file.getString("url"), "name" to file.getString("name"),
          "latestVersion" to file.getString("version"), "needUpgrade" to (file.getString("version") != asked.getString("version")), "size" to file.getLongValue("size"))
      })
      in (world.getJSONObject("aiAgents")?.keys ?: emptySet<String>()) -> {
        val agent = world.getJSONObject("aiAgents").getJSONObject(api)
        mapOf("agentToken" to "agt_" + UUID.randomUUID().toString().replace("-", ""), "bizConfig" to agent)
      }
      "product.report", "device.connect.status.report" -> { reports.add(JSONObject(mutableMapOf<String, Any?>("api" to api, "params" to p))); true }
      else -> throw Failure(1301, "unknown api $api")
    }
  }

  private fun login(p: JSONObject): Any {
    val uid = p.getString("uid")
    var account = accounts().firstOrNull { it.getString("uid") == uid }
    if (account == null) {
      if (!p.getBooleanValue("createHome")) throw Failure(1005, "unknown user")
      // Registering creates the account with one home.
      account = JSONObject(mutableMapOf<String, Any?>("uid" to uid, "password" to p.getString("passwd"),
        "homes" to JSONArray(listOf<Any>(JSONObject(mutableMapOf<String, Any?>("homeId" to nextId++, "name" to "My Home", "rooms" to JSONArray(), "devices" to JSONArray()))))))
      accounts().add(account)
    }
    if (account.getString("password") != p.getString("passwd")) throw Failure(1004, "wrong password")
    val sid = UUID.randomUUID().toString()
    sessions[sid] = account
    return mapOf("uid" to uid, "sid" to sid, "homeId" to (account.homes().firstOrNull()?.getLongValue("homeId") ?: 0L))
  }

  /** Key and uuid of each beacon-Wi-Fi advert whose sign is HMAC-SHA256(device secret, "mac|random") in hex. */
  private fun flashData(adverts: List<JSONObject>): Map<String, Any> {
    val devices = world.getJSONObject("beaconWifi")?.getJSONObject("devices") ?: JSONObject()
    return adverts.mapNotNull { advert ->
      val mac = advert.getString("mac")
      val device = devices.getJSONObject(mac) ?: return@mapNotNull null
      val mac256 = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(device.getString("secret").toByteArray(), "HmacSHA256")) }
      val sign = mac256.doFinal("$mac|${advert.getString("random")}".toByteArray()).joinToString("") { "%02x".format(it) }
      if (sign != advert.getString("sign")) null else mac to mapOf("key" to device.getString("key"), "uuid" to device.getString("uuid"))
    }.toMap()
  }

  /** Publishing changes the device's DPs, each only if its schema lets it be written. */
  private fun publish(account: JSONObject, devId: String?, dps: JSONObject): Boolean {
    val device = account.homes().flatMap { it.devices() }.firstOrNull { it.getString("devId") == devId } ?: throw Failure(1106, "no such device")
    if (!device.getBooleanValue("online")) throw Failure(1107, "device offline")
    val schema = schema(device.getString("productId"))
    for ((id, _) in dps) {
      val dp = schema.firstOrNull { it.getString("id") == id }
      if (dp == null || dp.getString("mode") !in listOf("rw", "wr")) throw Failure(1108, "DP $id not writable")
    }
    val now = System.currentTimeMillis()
    device.getJSONObject("dps").putAll(dps)
    val times = device.getJSONObject("dpsTime") ?: JSONObject().also { device["dpsTime"] = it }
    dps.keys.forEach { times[it] = now }
    return true
  }

  /** A device as the cloud answers for it, with its product's schema (each property as JSON text). */
  private fun deviceAnswer(device: JSONObject): Map<String, Any?> = mapOf(
    "devId" to device.getString("devId"), "name" to device.getString("name"), "productId" to device.getString("productId"),
    "productVer" to "1.0", "uuid" to device.getString("uuid"), "mac" to device.getString("mac"),
    "localKey" to device.getString("localKey"), "cloudOnline" to device.getBooleanValue("online"), "roomId" to device.getLongValue("roomId"),
    "dps" to (device.getJSONObject("dps") ?: JSONObject()), "dpsTime" to (device.getJSONObject("dpsTime") ?: JSONObject()),
    "schema" to schema(device.getString("productId")).map {
      mapOf("id" to it.getString("id"), "code" to it.getString("code"), "mode" to it.getString("mode"),
        "property" to JSON.toJSONString(it.getJSONObject("property")))
    })

  private fun product(productId: String?) = world.getJSONObject("products")?.getJSONObject(productId ?: "")
  private fun schema(productId: String?) = product(productId)?.getJSONArray("schema")?.objects().orEmpty()
  private fun accounts() = world.list("accounts")
  private fun homes() = accounts().flatMap { it.homes() }
  private fun JSONObject.homes() = list("homes")
  private fun JSONObject.home(homeId: Long) = homes().firstOrNull { it.getLongValue("homeId") == homeId } ?: throw Failure(1101, "no such home")
  private fun JSONObject.rooms() = list("rooms")
  private fun JSONObject.devices() = list("devices")
  private fun JSONObject.list(key: String) = (getJSONArray(key) ?: JSONArray().also { this[key] = it }).objects()

  /** The array itself as a list of its JSON objects (a parsed world holds nothing else). */
  @Suppress("UNCHECKED_CAST")
  private fun JSONArray.objects(): MutableList<JSONObject> = this as MutableList<JSONObject>
}
