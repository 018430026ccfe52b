/*
 * Drives the SPP audio channel against a device model connected through the streams of
 * Robolectric's shadow RFCOMM socket. device() initialises the SDK and plugins, enables the
 * adapter and starts the model with the shared key. connect() opens a channel whose key provider
 * returns a given key and waits for either connect callback. Every listener callback is appended
 * to heard as a string, and until() idles the main looper until a condition holds. The first test
 * authenticates, then checks speech start, audio data, transparent data, sending and querying DPs,
 * and the audio result before disconnecting. The second uses a key other than the device's and
 * expects an authentication timeout.
 */
package com.calverex.sdk.ble

import android.bluetooth.BluetoothManager
import android.os.Looper
import com.calverex.sdk.ble.core.bean.DpsCombine
import com.calverex.sdk.ble.core.packet.bean.AudioTransparentResp
import com.calverex.sdk.ble.core.protocol.api.ActionResponse
import com.calverex.sdk.ble.core.protocol.entity.BleDps
import com.calverex.sdk.ble.core.spp.AudioEvent
import com.calverex.sdk.ble.core.spp.SppAudioChannel
import com.calverex.sdk.bluetooth.AudioListener
import com.calverex.sdk.bluetooth.ConnectCallback
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.ble.api.audio.LEAudioRequest
import com.calverex.smart.android.ble.api.audio.LEAudioResult
import com.calverex.smart.android.ble.api.audio.ThingLEAudioEnum
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sppdevice.SppAudioDevice

/** The SPP audio channel against a device stand-in on the other end of Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner::class)
class SppAudioChannelTest {
  private val app = RuntimeEnvironment.getApplication()
  private val address = "AA:BB:CC:DD:EE:20"
  /**
   * The key bytes are 0, 3, 6 … 45, and the same array goes to the device model and to the channel
   * in the passing test.
   */
  private val key = ByteArray(16) { (it * 3).toByte() }
  /**
   * JUnit creates a new test instance for each test, so heard starts empty every time.
   */
  private val heard = mutableListOf<String>()

  private val listener = object : AudioListener {
    override fun onConnecting() { heard += "connecting" }
    override fun onConnectDone() { heard += "online" }
    override fun onDisconnected(reason: String) { heard += "disconnected $reason" }
    override fun onEvent(event: AudioEvent) {
      // Start events record the dialog id and format, data events the format and bytes, and any
      // other event only its class's simple name.
      heard += when (event) {
        is AudioEvent.StartEvent -> "start ${event.args.dialogId} ${event.args.format}"
        is AudioEvent.DataEvent -> "data ${event.dataArgs.format} ${event.dataArgs.data.toList()}"
        else -> event.javaClass.simpleName
      }
    }
    // The values are turned into lists so the string shows their contents, for example {1=[1]}.
    override fun onDps(dps: BleDps) { heard += "dps ${dps.bleDpResponseBean.mapValues { it.value.toList() }}" }
  }

  private fun device(): SppAudioDevice {
    ThingSmartSdk.init(app)
    PluginManager.init(app)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    // This UUID is the standard Serial Port Profile service UUID.
    val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    // The model reads what the channel writes to the socket and feeds what the channel reads. It
    // is started before any channel connects.
    return SppAudioDevice(key, shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder).also { it.start() }
  }

  private fun until(condition: () -> Boolean) {
    // The loop makes up to 300 rounds of looper idle plus 10 ms sleep, roughly three seconds. The
    // condition is checked once more in the assertion, whose message shows everything heard.
    repeat(300) { if (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    assertTrue(heard.toString(), condition())
  }

  private fun connect(channelKey: ByteArray): Pair<SppAudioChannel, MutableList<String>> {
    val outcome = mutableListOf<String>()
    val channel = SppAudioChannel(address, listener)
    channel.setKeyProvider { channelKey }
    channel.connect(object : ConnectCallback {
      override fun onSuccess() { outcome += "ok" }
      override fun onError(msg: String) { outcome += "error $msg" }
    })
    // This returns as soon as either callback has fired, so callers must check which outcome was
    // recorded.
    until { outcome.isNotEmpty() }
    return channel to outcome
  }

  /**
   * Records "ok <result>" or "error <code>" into the caller's list; T is fixed per call.
   */
  private fun <T> response(results: MutableList<String>) = object : ActionResponse<T> {
    override fun onSuccess(result: T) { results += "ok $result" }
    override fun onError(code: Int, msg: String) { results += "error $code" }
  }

  @Test
  fun aChannelAuthenticatesThenCarriesAudioTransparentDataAndDps() {
    val device = device()
    val (channel, outcome) = connect(key)
    assertEquals(listOf("ok"), outcome)
    assertTrue(channel.isOnline)
    device.startSpeech(42, 1, 512)
    until { heard.any { it.startsWith("start") } }
    // The start event must carry dialog id 42 and the OPUS format.
    assertTrue(heard.toString(), "start 42 ${ThingLEAudioEnum.LEAudioFormat.OPUS}" in heard)
    // An audio control for the dialog that is running (42) is accepted, while one for dialog 7 is
    // refused.
    assertTrue(channel.sendAudioControl(LEAudioRequest(LEAudioRequest.RequestCmd.START_SPEECH, "42", 0, 0, 0)))
    assertTrue(!channel.sendAudioControl(LEAudioRequest(LEAudioRequest.RequestCmd.START_SPEECH, "7", 0, 0, 0)))
    device.sendAudio(1, byteArrayOf(9, 8, 7))
    until { heard.any { it.startsWith("data") } }
    assertTrue(heard.toString(), "data OPUS [9, 8, 7]" in heard)
    val results = mutableListOf<String>()
    channel.sendAudioTransparentData(true, null, byteArrayOf(1, 2), 7, response<AudioTransparentResp>(results))
    channel.sendDps(DpsCombine(listOf(1), listOf(1), listOf(DpsCombine.Value(byteArrayOf(1)))), response<Boolean>(results))
    // Both replies are awaited together, and sendDps's Boolean reply must read "ok true".
    until { results.size == 2 }
    assertTrue(results.toString(), results.all { it.startsWith("ok ") } && "ok true" in results)
    // The queried value arrives as a dps event on the listener, so the wait watches heard rather
    // than results.
    channel.queryDps(listOf(1), response<Boolean>(results))
    until { heard.any { it.startsWith("dps") } }
    assertTrue(heard.toString(), "dps {1=[1]}" in heard)
    assertTrue(channel.sendAudioResult("42", LEAudioResult(0, "hi")))
    // The test waits until the device has logged entries beginning with "92:" and "8006:", then
    // requires one beginning with "90:0101".
    until { device.received.any { it.startsWith("92:") } && device.received.any { it.startsWith("8006:") } }
    assertTrue(device.received.toString(), device.received.any { it.startsWith("90:0101") })
    channel.disconnect()
    // The disconnect reason is read at once with no waiting, so it is expected to be reported
    // synchronously.
    assertEquals("disconnected manual disconnect", heard.last())
  }

  @Test
  fun aChannelWithTheWrongKeyIsNotLetIn() {
    device()
    val outcome = mutableListOf<String>()
    val channel = SppAudioChannel(address, listener)
    // This key differs from the device's key.
    channel.setKeyProvider { ByteArray(16) }
    channel.connect(object : ConnectCallback {
      override fun onSuccess() { outcome += "ok" }
      override fun onError(msg: String) { outcome += "error $msg" }
    })
    // The device can't read a request under another key, so authentication runs out of time.
    until { channel.isConnected }
    // Eleven seconds of looper time are expected to pass the authentication timer, giving exactly
    // one error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    assertEquals(listOf("error auth timeout"), outcome)
    // The socket connected, but the channel never comes online without authentication.
    assertTrue(!channel.isOnline)
  }
}
