/*
 * Tests the Matter controller manager, certificate issuing, the Matter and LAN command pipelines,
 * engine-file caching and the PASE keeper, against a world file loaded into Cloud and MatterNode
 * instances on loopback. Before each test the world is rewritten, the SDK initialised, the
 * manager's local storage reset and fabric 1 set. After each test every node made through node()
 * is closed, the keeper stopped and the commissioning node id set back to 0. Nodes carry the main
 * controller's compressed fabric id, and reported() hands the controller a node's address for its
 * next resolve. Callbacks fill thread-safe lists, and await polls the main looper until a
 * condition holds.
 */
package com.calverex.sdk.matter

import android.os.Looper
import chip.devicecontroller.ChipDeviceController
import cloud.Cloud
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.matter.bean.FabricInfo
import com.calverex.sdk.matter.control.ThingMatterController
import com.calverex.sdk.matter.control.cache.EngineFileCacheManager
import com.calverex.sdk.matter.presenter.MatterNocChainIssuer
import com.calverex.sdk.matter.presenter.PaseConnectionKeeper
import com.calverex.sdk.matterlib.ChipDeviceControllerManager
import com.calverex.sdk.matterlib.DeviceReportBean
import com.calverex.sdk.matterlib.DeviceReportRegistry
import com.calverex.sdk.matterlib.LanMatterPipeline
import com.calverex.sdk.matterlib.MatterCommissioner
import com.calverex.sdk.matterlib.MatterDeviceCacheManager
import com.calverex.sdk.matterlib.MatterPipeline
import com.calverex.sdk.matterlib.NodeAddressUtils
import com.calverex.smart.android.user.api.IUidLoginCallback
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback
import com.calverex.smart.sdk.api.IThingDataCallback
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import lanhardware.ThingHardwarePlugin
import matternode.MatterNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Matter controller, pipelines and caches, with the cloud stand-in (alice, her fabric) and stand-in nodes. */
@RunWith(RobolectricTestRunner::class)
class MatterTest {
  /**
   * The unique temp file name is reused as a directory holding the world file.
   */
  private val dir = File.createTempFile("matter", "").apply { delete(); mkdirs(); deleteOnExit() }
  /**
   * The same value serves as fabric 1's rcac in the world file and in fabric(), so the issued
   * chain's root can be compared against it.
   */
  private val rcac = Base64.getEncoder().encodeToString("alice-root".toByteArray())
  /**
   * Random device id; the world file, the Matter device cache and the LAN plugin all use this one
   * value.
   */
  private val devId = "m" + Random.nextInt(1_000_000)
  /**
   * Every node made by node(), closed in stop().
   */
  private val nodes = mutableListOf<MatterNode>()
  private lateinit var manager: ChipDeviceControllerManager

  @Before
  fun home() {
    // localKey lk-1 is the key the LAN test registers with; fabric 1's rcac is the value above;
    // product p1 is the one the engine-file test serves.
    Cloud.load(File(dir, "world.json").apply {
      writeText("""{"accounts":[{"uid":"alice","password":"pw","homes":[{"homeId":1,"name":"Home","rooms":[],
        "devices":[{"devId":"$devId","name":"Light","productId":"p1","uuid":"u1","online":true,"localKey":"lk-1","dps":{}}]}]}],
        "matter":{"fabrics":{"1":{"fabricId":1,"nodeId":1,"rcac":"$rcac","rootSecret":"alice-secret"}},
          "devices":{"uuid-c3":{"passcode":"20202021"}}}}""")
    })
    ThingHomeSdk.init(RuntimeEnvironment.getApplication())
    manager = ChipDeviceControllerManager.getInstance()
    // Resets the manager's stored state before fabric 1 is set on it.
    manager.resetLocalStorage()
    manager.setFabricInfo(fabric(1))
  }

  @After
  fun stop() {
    nodes.forEach { it.close() }
    PaseConnectionKeeper.INSTANCE.stopKeeper()
    // Reset to 0, which the certificate test relies on at its start: a PASE with id 0 must fail
    // with 3020.
    manager.setCommissioningNodeId(0)
  }

  /**
   * owner defaults to 1, and noc is the Base64 of noc-<id>, so fabric 2 gets noc-2.
   */
  private fun fabric(id: Long, owner: Long = 1) = FabricInfo().apply {
    fabricId = id; nodeId = 1; ownerId = owner; this.rcac = this@MatterTest.rcac
    noc = Base64.getEncoder().encodeToString("noc-$id".toByteArray())
  }

  /**
   * Up to 500 polls of idling plus a 10 ms sleep, about 5 s of real time.
   */
  private fun await(what: String, condition: () -> Boolean) {
    repeat(500) { if (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    assertTrue(what, condition())
  }

  /**
   * done becomes true only after the home detail has loaded as well, not on login alone.
   */
  private fun login() {
    var done = false
    ThingHomeSdk.getUserInstance().loginOrRegisterWithUid("49", "alice", "pw", false, object : IUidLoginCallback {
      override fun onSuccess(user: User, homeId: Long) {
        ThingHomeSdk.newHomeInstance(homeId).getHomeDetail(object : IThingHomeResultCallback {
          override fun onSuccess(bean: HomeBean) { done = true }
          override fun onError(errorCode: String, errorMsg: String) {}
        })
      }
      override fun onError(code: String, error: String) {}
    })
    await("login") { done }
  }

  /** A node on the main controller's fabric (index 1) with the given extras. */
  private fun node(nodeId: Long, extra: String = ""): MatterNode {
    // Long.toHexString gives lowercase hex without leading zeros, so the node's fabric entry
    // carries the controller's own compressed id.
    val compressed = java.lang.Long.toHexString(manager.mainDeviceController.compressedFabricId)
    return MatterNode(JSON.parseObject("""{"nodeId":$nodeId,"vendorId":4701,"productId":32769,"discriminator":3840,"setupPin":20202021,
      "fabrics":[{"fabricIndex":1,"compressedFabricId":"$compressed","fabricId":1,"nodeId":$nodeId,"vendorId":4701,"label":"home"}],
      "networks":[{"networkID":"HomeNet","connected":true}]$extra}""")).also { nodes += it }
  }

  /** The node says where it is, as a device report, for the controller's next resolve of its name. */
  private fun reported(node: MatterNode) {
    // The service name is the one the controller resolves for this node on fabric index 1, so its
    // next resolve takes this address and port.
    DeviceReportRegistry.getInstance().pendingReport = DeviceReportBean().apply {
      serviceName = NodeAddressUtils.formatNodeAddress(manager.getCompressedFabricId(1), node.nodeId)
      ipAddress = node.address; port = node.port
    }
  }

  /**
   * A list and a callback that fills it: success adds the result, with null added as an empty
   * string, and error adds "error <code>".
   */
  private fun results() = CopyOnWriteArrayList<String>().let { list ->
    list to object : IThingDataCallback<String> {
      override fun onSuccess(result: String?) { list += result ?: "" }
      override fun onError(code: String?, message: String?) { list += "error $code" }
    }
  }

  @Test
  fun controllersArePerFabricReusedReleasedAndRetriedWhenTheTableIsFull() {
    val main = manager.mainDeviceController
    // Repeated access returns the same main controller.
    assertSame(main, manager.mainDeviceController)
    assertTrue(manager.hasMainController())
    val shared = manager.getOrCreateController(fabric(2))
    assertSame(shared, manager.getControllerByFabric(2))
    // A second fabric gets its own controller, which can be found again by fabric id.
    assertNotSame(main, shared)
    (3L..5L).forEach { assertNotNull(manager.getOrCreateController(fabric(it))) }
    // A sixth fabric fills the table: the storage is wiped and the controller made again.
    assertNotNull(manager.getOrCreateController(fabric(6)))
    // The wipe also dropped the controller for fabric 2.
    assertNull(manager.getControllerByFabric(2))
    manager.releaseMainController("test")
    assertTrue(!manager.hasMainController())
    // After the release, accessing the main controller builds a new one.
    val again = manager.mainDeviceController
    assertNotNull(again)
    assertNotSame(main, again)
  }

  @Test
  fun aCommissioneeGetsItsOperationalCertificateChainFromTheCloud() {
    login()
    val errors = CopyOnWriteArrayList<String>()
    // Collects the errors reported during commissioning.
    MatterNocChainIssuer.INSTANCE.setCommissioner(object : MatterCommissioner {
      override fun reportError(code: String, message: String) { errors += "$code $message" }
    })
    val controller: ChipDeviceController = manager.mainDeviceController
    val node = node(42)
    // The commissioning node id is still 0 here, so the chain request fails with the 3020 error
    // and the message asserted below.
    controller.establishPaseConnection(42, node.address, node.port, 20202021)
    await("no node id") { errors.isNotEmpty() }
    assertEquals("3020 The current commission node id is 0.", errors.single())
    // With the id set to 42, the second PASE gets a chain.
    manager.setCommissioningNodeId(42)
    controller.establishPaseConnection(42, node.address, node.port, 20202021)
    await("chain") { controller.issuedChains.isNotEmpty() }
    // The operational certificate here is JSON text whose node is 42 and whose fabric is 1, the
    // main fabric.
    val noc = JSON.parseObject(String(controller.issuedChains[0].operationalCertificate))
    assertEquals(42L, noc.getLongValue("node"))
    assertEquals(1L, noc.getLongValue("fabric"))
    assertEquals(rcac, Base64.getEncoder().encodeToString(controller.issuedChains[0].rootCertificate))
    // Still one error, so the second attempt added none.
    assertEquals(1, errors.size)
  }

  @Test
  fun theMatterPipelineReadsOpensRevokesAndRemovesFabrics() {
    val node = node(7)
    // Cache entry for devId with node id 7, matching node(7), so the pipeline can find the node.
    MatterDeviceCacheManager.getInstance().addMatterDevice(ThingMatterDeviceBean(devId, 1, 7))
    val pipeline = MatterPipeline(devId)
    val (answers, callback) = results()
    // The pending report gives the pipeline the node's address for its first resolve.
    reported(node)
    pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"read_attributes",
      "attributes":[{"endpointId":0,"clusterId":40,"attributeId":2},{"endpointId":0,"clusterId":62,"attributeId":1}]}}"""), callback)
    await("read") { answers.isNotEmpty() }
    val read = JSON.parseObject(answers[0]).getJSONObject("data")
    assertEquals("read_attributes", read.getString("command"))
    val rows = read.getJSONArray("attributes").map { it as JSONObject }
    // Cluster 40 attribute 2 answers the node's vendorId 4701, and cluster 62 answers a list whose
    // 254 field is fabric index 1.
    assertEquals(4701, rows.first { it.getIntValue("clusterId") == 40 }.getIntValue("payload"))
    assertEquals(1, rows.first { it.getIntValue("clusterId") == 62 }.getJSONArray("payload").getJSONObject(0).getIntValue("254"))
    // The fabric list is read unfiltered, so it holds other fabrics too; a read of nothing answers an empty list.
    node.fabrics.add(JSON.parseObject("""{"fabricIndex":2,"compressedFabricId":"ab","fabricId":2,"nodeId":7,"vendorId":1,"label":"other"}"""))
    val (more, moreCallback) = results()
    // Reads cluster 62, then cluster 6; the awaited count is 1 after the first read and 2 after
    // the second.
    for (cluster in listOf(62, 6)) {
      pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"read_attributes",
        "attributes":[{"endpointId":0,"clusterId":$cluster,"attributeId":1}]}}"""), moreCallback)
      await("read $cluster") { more.size == (if (cluster == 62) 1 else 2) }
    }
    val fabrics = JSON.parseObject(more[0]).getJSONObject("data").getJSONArray("attributes").getJSONObject(0).getJSONArray("payload")
    // Both fabric indexes appear, including fabric 2, whose compressed id differs from the
    // controller's.
    assertEquals(listOf(1, 2), fabrics.map { (it as JSONObject).getIntValue("254") })
    assertTrue(JSON.parseObject(more[1]).getJSONObject("data").getJSONArray("attributes").isEmpty())
    // Back to one fabric before the window and fabric commands.
    node.fabrics.removeAt(1)

    pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"open_commissioning_window","setupPinCode":12345678,
      "discriminator":1234,"iterations":1000}}"""), callback)
    await("window") { answers.size == 2 }
    // The pairing code must be 11 characters long; the raw answer is the failure message.
    assertTrue(answers[1], JSON.parseObject(answers[1]).getJSONObject("data").getJSONObject("attributes").getString("manualPairingCode").length == 11)
    assertTrue(node.windowOpen)
    pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"revoke_commissioning"}}"""), callback)
    await("revoke") { answers.size == 3 }
    assertTrue(!node.windowOpen)
    // A second revoke, with no window open, answers error 3038.
    pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"revoke_commissioning"}}"""), callback)
    await("revoke again") { answers.size == 4 }
    assertEquals("error 3038", answers[3])

    // Removing fabric index 1 leaves the node with no fabrics, and the answer's attributes value
    // is 0.
    pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"remove_fabric","fabricIndex":1}}"""), callback)
    await("remove") { answers.size == 5 }
    assertEquals(0, JSON.parseObject(answers[4]).getJSONObject("data").getIntValue("attributes"))
    assertTrue(node.fabrics.isEmpty())

    val (unknown, unknownCallback) = results()
    // An unknown device answers error 3999 before sendCommand returns, so no await is needed.
    MatterPipeline("nobody").sendCommand("matter_command", JSON.parseObject("""{"data":{"command":"read_attributes"}}"""), unknownCallback)
    assertEquals(listOf("error 3999"), unknown)
  }

  @Test
  fun theLanPipelineSendsAFrameAndHearsTheDevicesAnswer() {
    login()
    // Registers devId on the LAN with localKey lk-1, as in the world file. The handler echoes
    // reqType and data and adds answered true, which the test checks.
    ThingHardwarePlugin.onLan(ThingHardwarePlugin.LanDevice(devId, "lk-1", 1, "3.5") { payload ->
      JSONObject(mutableMapOf<String, Any?>("reqType" to payload.getString("reqType"), "data" to payload.getJSONObject("data"), "answered" to true))
    })
    val (answers, callback) = results()
    val pipeline = LanMatterPipeline(devId)
    // Available once the device is on the LAN.
    assertTrue(pipeline.isAvailable)
    pipeline.sendCommand("matter_command", JSON.parseObject("""{"reqType":"matter_command","data":{"seq":"9","command":"read_attributes"}}"""), callback)
    await("answer") { answers.isNotEmpty() }
    assertTrue(answers[0], JSON.parseObject(answers[0]).getBooleanValue("answered"))
    ThingHardwarePlugin.offLan(devId)
    // After offLan the send fails with 3027 synchronously, so it is checked without awaiting.
    pipeline.sendCommand("matter_command", JSON.parseObject("""{"data":{"seq":"10"}}"""), callback)
    assertEquals("error 3027", answers[1])
  }

  @Test
  fun dpEngineFilesAreFetchedOnceAndFoundByTheirKey() {
    val hits = AtomicInteger()
    // Loopback server on an ephemeral port; each request to /lamp.json is counted and answered
    // with the seven bytes of {"a":1}.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 4).apply {
      createContext("/lamp.json") { it.use { e -> hits.incrementAndGet(); e.sendResponseHeaders(200, 7); e.responseBody.write("{\"a\":1}".toByteArray()) } }
      start()
    }
    try {
      val world = JSON.parseObject(File(dir, "world.json").readText())
      // The engine file entry for product p1, devId's product, points at the server, and the world
      // is reloaded with it.
      world.getJSONObject("matter")["dpEngineFiles"] = JSON.parseObject("""{"p1":{"url":"http://127.0.0.1:${server.address.port}/lamp.json","name":"lamp_1.0.2","version":"1.0.2","size":7}}""")
      Cloud.load(File(dir, "world.json").apply { writeText(world.toJSONString()) })
      login()
      // Cleared, so the first checkFile has to download.
      EngineFileCacheManager.INSTANCE.clearCache()
      EngineFileCacheManager.INSTANCE.checkFile("p1")
      await("engine file") { ThingMatterController.INSTANCE.isEngineFileReady("p1") }
      // The expected key is lamp, from the name lamp_1.0.2, and the stored file holds exactly the
      // served bytes.
      assertEquals("lamp", EngineFileCacheManager.INSTANCE.getFileKey("p1"))
      assertEquals("{\"a\":1}", File(EngineFileCacheManager.INSTANCE.getFilePathByFileKey("lamp")).readText())
      // A second check once the file is ready; after 200 ms the server has still seen only one
      // request.
      EngineFileCacheManager.INSTANCE.checkFile("p1")
      Thread.sleep(200)
      assertEquals(1, hits.get())
    } finally {
      // Stops the server even when an assertion failed.
      server.stop(0)
    }
  }

  @Test
  fun aPaseSessionIsKeptOpenByTwoReadsThenLeftAlone() {
    val node = node(9)
    manager.mainDeviceController.establishPaseConnection(9, node.address, node.port, 20202021)
    manager.setCommissioningNodeId(9)
    // The keeper starts for node 9 after the PASE session to it and the commissioning id are set.
    PaseConnectionKeeper.INSTANCE.startKeeper(9)
    val looper = shadowOf(Looper.getMainLooper())
    // Only looper time passes. At 9 s the node has heard only the PASE, by 10.5 s one read, and at
    // 18 s and again at 78 s exactly two reads, so no read follows the second.
    looper.idleFor(Duration.ofMillis(9_000))
    assertEquals(listOf("pase"), node.heard)
    looper.idleFor(Duration.ofMillis(1_500))
    assertEquals(listOf("pase", "read"), node.heard)
    looper.idleFor(Duration.ofMillis(7_500))
    looper.idleFor(Duration.ofMillis(60_000))
    assertEquals(listOf("pase", "read", "read"), node.heard)
  }
}
