/*
 * Tests the file-transfer API against a file device model whose folder holds a.txt ("hello") and
 * b.bin (5000 random bytes). Before each test a world file defines one account, home and camera
 * device. The SDK then logs in, loads the home, brings the device into BLE range and initialises
 * the BLE channel, and after each test these steps are undone in reverse. The config aims the
 * phone's UDP, HTTP, file and TCP ports at the ports the device listens on at 127.0.0.1. The
 * listener records each status as "fileId status reqType" plus any error code, and ended() waits
 * for a given number of successes or failures and the finish. The tests cover abilities, listing
 * and deletion over BLE; sending over BLE with statistics; the device's AP with the phone's file
 * server; UDP and TCP downloads; and stopping a download in flight.
 */
package com.calverex.sdk.device

import android.os.Looper
import bleplugin.ThingBlePlugin
import cloud.Cloud
import com.calverex.sdk.device.filetrans.FileTransfer
import com.calverex.smart.android.user.api.IUidLoginCallback
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback
import com.calverex.smart.home.sdk.callback.IThingResultCallback
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileRequest
import com.calverex.smart.sdk.device.filetrans.FileResponse
import com.calverex.smart.sdk.device.filetrans.FileServerListener
import com.calverex.smart.sdk.device.filetrans.FileStatusInfo
import com.calverex.smart.sdk.device.filetrans.FileTransferConfig
import com.calverex.smart.sdk.device.filetrans.FileTransferListener
import com.calverex.smart.sdk.device.filetrans.ReqType
import com.calverex.smart.sdk.device.filetrans.Status
import com.calverex.smart.sdk.device.filetrans.TransferMode
import filedevice.FileDevice
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** File transfers with a file device stand-in (its folder: a.txt, b.bin), in alice's home, over BLE, AP, UDP and TCP. */
@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
  /**
   * The temp file is deleted and recreated as a directory, turning a unique name into a folder.
   */
  private val dir = File.createTempFile("filetrans", "").apply { delete(); mkdirs(); deleteOnExit() }
  /**
   * A random id keeps each test's cloud and range state apart.
   */
  private val devId = "cam" + Random.nextInt(1_000_000)
  private val b = Random.nextBytes(5000)
  /**
   * Each port is found by binding a ServerSocket to port 0 and closing it. ports[0] is the AP's
   * UDP port, [1] HTTP, [2] file, [3] TCP and [4] the phone's own UDP port, as the two lines below
   * wire them.
   */
  private val ports = List(5) { ServerSocket(0).use { it.localPort } }
  private val ap = FileDevice.Ap("CAM-AP", "ap-key", ports[0], ports[1], "psk-id", "psk-key")
  private val device = FileDevice(devId, File(dir, "device").apply { mkdirs(); File(this, "a.txt").writeText("hello"); File(this, "b.bin").writeBytes(b) },
    "local-key", ap, filePort = ports[2], tcpPort = ports[3])
  private val phone = File(dir, "phone").apply { mkdirs() }
  /**
   * The PSK id and key and the UDP secure key equal the device AP's values, so both ends share
   * them.
   */
  private val config = FileTransferConfig.Builder().pskId("psk-id").pskKey("psk-key").httpPort(ports[1]).udpSecureKey("ap-key")
    .localUdpPort(ports[4]).remoteUdpPort(ports[0]).fileRemotePort(ports[2]).fileLocalPort(0).tcpRemotePort(ports[3])
    .remoteIpAddress("127.0.0.1").build()
  /**
   * A copy-on-write list lets transfer callbacks add entries while await reads them from the test
   * thread.
   */
  private val heard = CopyOnWriteArrayList<String>()

  @Before
  fun home() {
    Cloud.load(File(dir, "world.json").apply {
      writeText("""{"accounts":[{"uid":"alice","password":"pw","homes":[{"homeId":1,"name":"Home","rooms":[],
        "devices":[{"devId":"$devId","name":"Camera","productId":"cam","uuid":"u-$devId","online":true,"localKey":"local-key","dps":{}}]}]}]}""")
    })
    ThingHomeSdk.init(RuntimeEnvironment.getApplication())
    var ready = false
    // ready becomes true only after the home detail loads. Any error leaves it false, so await
    // fails after about ten seconds.
    ThingHomeSdk.getUserInstance().loginOrRegisterWithUid("49", "alice", "pw", false, object : IUidLoginCallback {
      override fun onSuccess(user: User, homeId: Long) {
        ThingHomeSdk.newHomeInstance(homeId).getHomeDetail(object : IThingHomeResultCallback {
          override fun onSuccess(bean: HomeBean) { ready = true }
          override fun onError(errorCode: String, errorMsg: String) {}
        })
      }
      override fun onError(code: String, error: String) {}
    })
    await("home") { ready }
    // The device is put in range before the BLE channel is initialised.
    ThingBlePlugin.inRange(device)
    FileTransfer.initBLEChannel()
  }

  @After
  fun stop() {
    FileTransfer.destroyBLEChannel()
    ThingBlePlugin.outOfRange(devId)
    device.close()
  }

  private fun await(what: String, condition: () -> Boolean) {
    // The loop makes up to 1000 rounds of looper idle plus 10 ms sleep; the failure message names
    // the wait and shows everything heard.
    repeat(1000) { if (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    assertTrue("$what; heard $heard", condition())
  }

  /**
   * Each call returns a new list together with a callback that appends the result, or "error
   * <code>"; tests read element 0.
   */
  private fun <T> result(): Pair<CopyOnWriteArrayList<Any?>, IThingResultCallback<T>> = CopyOnWriteArrayList<Any?>().let { got ->
    got to object : IThingResultCallback<T> {
      override fun onSuccess(result: T) { got += result }
      override fun onError(errorCode: String?, errorMessage: String?) { got += "error $errorCode" }
    }
  }

  private val listener = object : FileTransferListener {
    override fun onFileTransfer(devId: String, fileStatusInfo: FileStatusInfo) {
      // A failed file reads, for example, "missing Failure PUT 1".
      heard += "${fileStatusInfo.fileId} ${fileStatusInfo.status} ${fileStatusInfo.reqType}" + (fileStatusInfo.error?.let { " ${it.code}" } ?: "")
    }
    override fun onFinish(devId: String) { heard += "finish" }
  }

  /**
   * The id serves as the name as well, and the size defaults to 0.
   */
  private fun file(id: String, size: Int = 0) = FileInfoModel(id, id, 1, size)

  /** What the listener heard but progress, once it has heard [ends] files end and the finish. */
  private fun ended(ends: Int): List<String> {
    await("$ends ends") { heard.count { it.contains("Success") || it.contains("Failure") } == ends && "finish" in heard }
    // Progress entries are dropped. sortedBy is stable and orders false before true, so "finish"
    // moves to the end while other entries keep their order.
    return heard.filter { !it.contains("Working") }.sortedBy { it == "finish" }
  }

  private fun udpMode() = FileTransfer.startFileServer(config, CmdChannel.UDP, null)

  @Test
  fun abilitiesAndTheFileListComeOverBleAndDeleteRemovesAFile() {
    val (abilities, abilitiesCallback) = result<DeviceCapabilities?>()
    FileTransfer.queryDeviceAbilities(devId, abilitiesCallback)
    await("abilities") { abilities.isNotEmpty() }
    // Every CmdChannel except LAN is expected, ordered BLE, AP, UDP, TCP, with 1L shl 20 =
    // 1048576.
    assertEquals(DeviceCapabilities(CmdChannel.values().filter { it != CmdChannel.LAN }.sortedBy { listOf("BLE", "AP", "UDP", "TCP").indexOf(it.name) }, 1L shl 20), abilities[0])
    val (list, listCallback) = result<List<FileInfoModel?>?>()
    FileTransfer.getDeviceFilesList(devId, FileRequest(), listCallback)
    await("list") { list.isNotEmpty() }
    // The sizes are 5 for "hello" and 5000 for b.bin.
    assertEquals(listOf(FileInfoModel("a.txt", "a.txt", 1, 5), FileInfoModel("b.bin", "b.bin", 1, 5000)), list[0])
    val (deleted, deleteCallback) = result<List<FileResponse?>?>()
    FileTransfer.deleteDeviceFile(devId, CmdChannel.BLE, listOf(file("a.txt"), file("zz")), deleteCallback)
    await("delete") { deleted.isNotEmpty() }
    // a.txt is deleted with code 0; zz, which doesn't exist, gets code 1.
    assertEquals(listOf(FileResponse(1, "a.txt", 0), FileResponse(1, "zz", 1)), deleted[0])
    assertFalse(File(device.storage, "a.txt").exists())
    // The device must have heard exactly these three BLE commands, in this order.
    assertEquals(listOf("ble 0x10", "ble 0x02", "ble 0x14"), device.heard)
  }

  @Test
  fun filesGoToTheDeviceOverBleWithTheirStatistics() {
    ShadowLog.clear()
    File(phone, "c.txt").writeText("from the phone")
    File(phone, "d.bin").writeBytes(b)
    // 14 is the length of "from the phone".
    FileTransfer.sendDeviceFiles(devId, ReqType.PUT, phone, listOf(file("c.txt", 14), file("d.bin", 5000)), CmdChannel.BLE, listener)
    assertEquals(listOf("c.txt Success PUT", "d.bin Success PUT", "finish"), ended(2))
    assertEquals("from the phone", File(device.storage, "c.txt").readText())
    assertArrayEquals(b, File(device.storage, "d.bin").readBytes())
    val stats = ShadowLog.getLogsForTag("ThingLog").map { it.msg }
    // The statistic for d.bin must show channelType 0, success and a size of 5000 in the SDK's log
    // tag.
    assertTrue(stats.toString(), stats.any { it.contains("fid=d.bin") && it.contains("channelType=0") && it.contains("isSucc=1") && it.contains("fileSize=5000") })
  }

  @Test
  fun aFileThatCannotBeSentFailsWithItsStatisticAndAbortsTheRest() {
    ShadowLog.clear()
    FileTransfer.sendDeviceFiles(devId, ReqType.PUT, phone, listOf(file("missing", 10)), CmdChannel.BLE, listener)
    // Nothing named "missing" exists in the phone folder, so the send fails with code 1.
    assertEquals("missing Failure PUT 1", ended(1).first())
    val stats = ShadowLog.getLogsForTag("ThingLog").map { it.msg }
    assertTrue(stats.toString(), stats.any { it.contains("fid=missing") && it.contains("isSucc=0") })
  }

  @Test
  fun overTheDevicesApTheDeviceTakesAndGivesFilesThroughThePhonesServer() {
    val (opened, openCallback) = result<APInfo?>()
    FileTransfer.openDeviceAP(devId, openCallback)
    await("open") { opened.isNotEmpty() }
    assertEquals(APInfo(true, "CAM-AP", 1), opened[0])
    val started = CopyOnWriteArrayList<String>()
    val server = object : FileServerListener {
      override fun onStart(result: Boolean, message: String?) { started += "$result" }
      override fun onStopped() { started += "stopped" }
    }
    FileTransfer.startFileServer(config, CmdChannel.AP, server)
    // onStart is checked immediately, so it is expected to be called synchronously with true.
    assertEquals(listOf("true"), started)
    File(phone, "e.txt").writeText("over the AP")
    FileTransfer.sendDeviceFiles(devId, ReqType.PUT, phone, listOf(file("e.txt", 11)), CmdChannel.AP, listener)
    // The wait also requires the file's content to have fully arrived on the device.
    await("take") { "e.txt Success PUT" in heard && File(device.storage, "e.txt").let { it.isFile && it.readText() == "over the AP" } }
    FileTransfer.sendDeviceFiles(devId, ReqType.GET, phone, listOf(file("b.bin", 5000)), CmdChannel.AP, listener)
    await("give") { "b.bin Success GET" in heard }
    // GET writes b.bin into the phone folder.
    assertArrayEquals(b, File(phone, "b.bin").readBytes())
    val (closed, closeCallback) = result<APInfo?>()
    FileTransfer.closeDeviceAp(devId, CmdChannel.AP, closeCallback)
    // Closing completes only when the callback has fired and the device's AP is off.
    await("close") { closed.isNotEmpty() && !device.apOn }
    FileTransfer.stopFileServer()
    assertEquals("stopped", started.last())
  }

  @Test
  fun filesComeOverUdpReliablyAndOverTcp() {
    udpMode()
    // A reliable UDP download goes into phone/udp.
    FileTransfer.sendDeviceFiles(devId, ReqType.GET, File(phone, "udp"), listOf(file("a.txt"), file("b.bin")), CmdChannel.UDP, TransferMode.Reliable, listener)
    assertEquals(listOf("a.txt Begin GET", "a.txt Success GET", "b.bin Begin GET", "b.bin Success GET", "finish"), ended(2))
    assertArrayEquals(b, File(phone, "udp/b.bin").readBytes())
    val (closed, closeCallback) = result<APInfo?>()
    FileTransfer.closeDeviceAp(devId, CmdChannel.UDP, closeCallback)
    await("udp closed") { closed.isNotEmpty() }
    Thread.sleep(1500)
    heard.clear()
    FileTransfer.sendDeviceFiles(devId, ReqType.GET, File(phone, "tcp"), listOf(file("b.bin"), file("none")), CmdChannel.TCP, TransferMode.Normal, listener)
    // "none" does not exist on the device and fails with 404, while b.bin still arrives under
    // phone/tcp.
    assertEquals(listOf("b.bin Begin GET", "b.bin Success GET", "none Failure GET 404", "finish"), ended(2))
    assertArrayEquals(b, File(phone, "tcp/b.bin").readBytes())
    FileTransfer.closeDeviceAp(devId, CmdChannel.TCP, closeCallback)
  }

  @Test
  fun stoppingADownloadInFlightCancelsItAndTheQueue() {
    // 400,000 bytes keep the download working long enough for the stop to arrive mid-transfer.
    File(device.storage, "big.bin").writeBytes(ByteArray(400_000))
    udpMode()
    FileTransfer.sendDeviceFiles(devId, ReqType.GET, phone, listOf(file("big.bin"), file("a.txt")), CmdChannel.UDP, TransferMode.Normal, listener)
    // The stop is sent only after the first progress report for big.bin.
    await("working") { heard.any { it.startsWith("big.bin Working") } }
    val (stopped, stopCallback) = result<List<FileResponse?>?>()
    FileTransfer.stopTransportFiles(devId, CmdChannel.UDP, listOf(file("big.bin")), stopCallback)
    // Both the queued a.txt and the in-flight big.bin must fail with code 16020, a.txt's failure
    // reported first.
    assertEquals(listOf("big.bin Begin GET", "a.txt Failure GET 16020", "big.bin Failure GET 16020", "finish"), ended(2))
    // The stop reply reports code 0 for big.bin.
    assertEquals(listOf(FileResponse(1, "big.bin", 0)), stopped[0])
    // The device must have received the UDP stop command.
    assertTrue(device.heard.toString(), "udp 0x15" in device.heard)
  }
}
