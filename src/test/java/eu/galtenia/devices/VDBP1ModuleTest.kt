/*
 * Drives the VDBP1Native module through console lines and checks the resolve or reject line
 * printed for each call. The test environments are a meter process started in the vdbmeter network
 * namespace, BLE advertisers given as JSON, and shadowed Wi-Fi and location services. A test that
 * needs the meter starts it with a JSON config written to a temp file and waits for its ready
 * line. The After method destroys that process. A probe call sends one line, pumps the host until
 * nothing is pending, and returns the last printed line, which reads "resolve <json>" or "reject
 * <code> <message>".
 */
package eu.galtenia.devices

import eu.galtenia.vdbapp.ConsoleProbe
import eu.galtenia.vdbapp.inRangeOf
import android.Manifest
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import android.location.LocationManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Against the P1 meter stand-in, which runs in the network namespace of stubs/p1meter/netns.sh. */
@RunWith(RobolectricTestRunner::class)
class VDBP1ModuleTest {
  /**
   * JUnit makes a new instance for each test, so every test boots its own app host before it
   * starts a meter.
   */
  private val probe = ConsoleProbe()
  /**
   * This value is interpolated into console lines and into expected discovery results. If the
   * property is unset, the text null goes into both.
   */
  private val host = System.getProperty("p1.meter.address")
  /**
   * This is null until startMeter runs. It keeps the last process, so the After method stops
   * whichever meter was started last.
   */
  private var meter: Process? = null

  /**
   * auth is spliced into the config as raw JSON, so callers must pass an object literal. info
   * becomes the /info body. mdnsName is written as JSON null when empty and as a quoted string
   * otherwise.
   */
  private fun startMeter(auth: String, info: String = """{"id":"0123456789abcdef"}""", mdnsName: String = "") {
    // deleteOnExit removes the file only when the test JVM ends, so the meter can read it for as
    // long as it runs.
    val config = File.createTempFile("meter", ".json").apply { deleteOnExit() }
    // The sensor path is listed under protectedRoutes with value 1.5, which is the body the sensor
    // tests expect back.
    config.writeText("""{"routes":{"/info":$info},"mdnsName":${if (mdnsName.isEmpty()) "null" else "\"$mdnsName\""},
      "protectedRoutes":{"/sensor/Gas%20Consumed?detail=all":{"value":1.5}},"auth":$auth}""")
    // target/classpath.txt must exist before the tests run, or readText throws.
    val classpath = "target/classes:" + File("target/classpath.txt").readText().trim()
    // ip netns exec runs the JVM inside the vdbmeter namespace. That namespace must already exist
    // and be enterable.
    meter = ProcessBuilder("ip", "netns", "exec", "vdbmeter", "java", "-cp", classpath, "p1meter.P1MeterStandIn", config.path)
      .redirectErrorStream(true).start()
    // This blocks until the meter prints its first line. Because stderr is merged in, an early
    // error line fails this assertion instead of stalling a later call.
    assertEquals("meter ready", meter!!.inputStream.bufferedReader().readLine())
  }

  /**
   * When no meter was started, meter is null and both calls are skipped.
   */
  @After
  fun stopMeter() { meter?.destroy(); meter?.waitFor() }

  /**
   * Builds the line VDBP1Native.read with the JSON array [host, path] as its arguments.
   */
  private fun read(path: String) = probe.call("VDBP1Native.read [\"$host\",\"$path\"]")
  /**
   * readSensor always reads the protected sensor path, with user and password as its third and
   * fourth arguments.
   */
  private fun sensor(user: String, password: String) =
    probe.call("VDBP1Native.readSensor [\"$host\",\"/sensor/Gas%20Consumed?detail=all\",\"$user\",\"$password\"]")

  @Test
  fun readsAMeterAndRefusesWhatIsNotAMeterRead() {
    // This test uses Digest with MD5; the sensor test covers SHA-256-sess and Basic.
    startMeter("""{"scheme":"Digest","algorithm":"MD5","username":"admin","password":"s3cret"}""")
    // The /info body resolves as a JSON string, so its quotes are escaped once in the printed line
    // and again in this Kotlin literal.
    assertEquals("resolve \"{\\\"id\\\":\\\"0123456789abcdef\\\"}\"", read("/info"))
    // A path the meter does not serve ends in P1_NOT_FOUND, while /admin ends in P1_INPUT.
    assertEquals("reject P1_NOT_FOUND P1_NOT_FOUND", read("/meter/now"))
    assertEquals("reject P1_INPUT P1_INPUT", read("/admin"))
    // A host that is not the meter's address is rejected with P1_HOST.
    assertEquals("reject P1_HOST P1_HOST", probe.call("VDBP1Native.read [\"8.8.4.4\",\"/info\"]"))
  }

  @Test
  fun readSensorAnswersDigestAndBasicChallenges() {
    // SHA-256-sess is the session variant of SHA-256 digest authentication.
    startMeter("""{"scheme":"Digest","algorithm":"SHA-256-sess","username":"admin","password":"s3cret"}""")
    assertEquals("resolve \"{\\\"value\\\":1.5}\"", sensor("admin", "s3cret"))
    assertEquals("reject P1_AUTH P1_AUTH", sensor("admin", "wrong"))
    // Empty credentials get the same P1_AUTH code as a wrong password.
    assertEquals("reject P1_AUTH P1_AUTH", sensor("", ""))
    // The first meter is stopped by hand so that a Basic-auth meter can replace it; the After
    // method then stops the second one.
    stopMeter()
    startMeter("""{"scheme":"Basic","username":"admin","password":"s3cret"}""")
    assertEquals("resolve \"{\\\"value\\\":1.5}\"", sensor("admin", "s3cret"))
    // In Basic auth a colon separates the user from the password, so a user name containing one
    // fails even with the right password.
    assertEquals("reject P1_AUTH P1_AUTH", sensor("admin:x", "s3cret"))
  }

  @Test
  fun discoverFindsTheMeterOnTheNetwork() {
    // The /info body carries mf, model and id. The expected name ends in cdef, the last four
    // characters of the id 0123456789abcdef.
    startMeter("{}", """{"mf":"NET2GRID","model":"SBWF3102","id":"0123456789abcdef"}""")
    // The call is sent without call() so that the host can settle for 40 000 ms instead of the
    // default 20 000.
    probe.host.console.line("VDBP1Native.discover []")
    probe.host.settle(40_000)
    // The last printed line is a one-element array holding the meter's host and its derived name.
    assertEquals("resolve [{\"host\":\"$host\",\"name\":\"Pure Energie Meter · cdef\"}]", probe.lines.last())
  }

  @Test
  fun discoverFindsAMeterThatAnnouncesItselfByMdns() {
    // Its /info is no NET2GRID meter's, so only the mDNS search can list it.
    startMeter("{}", mdnsName = "p1dongle-ab12")
    // The default /info holds only an id. The announced mDNS name is used as the device name
    // unchanged.
    probe.host.console.line("VDBP1Native.discover []")
    probe.host.settle(40_000)
    assertEquals("resolve [{\"host\":\"$host\",\"name\":\"p1dongle-ab12\"}]", probe.lines.last())
  }

  @Test
  fun scanBluetoothListsTheMetersInRange() {
    // inRangeOf boots a second probe whose BLE scans hear these two advertisers; the field probe
    // plays no part here.
    val rows = inRangeOf("""[{"address":"AA:BB:CC:DD:EE:01","name":"SBWF3102-7788","rssi":-50},
      {"address":"AA:BB:CC:DD:EE:02","name":"Headphones","rssi":-40}]""").call("VDBP1Native.scanBluetooth []")
    // Only the SBWF3102 advertiser is listed, even though the other one has the stronger rssi. Its
    // id is 36 characters of hex digits and dashes, not the BLE address.
    assertTrue(rows, Regex("resolve \\[\\{\"id\":\"[0-9a-f-]{36}\",\"name\":\"SBWF3102-7788\"}]").matches(rows))
  }

  @Test
  fun configureWifiJoinsTheMeterToTheNetworkItIsGiven() {
    val identity = """{"mf":"NET2GRID","model":"SBWF3102","id":"0123:4567:89ab:cdef"}"""
    // The first device has MTU 185 and one network with its password. The second has MTU 23 and no
    // networks entry, and its configure call expects P1_UNSUPPORTED.
    val ble = inRangeOf("""[{"address":"AA:BB:CC:DD:EE:01","name":"SBWF3102-0001","rssi":-50,
      "gatt":{"identity":$identity,"mtu":185,"networks":{"HomeNet":"hunter22"}}},
      {"address":"AA:BB:CC:DD:EE:02","name":"SBWF3102-0002","rssi":-60,"gatt":{"identity":$identity,"mtu":23}}]""")
    // The resolve line is parsed to map each advertised name to the id the module assigned,
    // because configureWifi takes those ids.
    val rows = JSON.parseArray(ble.call("VDBP1Native.scanBluetooth []").removePrefix("resolve "))
    val id = rows.map { it as JSONObject }.associate { it.getString("name") to it.getString("id") }
    // If a name is missing from the scan, meter is null and the text null is sent as the id.
    fun configure(meter: String?, ssid: String, password: String) =
      ble.call("VDBP1Native.configureWifi [\"$meter\",\"$ssid\",\"$password\"]")
    // On success the call resolves with the identity's id.
    assertEquals("resolve \"0123:4567:89ab:cdef\"", configure(id["SBWF3102-0001"], "HomeNet", "hunter22"))
    // A wrong password and an empty SSID both end in P1_WIFI.
    assertEquals("reject P1_WIFI P1_WIFI", configure(id["SBWF3102-0001"], "HomeNet", "wrong"))
    assertEquals("reject P1_WIFI P1_WIFI", configure(id["SBWF3102-0001"], "", "hunter22"))
    assertEquals("reject P1_UNSUPPORTED P1_UNSUPPORTED", configure(id["SBWF3102-0002"], "HomeNet", "hunter22"))
    // An id that no scan returned gives P1_BLUETOOTH.
    assertEquals("reject P1_BLUETOOTH P1_BLUETOOTH", configure("unknown", "HomeNet", "hunter22"))
  }

  @Test
  fun cancelAndBackgroundEndWorkInFlight() {
    probe.host.console.line("VDBP1Native.discover []")
    // The second discover is sent while the first is still in flight, and it is rejected with
    // P1_BUSY.
    probe.host.console.line("VDBP1Native.discover []")
    assertEquals("resolve null", probe.call("VDBP1Native.cancel []"))
    // The cancelled discover's rejection prints before cancel's own resolve null.
    assertEquals(listOf("reject P1_BUSY P1_BUSY", "reject P1_CANCELLED P1_CANCELLED", "resolve null"), probe.lines)
    probe.host.console.line("VDBP1Native.discover []")
    // The :background control line also ends a running discover with P1_CANCELLED.
    probe.call(":background")
    assertEquals("reject P1_CANCELLED P1_CANCELLED", probe.lines.last())
  }

  @Test
  fun currentWifiReportsTheSsidOrWhyThereIsNone() {
    val app = probe.host.application
    val wifi = app.getSystemService(WifiManager::class.java)!!
    val location = app.getSystemService(LocationManager::class.java)
    // Wi-Fi is turned on and connected to the SSID home, with the supplicant state COMPLETED.
    @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
    shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
      shadowOf(it).setSSID("home")
      shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
    })
    assertEquals("resolve {\"ssid\":\"home\",\"status\":\"available\"}", probe.call("VDBP1Native.currentWifi []"))
    shadowOf(location).setLocationEnabled(false)
    // With location off, the status is location_disabled and no ssid is given, even though Wi-Fi
    // is still connected.
    assertEquals("resolve {\"status\":\"location_disabled\"}", probe.call("VDBP1Native.currentWifi []"))
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Location is still off when the permission is denied, so precise_required is reported ahead
    // of location_disabled.
    assertEquals("resolve {\"status\":\"precise_required\"}", probe.call("VDBP1Native.currentWifi []"))
  }
}
