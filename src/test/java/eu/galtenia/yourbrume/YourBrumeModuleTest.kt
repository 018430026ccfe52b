/*
 * Drives the YourBrumeNative module through console lines. The targets are Bluetooth readiness and
 * BLE scans over advertisers given as JSON, token and pin derivation, and an agent and a hub run
 * as one process in the vdbmeter namespace. startLan first makes a fresh EC key store with keytool
 * and writes a JSON config for both servers. It then starts the process and reads its output up to
 * "lan ready", returning the pin the hub prints. Tests that reach the network call startLan before
 * creating their probe, and the After method destroys the process.
 */
package eu.galtenia.yourbrume

import android.bluetooth.BluetoothManager
import eu.galtenia.vdbapp.ConsoleProbe
import eu.galtenia.vdbapp.inRangeOf
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Against the BLE advertisers of the host, and the agent and hub stand-ins in the meter's network namespace. */
@RunWith(RobolectricTestRunner::class)
class YourBrumeModuleTest {
  /**
   * The agent and hub listen at this address, on ports 47777 and 47832 respectively.
   */
  private val address = System.getProperty("p1.meter.address")
  /**
   * This secret is written into the agent config and sent by default with each agentRequest.
   */
  private val secret = "YWlwbmFfj4dofuWlXJRrR0AkqA2uVPEd"
  /**
   * A 64-character hex token. It goes into the hub config and is sent with every request call.
   */
  private val token = "ab".repeat(32)
  private var lan: Process? = null

  /** Starts the agent and the hub; returns the hub's pin. */
  private fun startLan(): String {
    // createTempFile reserves a unique name, then delete and mkdirs turn it into a directory.
    // deleteOnExit removes the directory only if it is empty when the JVM exits.
    val dir = File.createTempFile("brume", "").apply { delete(); mkdirs(); deleteOnExit() }
    val keystore = File(dir, "hub.p12")
    // Generates a P-256 EC key pair with a self-signed certificate valid for two days, in a new
    // PKCS12 store. This gives each run a fresh hub key.
    val keytool = ProcessBuilder("keytool", "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "hub",
      "-dname", "CN=hub", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "hubpass1")
    // Reading all output before waitFor keeps keytool from blocking on a full pipe. The assertion
    // requires exit code 0.
    assertEquals(0, keytool.redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor())
    val config = File(dir, "lan.json")
    // The agent serves /files/hello.txt and accepts the access id phone-1. The hub serves
    // /v1/mobile/energy with kwh 12.5.
    config.writeText("""{"agent":{"name":"brume-agent-1","accessId":"phone-1","sharedSecret":"$secret","files":{"/files/hello.txt":"hi"}},
      "hub":{"keystore":"${keystore.path}","password":"hubpass1","token":"$token","documents":{"/v1/mobile/energy":{"kwh":12.5}}}}""")
    val classpath = "target/classes:" + File("target/classpath.txt").readText().trim()
    lan = ProcessBuilder("ip", "netns", "exec", "vdbmeter", "java", "-cp", classpath, "brumelan.BrumeLanStandIn", config.path)
      .redirectErrorStream(true).start()
    // Lines are read lazily up to "lan ready", without including it.
    val out = lan!!.inputStream.bufferedReader().lineSequence().takeWhile { it != "lan ready" }
    // first throws if no hub pin line appears before the ready line. Afterwards a thread drains
    // the remaining output so the process does not stall writing to a full pipe.
    return out.first { it.startsWith("hub pin ") }.removePrefix("hub pin ").also { Thread { lan!!.inputStream.readBytes() }.start() }
  }

  @After
  fun stopLan() { lan?.destroy(); lan?.waitFor() }

  /**
   * Lowercase hex SHA-256 of the text. Scan results identify each advertiser by this hash of its
   * BLE address.
   */
  private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  @Test
  fun prepareTellsWhetherBluetoothIsReady() {
    val probe = ConsoleProbe()
    assertEquals("resolve \"ready\"", probe.call("YourBrumeNative.prepare []"))
    // Turning the shadowed adapter off makes the next prepare resolve bluetooth_off.
    shadowOf(probe.host.application.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
    assertEquals("resolve \"bluetooth_off\"", probe.call("YourBrumeNative.prepare []"))
  }

  @Test
  fun scanListsTheAdvertisersOfTheBrumeServices() {
    // The three advertisers carry service data under the 16-bit UUIDs fd50, fff6 and 180d. Only
    // the first two are listed, in input order, each with its data in base64.
    val ble = inRangeOf("""[{"address":"AA:BB:CC:DD:EE:01","name":"Brume hub","rssi":-50,"serviceData":{"fd50":"AQIDBA=="}},
      {"address":"AA:BB:CC:DD:EE:02","name":"Brume plug","rssi":-60,"serviceData":{"fff6":"CgsMDQ4P"}},
      {"address":"AA:BB:CC:DD:EE:03","name":"Heart rate","rssi":-40,"serviceData":{"180d":"AQIDBA=="}}]""")
    assertEquals("resolve {\"status\":\"completed\",\"advertisements\":[" +
      "{\"id\":\"${hash("AA:BB:CC:DD:EE:01")}\",\"name\":\"Brume hub\",\"service\":\"fd50\",\"data\":\"AQIDBA==\"}," +
      "{\"id\":\"${hash("AA:BB:CC:DD:EE:02")}\",\"name\":\"Brume plug\",\"service\":\"fff6\",\"data\":\"CgsMDQ4P\"}]}",
      ble.call("YourBrumeNative.scan [0]"))
  }

  @Test
  fun aScanEndsEarlyOnCancelOrBackgroundAndRunsOneAtATime() {
    val probe = ConsoleProbe()
    probe.host.console.line("YourBrumeNative.scan [15]")
    // The second scan starts while the first is running, and is rejected with BLE_BUSY.
    probe.host.console.line("YourBrumeNative.scan [15]")
    // awaitLine pumps for up to 400 rounds of 5 ms until a reject line appears.
    assertEquals("reject BLE_BUSY Bluetooth request active", probe.awaitLine("reject"))
    probe.call("YourBrumeNative.cancelScan []")
    // cancelScan's resolve true prints before the scan's cancelled result. The list is empty
    // because this probe has no advertisers in range.
    assertEquals(listOf("resolve true", "resolve {\"status\":\"cancelled\",\"advertisements\":[]}"), probe.lines.takeLast(2))
    probe.host.console.line("YourBrumeNative.scan [15]")
    probe.call(":background")
    // A scan sent to the background also resolves as cancelled rather than rejecting, which makes
    // two such lines in all.
    assertEquals(2, probe.lines.count { it == "resolve {\"status\":\"cancelled\",\"advertisements\":[]}" })
  }

  @Test
  fun newTokenAndDeriveAppPin() {
    val probe = ConsoleProbe()
    // removePrefix and trim strip the resolve word and the quotes, leaving the bare token.
    val first = probe.call("YourBrumeNative.newToken []").removePrefix("resolve ").trim('"')
    val second = probe.call("YourBrumeNative.newToken []").removePrefix("resolve ").trim('"')
    // A token is 64 lowercase hex characters.
    assertTrue(first, Regex("[0-9a-f]{64}").matches(first))
    val pin = probe.call("YourBrumeNative.deriveAppPin [\"1234\",\"$first\"]")
    assertTrue(pin, Regex("resolve \"[0-9a-f]{64}\"").matches(pin))
    // The same pin and token always give the same result.
    assertEquals(pin, probe.call("YourBrumeNative.deriveAppPin [\"1234\",\"$first\"]"))
    // A different token changes the result, which also shows that the two newToken calls differed.
    assertNotEquals(pin, probe.call("YourBrumeNative.deriveAppPin [\"1234\",\"$second\"]"))
    // A pin containing a non-digit is rejected with PIN_FORMAT.
    assertEquals("reject ERR_UNEXPECTED PIN_FORMAT", probe.call("YourBrumeNative.deriveAppPin [\"12a4\",\"$first\"]"))
  }

  @Test
  fun discoverAgentsThenAskTheAgent() {
    startLan()
    val probe = ConsoleProbe()
    val base = "http://$address:47777"
    // The arguments are base URL, route, access id, key and a JSON body: null reads the route, and
    // a string writes it.
    fun agent(route: String, body: String, key: String = secret) =
      probe.call("YourBrumeNative.agentRequest [\"$base\",\"$route\",\"phone-1\",\"$key\",$body]")
    assertEquals("reject ERR_NO_ACTIVE_DISCOVERY No active agent discovery.", probe.call("YourBrumeNative.cancelAgentDiscovery []"))
    // agentRequest is refused before any discovery has run.
    assertEquals("reject ERR_UNEXPECTED BRUME_NO_ACTIVE_DISCOVERY", agent("/files/hello.txt", "null"))
    // Discovery resolves with the list of agent addresses found.
    assertEquals("resolve [\"$address\"]", probe.call("YourBrumeNative.discoverAgents []"))
    assertEquals("resolve \"hi\"", agent("/files/hello.txt", "null"))
    // "new file" is 8 bytes, and the write resolves with its route and byte count. Only that
    // prefix is checked.
    assertTrue(agent("/files/new.txt", "\"new file\"").startsWith("resolve \"{\\\"route\\\":\\\"/files/new.txt\\\",\\\"bytes\\\":8,"))
    assertEquals("resolve \"new file\"", agent("/files/new.txt", "null"))
    // A key other than the shared secret makes the agent answer HTTP 401.
    assertEquals("reject ERR_UNEXPECTED BRUME_AGENT_HTTP_401", agent("/files/hello.txt", "null", "b3RoZXI"))
    // The discovery is sent without waiting, so the cancel below finds it active and resolves
    // null.
    probe.host.console.line("YourBrumeNative.discoverAgents []")
    assertEquals("resolve null", probe.call("YourBrumeNative.cancelAgentDiscovery []"))
    // The line's position is not asserted, only its presence.
    assertTrue(probe.lines.toString(), "reject DISCOVERY_CANCELLED DISCOVERY_CANCELLED" in probe.lines)
  }

  @Test
  fun requestReachesOnlyThePinnedHubOnAListedPath() {
    // The hub's printed pin is the key that request needs.
    val pin = startLan()
    val probe = ConsoleProbe()
    fun request(ip: String, key: String, path: String, body: String = "null") =
      probe.call("YourBrumeNative.request [\"$ip\",\"$key\",\"$path\",\"$token\",$body,47832]")
    assertEquals("resolve \"{\\\"kwh\\\":12.5}\"", request(address, pin, "/v1/mobile/energy"))
    // Writing a body to routines is answered with the stored path, and the next read returns that
    // body.
    assertEquals("resolve \"{\\\"stored\\\":\\\"/v1/mobile/routines\\\"}\"", request(address, pin, "/v1/mobile/routines", "\"{\\\"on\\\":true}\""))
    assertEquals("resolve \"{\\\"on\\\":true}\"", request(address, pin, "/v1/mobile/routines"))
    // A wrong pin of 64 zeros fails. Only the code is checked, since the message is not fixed
    // here.
    assertTrue(request(address, "0".repeat(64), "/v1/mobile/energy").startsWith("reject ERR_UNEXPECTED"))
    // Failed requirement. is Kotlin's default message from require, given here for a foreign IP
    // and for a path outside /v1/mobile.
    assertEquals("reject ERR_UNEXPECTED Failed requirement.", request("8.8.4.4", pin, "/v1/mobile/energy"))
    assertEquals("reject ERR_UNEXPECTED Failed requirement.", request(address, pin, "/v1/admin"))
  }
}
