/*
 * Exercises the Matter DNS-SD code against Robolectric's NsdManager shadow. The test looks up
 * which listeners and callbacks the code registered, then invokes them with NsdServiceInfo built
 * from a MatterNode's name, address, port and TXT entries. One test browses commissionable nodes
 * and checks the parsed discovery info. The other resolves operational names through NsdResolver:
 * a first lookup, a repeat inside the cache window, a shared location, a name nothing answers for,
 * and NsdResolveService's own failure path. The main looper is driven by hand throughout, so every
 * wait both idles it and sleeps.
 */
package com.calverex.sdk.matter

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import chip.platform.ChipMdnsCallback
import com.alibaba.fastjson.JSON
import com.calverex.sdk.matter.api.IHostAddressListener
import com.calverex.sdk.matter.discover.NsdUDPResolver
import com.calverex.sdk.matter.discover.nsd.NsdResolveService
import com.calverex.sdk.matter.discover.nsd.NsdResolver
import com.calverex.sdk.matter.nsd.IResolveListener
import com.calverex.sdk.matterlib.MdnsResolveCallback
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import matternode.MatterNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DNS-SD for Matter: the phone's NSD (Robolectric's) answered from a stand-in node's names, as the network would. */
@RunWith(RobolectricTestRunner::class)
class MatterDnsSdTest {
  /**
   * init runs as this field is set, before the nsd field or any test touches the SDK.
   */
  private val app = RuntimeEnvironment.getApplication().also { ThingHomeSdk.init(it) }
  /**
   * The shadow exposes the discovery listeners and service-info callbacks the code registered,
   * keyed by type or by name and type.
   */
  private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
  /**
   * With one fabric the node has exactly one operational name, and its compressed fabric id
   * 00000000000000AB prefixes the shared and unknown names used later.
   */
  private val node = MatterNode(JSON.parseObject("""{"nodeId":21,"vendorId":4701,"productId":32769,"discriminator":3840,"setupPin":20202021,
    "name":"Light","fabrics":[{"fabricIndex":1,"compressedFabricId":"00000000000000AB","fabricId":1,"nodeId":21}]}"""))

  /**
   * Closes the node after each test.
   */
  @After
  fun stop() = node.close()

  /** The node's service as NSD resolves it. */
  private fun resolved(name: String, type: String, txt: Map<String, String> = emptyMap()) = NsdServiceInfo().apply {
    // Port and address are the node's own, so every resolved answer points at where the node
    // listens.
    serviceName = name; serviceType = type; port = node.port
    hostAddresses = listOf(InetAddress.getByName(node.address))
    txt.forEach { (k, v) -> setAttribute(k, v) }
  }

  /**
   * Up to 600 polls, each running due main-looper tasks and sleeping 10 ms, about 6 s of real
   * time; the final assert carries what as its message.
   */
  private fun await(what: String, condition: () -> Boolean) {
    repeat(600) { if (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    assertTrue(what, condition())
  }

  @Test
  fun browsingFindsCommissionableNodesAndReadsTheirTxtRecords() {
    val found = CopyOnWriteArrayList<MatterDiscoveryInfo>()
    // Collects every discovered node the resolver reports.
    NsdUDPResolver.INSTANCE.setListener(IHostAddressListener { found += it })
    NsdUDPResolver.INSTANCE.start(NsdUDPResolver.SERVICE_TYPE_MATTER_UDP)
    // The shadow keys discovery listeners by the bare service type, with no trailing dot or
    // domain.
    await("browsing") { nsd.getDiscoveryListeners("_matterc._udp").orEmpty().isNotEmpty() }
    nsd.getDiscoveryListeners("_matterc._udp").orEmpty().forEach {
      // The found service carries only a name and a type, no address, so the resolver has to go on
      // and resolve it.
      it.onServiceFound(NsdServiceInfo().apply { serviceName = node.commissionableName; serviceType = "_matterc._udp" })
    }
    // Lookup key for the service-info callback: the same name and type the resolver registers
    // under.
    val key = NsdServiceInfo().apply { serviceName = node.commissionableName; serviceType = "_matterc._udp" }
    await("resolving") { nsd.getServiceInfoCallbacks(key).orEmpty().isNotEmpty() }
    // The update carries the node's TXT entries, from which discriminator, vendor, product and
    // name are parsed.
    nsd.getServiceInfoCallbacks(key).orEmpty().forEach { it.onServiceUpdated(resolved(node.commissionableName, "_matterc._udp", node.txt())) }
    await("found") { found.isNotEmpty() }
    val info = found[0]
    assertEquals(node.address, info.ipAddress)
    assertEquals(node.port, info.port)
    assertEquals(3840, info.discriminator)
    assertEquals(4701, info.vendorId)
    assertEquals(32769, info.productId)
    assertEquals("Light", info.deviceName)
    // Stops browsing and drops the listener, so the singleton is idle for other tests.
    NsdUDPResolver.INSTANCE.stop()
    NsdUDPResolver.INSTANCE.unsetListener()
  }

  @Test
  fun anOperationalNodeIsResolvedOverNsdFromTheCacheOrASharedLocationAndAnUnknownOneFails() {
    // single() asserts that the one fabric yields exactly one name.
    val name = node.operationalNames().single()
    val answers = CopyOnWriteArrayList<String>()
    // Each outcome is recorded as "name address:port" or "failed name", so the list's order and
    // size show every answer.
    val callback = object : MdnsResolveCallback() {
      override fun handleServiceResolve(instanceName: String, serviceType: String, hostName: String, address: String, port: Int,
                                        textEntries: MutableMap<String, ByteArray>?, callbackHandle: Long, contextHandle: Long) {
        answers += "$instanceName $address:$port"
      }
      override fun handleServiceBrowse(instanceNames: Array<String>, serviceType: String, callbackHandle: Long, contextHandle: Long) {}
      override fun onResolveFailed(serviceName: String, serviceType: String) { answers += "failed $serviceName" }
    }
    // The lookup goes out to NSD, and nothing answers until the test fires the registered
    // callback.
    NsdResolver.getInstance().resolve(name, "_matter._tcp", 1, 0, callback)
    val key = NsdServiceInfo().apply { serviceName = name; serviceType = "_matter._tcp" }
    await("nsd asked") { nsd.getServiceInfoCallbacks(key).orEmpty().isNotEmpty() }
    nsd.getServiceInfoCallbacks(key).orEmpty().forEach { it.onServiceUpdated(resolved(name, "_matter._tcp")) }
    await("resolved") { answers.isNotEmpty() }
    assertEquals("$name ${node.address}:${node.port}", answers[0])
    // Asked again within the cache's 90 s but after the 60 s in which a just-delivered address is held back (the
    // controller asks again when that address failed), the name comes from the cache, without asking the network.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
    // No NSD callback is fired this time, so a second answer can only come from the cache.
    NsdResolver.getInstance().resolve(name, "_matter._tcp", 1, 0, callback)
    await("cached") { answers.size == 2 }
    // Equal strings show the cached answer has the same address and port.
    assertEquals(answers[0], answers[1])

    // Where another controller of the home reached a node answers for it at once.
    val shared = "00000000000000AB-0000000000000033"
    // No NSD callback is ever fired for node 33, so its answer can only come from the location
    // given here.
    NsdResolver.getInstance().addSharedDevice(shared, chip.devicecontroller.NetworkLocation(node.address, node.port))
    NsdResolver.getInstance().resolve(shared, "_matter._tcp", 1, 0, callback)
    await("shared") { answers.size == 3 }
    assertEquals("$shared ${node.address}:${node.port}", answers[2])

    // Same fabric prefix with node FF, which neither the cache nor the shared table holds.
    val unknown = "00000000000000AB-00000000000000FF"
    NsdResolver.getInstance().resolve(unknown, "_matter._tcp", 1, 0, callback)
    val unknownKey = NsdServiceInfo().apply { serviceName = unknown; serviceType = "_matter._tcp" }
    // Nothing answers for it: each attempt fails and is retried, until no retry is left.
    val failed = HashSet<Any>()
    // Each round fails every callback for the unknown name not yet failed. failed holds callback
    // objects already handled, so add returns false for them and each retry's new callback fails
    // exactly once. Rounds do nothing once the fourth answer is in.
    repeat(300) {
      if (answers.size < 4) {
        nsd.getServiceInfoCallbacks(unknownKey).orEmpty().filter { failed.add(it) }
          .forEach { it.onServiceInfoCallbackRegistrationFailed(NsdManager.FAILURE_INTERNAL_ERROR) }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
      }
    }
    // The retries end in a single failure answer, the fourth entry.
    await("failed") { answers.size == 4 }
    assertEquals("failed $unknown", answers[3])

    // The resolve service (which NsdResolver binds below Android 14) fails it too here, on 14+, once neither mDNS nor
    // its NSD callback has answered in time.
    val service = Robolectric.buildService(NsdResolveService::class.java).create().get()
    service.serviceStub.resolve(unknownKey, object : IResolveListener.Stub() {
      override fun onServiceResolved(info: NsdServiceInfo) { answers += "resolved" }
      override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) { answers += "service failed ${info.serviceName}" }
    })
    // Up to 200 rounds of 100 ms looper time plus 50 ms real sleep, giving the service's own
    // timeout room to expire.
    repeat(200) { if (answers.size < 5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) } }
    // getOrNull turns a missing fifth answer into an assertion failure instead of an index
    // exception.
    assertEquals("service failed $unknown", answers.getOrNull(4))
  }
}
