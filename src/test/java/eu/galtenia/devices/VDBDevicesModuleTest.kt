/*
 * Runs the devices module's native calls through a console probe, against a world file of
 * accounts, homes, devices and products and a local HTTP identity server that maps each owner to
 * cloud credentials. Each call is one console line, "VDBDevicesNative.<call> <json args>",
 * answered by "resolve <json>" or "reject <code> <code>". A session comes from open and stops
 * working once syncAccount takes an identity, so the tests open again after syncing. The module
 * finds both services through system properties that are cleared after each test, and the identity
 * server is stopped.
 */
package eu.galtenia.devices

import cloud.Cloud
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpServer
import eu.galtenia.vdbapp.ConsoleProbe
import eu.galtenia.vdbapp.inRangeOf
import identity.IdentityStandIn
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the cloud stand-in (alice's home: a lamp and an offline plug) and the identity backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VDBDevicesModuleTest {
  /**
   * The temp file is deleted and recreated as a directory to hold the world and owners files.
   */
  private val dir = File.createTempFile("devices", "").apply { delete(); mkdirs(); deleteOnExit() }
  /**
   * The lamp's own data points override its product's defaults (brightness 500 over 100); the plug
   * is offline and has no room.
   */
  private val world = File(dir, "world.json").apply {
    writeText("""{"accounts":[{"uid":"cloud-alice","password":"pw-alice","homes":[{"homeId":1,"name":"Home",
      "rooms":[{"roomId":11,"name":"Living"}],
      "devices":[{"devId":"lamp1","name":"Desk lamp","productId":"lamp","uuid":"u-lamp1","online":true,"roomId":11,
                  "dps":{"20":false,"21":"white","22":500,"23":300}},
                 {"devId":"plug1","name":"Plug","productId":"plug","uuid":"u-plug1","online":false,"dps":{"1":false}}]}]}],
      "products":{"lamp":{"name":"Colour lamp","dps":{"20":false,"21":"white","22":100,"23":0},"schema":[
        {"id":"20","code":"switch_led","mode":"rw","property":{"type":"bool"}},
        {"id":"21","code":"work_mode","mode":"rw","property":{"type":"enum","range":["white","colour"]}},
        {"id":"22","code":"bright_value_v2","mode":"rw","property":{"type":"value","min":10,"max":1000,"step":1,"scale":0}},
        {"id":"23","code":"temp_value_v2","mode":"rw","property":{"type":"value","min":0,"max":1000,"step":1,"scale":0}}]},
        "plug":{"name":"Smart plug","schema":[{"id":"1","code":"switch","mode":"rw","property":{"type":"bool"}}]}}}""")
  }
  /**
   * A var, so a test can swap in a new server and the teardown still stops whichever one is
   * current.
   */
  private var identity = identity("""{"uid":"cloud-alice","password":"pw-alice"}""")

  /**
   * Alice has a token and cloud credentials; bob has only a token. Port 0 lets the system pick a
   * free port, and the URL is built from the port actually bound.
   */
  private fun identity(alice: String): HttpServer {
    val owners = File(dir, "owners.json")
    owners.writeText("""{"owners":{"alice":{"authToken":"tok-alice","identity":$alice},"bob":{"authToken":"tok-bob"}}}""")
    return IdentityStandIn.start(owners, 0).also { System.setProperty("vdb.identity.url", "http://127.0.0.1:${it.address.port}") }
  }

  @After
  fun stop() {
    identity.stop(0)
    System.clearProperty("vdb.identity.url")
    System.clearProperty("vdb.cloud.world")
  }

  private fun console(advertisers: String = "[]"): ConsoleProbe {
    // The world path is set before inRangeOf builds the probe; the argument lists the Bluetooth
    // advertisers in range.
    System.setProperty("vdb.cloud.world", world.path)
    return inRangeOf(advertisers)
  }

  private fun ConsoleProbe.run(call: String) = call("VDBDevicesNative.$call")
  /**
   * Strips the "resolve " prefix and parses the rest as JSON, so it is only used on resolve lines.
   */
  private fun value(line: String): Any? = JSON.parse(line.removePrefix("resolve "))

  /** Opens alice's session on her cloud account (the identity backend gives the phone its credentials). */
  private fun ConsoleProbe.alice(): String {
    val first = value(run("open [\"alice\"]")) as String
    // Syncing takes the identity and retires the session opened just before.
    assertEquals("resolve true", run("syncAccount [\"$first\",\"alice\",\"tok-alice\",false]"))
    // Hence a second open, whose session is the one returned.
    return value(run("open [\"alice\"]")) as String
  }

  private fun ConsoleProbe.inventory(session: String) = value(run("inventory [\"$session\"]")) as JSONObject
  private fun JSONObject.device(id: String) = getJSONArray("devices").map { it as JSONObject }.first { it.getString("id") == id }

  @Test
  fun openSyncsTheOwnersIdentityAndListsItsDevices() {
    val probe = console()
    val fresh = value(probe.run("open [\"alice\"]")) as String
    // Before any sync the owner has no devices.
    assertEquals("resolve []", probe.run("list [\"$fresh\"]"))
    assertEquals("resolve true", probe.run("syncAccount [\"$fresh\",\"alice\",\"tok-alice\",false]"))
    // The sync above retired this session.
    assertEquals("reject DEVICES_SESSION DEVICES_SESSION", probe.run("list [\"$fresh\"]"))
    val session = value(probe.run("open [\"alice\"]")) as String
    val rows = value(probe.run("list [\"$session\"]")) as List<*>
    assertEquals(listOf("lamp1", "plug1"), rows.map { (it as JSONObject).getString("id") }.sorted())
    // A repeat sync with the same credentials changes nothing and returns false; a wrong token is
    // rejected.
    assertEquals("resolve false", probe.run("syncAccount [\"$session\",\"alice\",\"tok-alice\",false]"))
    assertEquals("reject DEVICES_IDENTITY DEVICES_IDENTITY", probe.run("syncAccount [\"$session\",\"alice\",\"wrong\",false]"))
    // bob has no identity yet: none is taken unless the phone's own is offered (create).
    val bob = value(probe.run("open [\"bob\"]")) as String
    assertEquals("resolve false", probe.run("syncAccount [\"$bob\",\"bob\",\"tok-bob\",false]"))
    assertEquals("resolve false", probe.run("syncAccount [\"$bob\",\"bob\",\"tok-bob\",true]"))
    // Bob's session cannot be used to sync alice.
    assertEquals("reject DEVICES_SESSION DEVICES_SESSION", probe.run("syncAccount [\"$bob\",\"alice\",\"tok-alice\",false]"))
  }

  @Test
  fun anIdentityThatChangesUnderBoundDevicesIsRefused() {
    val probe = console()
    val session = probe.alice()
    identity.stop(0)
    // The restarted server gives alice a different cloud account while devices are already bound
    // to the first one.
    identity = identity("""{"uid":"cloud-alice-2","password":"pw-2"}""")
    assertEquals("reject DEVICES_IDENTITY_CONFLICT DEVICES_IDENTITY_CONFLICT",
      probe.run("syncAccount [\"$session\",\"alice\",\"tok-alice\",false]"))
  }

  @Test
  fun inventoryGivesEachDevicesPowerControlsAndRoom() {
    val probe = console()
    val inventory = probe.inventory(probe.alice())
    val lamp = inventory.device("lamp1")
    // Power false comes from data point 20, and the room id comes back as a string.
    assertEquals(listOf(true, false, true, "11"), listOf(lamp["online"], lamp["power"], lamp["controllable"], lamp["roomId"]))
    val controls = lamp.getJSONObject("controls")
    // 500 is the device's value, not the product default of 100.
    assertEquals(500, controls.getJSONObject("brightness")["value"])
    assertEquals(setOf("brightness", "whiteTemperature", "lightMode", "revision"), controls.keys)
    val plug = inventory.device("plug1")
    // A device without a room reports an empty room id.
    assertEquals(listOf(false, ""), listOf(plug["online"], plug["roomId"]))
    assertEquals(listOf(mapOf("id" to "11", "name" to "Living")), inventory.getJSONArray("rooms").map { HashMap(it as Map<*, *>) })
  }

  @Test
  fun powerAndControlChangeTheDeviceAsItsCapabilitiesAllow() {
    val probe = console()
    val session = probe.alice()
    assertEquals("resolve null", probe.run("power [\"$session\",\"lamp1\",true]"))
    // Powering an offline device is rejected.
    assertEquals("reject DEVICES_OFFLINE DEVICES_OFFLINE", probe.run("power [\"$session\",\"plug1\",true]"))
    // The revision is sent back with each change.
    val revision = probe.inventory(session).device("lamp1").getJSONObject("controls").getString("revision")
    fun control(revision: String, brightness: Int) =
      probe.run("control [\"$session\",\"lamp1\",{\"revision\":\"$revision\",\"kind\":\"white\",\"values\":{\"brightness\":$brightness}}]")
    assertEquals("resolve null", control(revision, 750))
    // An out-of-date revision is rejected as changed.
    assertEquals("reject DEVICES_CHANGED DEVICES_CHANGED", control("stale", 750))
    // 5 is below the schema minimum of 10 for brightness, so the input is rejected.
    assertEquals("reject DEVICES_INPUT DEVICES_INPUT", control(revision, 5))
    val lamp = probe.inventory(session).device("lamp1")
    assertEquals(listOf(true, 750), listOf(lamp["power"], lamp.getJSONObject("controls").getJSONObject("brightness")["value"]))
  }

  @Test
  fun roomsAreCreatedAndDevicesMovedInAndOut() {
    val probe = console()
    val session = probe.alice()
    // Surrounding spaces are trimmed from the name.
    val kitchen = value(probe.run("createRoom [\"$session\",\" Kitchen \"]")) as JSONObject
    assertEquals("Kitchen", kitchen.getString("name"))
    assertEquals("reject DEVICES_INPUT DEVICES_INPUT", probe.run("createRoom [\"$session\",\"  \"]"))
    // A 51-character name is rejected.
    assertEquals("reject DEVICES_INPUT DEVICES_INPUT", probe.run("createRoom [\"$session\",\"${"k".repeat(51)}\"]"))
    assertEquals("resolve null", probe.run("setRoom [\"$session\",\"lamp1\",\"${kitchen.getString("id")}\"]"))
    assertEquals(kitchen.getString("id"), probe.inventory(session).device("lamp1")["roomId"])
    // An empty room id takes the device out of its room.
    assertEquals("resolve null", probe.run("setRoom [\"$session\",\"lamp1\",\"\"]"))
    assertEquals("", probe.inventory(session).device("lamp1")["roomId"])
    // An unknown device id is rejected as changed.
    assertEquals("reject DEVICES_CHANGED DEVICES_CHANGED", probe.run("setRoom [\"$session\",\"nope\",\"\"]"))
  }

  /**
   * Layout: the flags byte, 1, 4, "lamp", the uuid's length, then the uuid; e.g. advert(2,
   * "u-bulb1") gives 15 bytes, 3 + 4 + 1 + 7.
   */
  private fun advert(flags: Int, uuid: String) = Base64.getEncoder().encodeToString(
    byteArrayOf(flags.toByte(), 1, 4) + "lamp".toByteArray() + uuid.length.toByte() + uuid.toByteArray())

  @Test
  fun scanAndPairBringANewDeviceIntoTheHome() {
    // The first advertiser carries pairing details, including the one network and password it
    // accepts; the second has flags 3 and no pairing block.
    val probe = console("""[{"address":"AA:BB:CC:00:00:01","name":"Bulb","rssi":-50,"serviceData":{"fd50":"${advert(2, "u-bulb1")}"},
      "pairing":{"uuid":"u-bulb1","productId":"lamp","networks":{"HomeNet":"password123"}}},
      {"address":"AA:BB:CC:00:00:02","name":"Bound bulb","rssi":-50,"serviceData":{"fd50":"${advert(3, "u-bulb2")}"}}]""")
    val session = probe.alice()
    // Only the first advertiser comes back from the scan.
    val found = value(probe.run("scan [\"$session\"]")) as List<*>
    val bulb = found.single() as JSONObject
    assertEquals("Bulb", bulb.getString("name"))
    fun pair(ssid: String, password: String) = probe.run("pair [\"$session\",\"${bulb.getString("id")}\",\"$ssid\",\"$password\"]")
    // A 33-character SSID and a 7-character password are both rejected as input.
    assertEquals("reject DEVICES_INPUT DEVICES_INPUT", pair("s".repeat(33), "password123"))
    assertEquals("reject DEVICES_INPUT DEVICES_INPUT", pair("HomeNet", "passwrd"))
    // A password of valid length that doesn't match fails with the code asserted here.
    assertEquals("reject TUYA_2003 TUYA_2003", pair("HomeNet", "password124"))
    val paired = value(pair("HomeNet", "password123")) as JSONObject
    // The pair reply uses the product's name and shows the device offline; the next inventory
    // shows it online.
    assertEquals(listOf("Colour lamp", false), listOf(paired["name"], paired["online"]))
    val inventory = probe.inventory(session)
    assertTrue(inventory.device(paired.getString("id")).getBooleanValue("online"))
    // The SDK reports the paired device's product.
    assertTrue(Cloud.reports().toString(), Cloud.reports().any { it.getString("api") == "product.report" && "lamp" in it.getJSONObject("params").getJSONArray("productIds") })
  }

  @Test
  fun oneCallAtATimeAndTheBackgroundCancelsTheCallInFlight() {
    val probe = console()
    // An unknown session id is rejected.
    assertEquals("reject DEVICES_SESSION DEVICES_SESSION", probe.run("inventory [\"none\"]"))
    val session = probe.alice()
    // Both lines are written without waiting for an answer, so list arrives while scan is still
    // running.
    probe.host.console.line("VDBDevicesNative.scan [\"$session\"]")
    probe.host.console.line("VDBDevicesNative.list [\"$session\"]")
    assertEquals("reject DEVICES_BUSY DEVICES_BUSY", probe.awaitLine("reject DEVICES_BUSY"))
    probe.call(":background")
    // Going to the background cancels the scan.
    assertEquals("reject DEVICES_CANCELLED DEVICES_CANCELLED", probe.lines.last())
    // The session is gone afterwards.
    assertEquals("reject DEVICES_SESSION DEVICES_SESSION", probe.run("list [\"$session\"]"))
    assertEquals("resolve null", probe.run("suspend []"))
    // With currentWifi asked for, the status is unavailable.
    assertEquals("resolve {\"status\":\"unavailable\"}", probe.run("currentWifi [true]"))
  }
}
