/*
 * Three Robolectric tests cover the SDK's byte-level parsers and its HTTP downloader. The first
 * builds every frame case from the test-case factory and feeds that case's chunks, in order,
 * through a new ring-buffer receiver. It compares the number of frames decoded with a fixed table
 * indexed by case, and checks sizes and contents for selected cases. The second parses a mesh
 * proxy-set status and a remote-control beacon reply, plus a reply too short to parse. The third
 * serves three paths from a JDK HttpServer on loopback and checks the downloader's callbacks for a
 * 200 with a body, a 404 with a body and a 410 without one.
 */
package com.calverex.sdk.ble

import android.os.Looper
import com.calverex.sdk.ble.core.packet.bean.Rep
import com.calverex.sdk.ble.core.packet.bean.Ret
import com.calverex.sdk.ble.core.spp.RingPackReceiver
import com.calverex.sdk.ble.core.spp.SlhTestCases
import com.calverex.sdk.beacon.receiver.RemoteControlBeaconResp
import com.calverex.sdk.bluetooth.PackReceiver
import com.calverex.sdk.sigmesh.bean.AccessMessage
import com.calverex.sdk.sigmesh.provisioner.ProxySetStatus
import com.calverex.sdk.sweeper.HttpDownloader
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's byte-level parsers and its downloader. */
@RunWith(RobolectricTestRunner::class)
class BleMiscTest {
  @Test
  fun framesAreParsedAcrossSplitJoinedAndCorruptedChunks() {
    // Payloads the size each large case names, smaller ones otherwise.
    val sizes = mapOf(16 to 400, 17 to 512, 18 to 1000, 19 to 2000)
    // There is one count per case, so this table's 23 entries must track CASE_COUNT. A new case
    // with no entry here makes expected[index] throw.
    val expected = listOf(1, 2, 3, 1, 1, 1, 2, 1, 2, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 10)
    for (index in 0 until SlhTestCases.CASE_COUNT) {
      // Byte j of case i is (j*7+i) cut to a byte, and the length comes from sizes or defaults to
      // 24. Case 3, for example, gets 24 bytes beginning 3, 10, 17. Because the lambda is
      // deterministic, calling payload(index) again on the comparison line rebuilds identical
      // content.
      val payload = { i: Int -> ByteArray(sizes[i] ?: 24) { (it * 7 + i).toByte() } }
      val step = SlhTestCases.createCase(index, payload)
      // Each case gets its own receiver so leftover bytes from one case cannot join the next. The
      // lambda wraps whatever each frame yields into a Ret with zero codes.
      val parser = RingPackReceiver(PackReceiver { Ret(0, 0, Rep(), it) })
      // Frames from all chunks are gathered in order, so a frame completed by a later chunk counts
      // the same as one that arrived whole.
      val decoded = step.chunks.flatMap { parser.parseFrames(it) }
      assertEquals("case $index: ${step.description}", expected[index], decoded.size)
      if (index == 12) assertEquals(28, decoded.single().data!!.size)
      // Cases 16 to 19 carry payloads of 400, 512, 1000 and 2000 bytes, and each must come back
      // byte for byte.
      if (index in 16..19) assertTrue(decoded.single().data!!.contentEquals(payload(index)))
      // The two header cases send a frame's start alone: the sync, and for 20 a header claiming 32767 bytes.
      if (index == 20) assertArrayEquals(byteArrayOf(0x55, 0xAA.toByte(), 0, 127, -1, 0xDA.toByte()), step.chunks.single())
      if (index == 21) assertArrayEquals(byteArrayOf(0x55, 0xAA.toByte()), step.chunks.single())
    }
  }

  @Test
  fun aMeshProxySetStatusAndARemoteUnlockReplyAreRead() {
    // The message has opcode 0xCD and parameters 05 00 01. The expected result is command type 5,
    // an on status and opcode 0xCD.
    val status = ProxySetStatus(AccessMessage(0xCD, byteArrayOf(0x05, 0x00, 0x01)), 0xCD)
    status.parseStatusParameters()
    assertEquals(listOf(5, true, 0xCD), listOf(status.commandType, status.isOnOffStatus, status.opCode))
    val reply = RemoteControlBeaconResp()
    // Parsing starts at offset 0. The expected duration of 500 ms matches the final two bytes read
    // big-endian, since 0x01F4 is 500.
    reply.parse(byteArrayOf(0x30, 7, 0x04, 0x80.toByte(), 0x05, 0, 0, 0x01, 0xF4.toByte()), 0)
    assertEquals(listOf(true, RemoteControlBeaconResp.ResultCode.ALREADY_OPEN, true, 5, 500L),
      listOf(reply.isParsed, reply.resultCode, reply.isAdmin, reply.memberId, reply.operationDurationMs))
    val short = RemoteControlBeaconResp()
    // With only three bytes, parse is expected to leave isParsed false rather than throw.
    short.parse(byteArrayOf(0x30, 7, 0), 0)
    assertFalse(short.isParsed)
  }

  @Test
  fun aFileIsDownloadedOrItsErrorReported() {
    // Port 0 lets the OS pick a free loopback port; the 4 is the connection backlog.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4)
    server.createContext("/firmware.bin") { it.sendResponseHeaders(200, 4); it.responseBody.use { out -> out.write(byteArrayOf(1, 2, 3, 4)) } }
    server.createContext("/missing") { it.sendResponseHeaders(404, 7); it.responseBody.use { out -> out.write("no file".toByteArray()) } }
    // A length of -1 tells HttpServer that no body follows, so the 410 reply carries an empty
    // message.
    server.createContext("/gone") { it.sendResponseHeaders(410, -1); it.close() }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      val results = mutableListOf<String>()
      val callback = object : HttpDownloader.Callback {
        override fun onSuccess(bytes: ByteArray) { results += "ok ${bytes.toList()}" }
        override fun onFailure(code: Int, message: String) { results += "failed $code $message" }
      }
      val downloader = HttpDownloader()
      downloader.download("$base/firmware.bin", callback)
      downloader.download("$base/missing", callback)
      downloader.download("$base/gone", callback)
      // This polls at most 100 times, about two seconds, idling the main looper so that callbacks
      // posted there run, and stops sleeping once three results are in.
      repeat(100) { if (results.size < 3) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
      // A set is used because the three downloads may finish in any order. The empty 410 message
      // leaves a trailing space.
      assertEquals(setOf("ok [1, 2, 3, 4]", "failed 404 no file", "failed 410 "), results.toSet())
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0)
    }
  }
}
