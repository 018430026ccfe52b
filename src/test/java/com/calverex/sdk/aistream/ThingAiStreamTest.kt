/*
 * Drives ThingAiStream end to end under Robolectric, with NativeStreamShadow routing its native
 * calls to StreamTransport. The cloud is loaded from a JSON world file, and the AiStreamServer
 * address is passed through a system property. Listener callbacks append short strings to heard,
 * and per-call callbacks append "ok", ids or "error <code>" to their own lists. await polls these
 * while pumping the main looper. Each test logs in, connects and opens a session before sending,
 * and @After disconnects, destroys the stream, closes the current server and clears the property.
 */
package com.calverex.sdk.aistream

import aistream.AiStreamServer
import android.graphics.Bitmap
import android.os.Looper
import cloud.Cloud
import com.calverex.sdk.aistream.audio.AudioPlayCallback
import com.calverex.sdk.aistream.bean.RecordParams
import com.calverex.sdk.aistream.business.AgentTokenRequestParams
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamEvent
import com.calverex.smart.android.aistream.data.StreamFile
import com.calverex.smart.android.aistream.data.StreamImage
import com.calverex.smart.android.aistream.data.StreamText
import com.calverex.smart.android.aistream.data.StreamVideo
import com.calverex.smart.android.user.api.IUidLoginCallback
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.home.sdk.ThingHomeSdk
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The AI stream client on the cloud stand-in (alice, one agent API) and the AI stream server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NativeStreamShadow::class])
class ThingAiStreamTest {
  private val dir = File.createTempFile("aistream", "").apply { delete(); mkdirs(); deleteOnExit() }
  /**
   * This is a var because the reconnect test replaces it, and stop() must close whichever server
   * is current.
   */
  private var server = AiStreamServer()
  /**
   * Callbacks may arrive on other threads while the test thread reads the list, hence
   * copy-on-write.
   */
  private val heard = CopyOnWriteArrayList<String>()
  private val stream = ThingAiStream.newInstance()

  /**
   * Video, image and file messages are ignored. Audio is recorded as "audio <streamFlag> <payload
   * size>", and text with its content.
   */
  private val listener = object : ThingAiStreamListener {
    override fun onConnectStateChanged(connectionId: String, state: Int, errorCode: Int) { heard += "connect $state $errorCode" }
    override fun onSessionStateChanged(sessionId: String, state: Int, code: Int) { heard += "session $state $code" }
    override fun onVideoReceived(data: StreamVideo) {}
    override fun onAudioReceived(data: StreamAudio) { heard += "audio ${data.streamFlag} ${data.payload.size}" }
    override fun onImageReceived(data: StreamImage) {}
    override fun onFileReceived(data: StreamFile) {}
    override fun onTextReceived(data: StreamText) { heard += "text ${data.text}" }
    override fun onEventReceived(event: StreamEvent) { heard += "event ${event.eventType}" }
  }

  @Before
  fun login() {
    // The world has one account with one empty home and a single agent API, "m.agent.token", which
    // session() uses by default.
    Cloud.load(File(dir, "world.json").apply {
      writeText("""{"accounts":[{"uid":"alice","password":"pw","homes":[{"homeId":1,"name":"Home","rooms":[],"devices":[]}]}],
        "aiAgents":{"m.agent.token":{"bizCode":"chat","sendData":["text","audio","image","file"],"revData":["text","audio"]}}}""")
    })
    // This must be set before anything connects, because the client takes the server address from
    // this property.
    System.setProperty("vdb.aistream.server", server.address)
    ThingHomeSdk.init(RuntimeEnvironment.getApplication())
    stream.setStreamListener(listener)
  }

  @After
  fun stop() {
    stream.disconnect()
    stream.destroy()
    server.close()
    System.clearProperty("vdb.aistream.server")
  }

  private fun await(what: String, condition: () -> Boolean) {
    // Each unmet check idles the main looper, so posted callbacks run, then sleeps 10 ms, for
    // about ten seconds at most. The failure message includes heard.
    repeat(1000) { if (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    assertTrue("$what; heard $heard", condition())
  }

  private fun loggedIn() {
    var user: User? = null
    // The uid and password match the account in the world file from login().
    ThingHomeSdk.getUserInstance().loginOrRegisterWithUid("49", "alice", "pw", false, object : IUidLoginCallback {
      override fun onSuccess(u: User, homeId: Long) { user = u }
      override fun onError(code: String, error: String) {}
    })
    await("login") { user != null }
  }

  private fun connected(): String {
    loggedIn()
    val result = CopyOnWriteArrayList<String>()
    stream.connectWithApp(connectCallback(result))
    await("connect") { result.isNotEmpty() }
    // single() also fails if the connect callback fired more than once.
    return result.single()
  }

  /**
   * Errors are stored as "error <code>" in the same list as ids, so one list comparison checks
   * either outcome.
   */
  private fun connectCallback(result: MutableList<String>) = object : ConnectCallback {
    override fun onSuccess(connectionId: String) { result += connectionId }
    override fun onError(errorCode: Int, errorMessage: String) { result += "error $errorCode" }
  }

  private fun session(api: String = "m.agent.token"): String {
    val result = CopyOnWriteArrayList<String>()
    stream.createSession(AgentTokenRequestParams.Builder().api(api).apiVersion("1.0").ownerId("1").aiSolutionCode("chat").build(),
      null, object : SessionCallback {
        override fun onSuccess(sessionId: String, sendDataIds: Map<String, Int>, recvDataIds: Map<String, Int>) { result += sessionId }
        override fun onError(errorCode: Int, errorMessage: String?) { result += "error $errorCode" }
      })
    await("session") { result.isNotEmpty() }
    return result.single()
  }

  /**
   * Returns the list together with a callback that fills it, for destructuring as (list,
   * callback).
   */
  private fun results() = CopyOnWriteArrayList<String>().let { list ->
    list to object : StreamResultCallback {
      override fun onSuccess() { list += "ok" }
      override fun onError(errorCode: Int, errorMessage: String) { list += "error $errorCode" }
    }
  }

  @Test
  fun connectIsRefusedWithoutLoginAndSucceedsWithIt() {
    val result = CopyOnWriteArrayList<String>()
    stream.connectWithApp(connectCallback(result))
    // Without a login the refusal arrives at once, so the list is checked without await.
    assertEquals(listOf("error 39001"), result)
    val connectionId = connected()
    // server.connections is keyed by connection id, with that connection's session ids as values.
    assertTrue("$connectionId ${server.connections.keys}", connectionId in server.connections.keys)
    // The listener reports state 3 with error 0, the same state that getState returns next.
    await("state") { "connect 3 0" in heard }
    assertEquals(3, stream.getState())
    // A device connection on the same stream yields a second id that the server also knows.
    stream.connectWithDevice("lamp1", connectCallback(result))
    await("device connect") { result.size == 2 }
    assertTrue(result[1] in server.connections.keys)
  }

  @Test
  fun aSessionAnswersTextAndClosesWithTheClientsCode() {
    connected()
    // An API missing from the world file fails with 39003.
    assertEquals("error 39003", session("m.unknown"))
    val sessionId = session()
    assertTrue(sessionId in server.connections.values.flatten())
    val (sent, callback) = results()
    stream.sendTextData(sessionId, StreamText("hello"), callback)
    // A text produces event 0, an echo and event 2, and the send callback reports success once.
    await("answer") { heard.containsAll(listOf("event 0", "text echo: hello", "event 2")) && sent == listOf("ok") }
    // The same callback is reused, so the close result is added to sent but not checked.
    stream.closeSession(sessionId, callback)
    await("closed") { "session 2 601" in heard }
    // Closing removes the session from the server's table.
    assertTrue(server.connections.values.flatten().isEmpty())
  }

  @Test
  fun imagesFilesAndEventsReachTheServer() {
    connected()
    val sessionId = session()
    val (results, callback) = results()
    // Of the five sends below, four get a text answer. The plain-http URL is the one left out of
    // the checked answers, and 39002 is the only non-ok result.
    stream.sendImageData(sessionId, StreamImage().apply { payload = byteArrayOf(1, 2, 3); width = 2; height = 1 }, callback)
    stream.sendImageData(sessionId, StreamImage().apply { imageUrl = "https://example.invalid/a.jpg"; format = 1 }, callback)
    stream.sendImageData(sessionId, StreamImage().apply { imageUrl = "http://example.invalid/a.jpg"; format = 1 }, callback)
    val png = File(dir, "pic.png").apply { outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
    stream.sendImageData(sessionId, png.path, null, callback)
    stream.sendFileData(sessionId, StreamFile.Builder(sessionId, "txt", "a.txt", "abc".toByteArray()).build(), callback)
    await("answers") { heard.count { it.startsWith("text") } == 4 }
    assertTrue(heard.toString(), "text image 2x1, 3 bytes" in heard && "text image at https://example.invalid/a.jpg" in heard)
    assertTrue(heard.toString(), heard.any { it.matches(Regex("text image 4x3, \\d+ bytes")) })
    assertTrue("text file a.txt: 3 bytes, sha256 ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" in heard)
    assertEquals(listOf("error 39002"), results.filter { it != "ok" })

    val events = CopyOnWriteArrayList<String>()
    stream.sendEventStart(sessionId, null, object : EventStartCallback {
      override fun onSuccess(eventId: String) { events += eventId }
      override fun onError(errorCode: Int, errorMessage: String) { events += "error $errorCode" }
    })
    await("event start") { events.isNotEmpty() }
    // Event ids are "android_event_" plus the first eight characters of the session id plus a
    // suffix.
    assertTrue(events[0], events[0].startsWith("android_event_${sessionId.take(8)}_"))
    val (ends, endCallback) = results()
    // End and chat break both use the id from sendEventStart, and each must report ok.
    stream.sendEventEnd(events[0], sessionId, null, endCallback)
    stream.sendEventChatBreak(events[0], sessionId, null, endCallback)
    await("end and break") { ends == listOf("ok", "ok") }
  }

  @Test
  fun recordedSpeechIsSentAndTheAnswerPlayed() {
    connected()
    val sessionId = session()
    // The microphone: 300 ms of a loud square wave, then silence.
    var read = 0
    // Samples are 16-bit little-endian. The first 9,600 bytes are a ±8000 square wave that flips
    // every 20 samples, 300 ms at 16 kHz, and zeros follow. read counts bytes, and the 5 ms sleep
    // paces the recorder thread.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInBytes / 2) {
          val v = if (read < 9600 && (read / 2 / 20) % 2 == 0) 8000 else if (read < 9600) -8000 else 0
          audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
          read += 2
        }
        Thread.sleep(5)
        return sizeInBytes
      }
    })
    val played = CopyOnWriteArrayList<Byte>()
    // Only nonzero bytes are kept, so silence played by the track does not count.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAll(data.filter { it != 0.toByte() }) }
    val (started, callback) = results()
    stream.startRecordAndSendAudioData(sessionId, "audio", null, RecordParams.Builder().build(), true, callback)
    await("answer") { heard.any { it.startsWith("text heard") } && "event 2" in heard }
    stream.stopRecordAndSendAudioData(sessionId, "audio", null, callback)
    // Start and stop each add one "ok".
    assertEquals(listOf("ok", "ok"), started)
    val ms = Regex("text heard (\\d+) ms of audio").find(heard.joinToString())!!.groupValues[1].toInt()
    // 300 ms of speech and the 600 ms of silence that end it.
    assertEquals(900, ms)
    // At least one audio reply with streamFlag 1 reached the listener.
    assertTrue(heard.toString(), heard.any { it.startsWith("audio 1") })
    await("played") { played.size >= 9000 }
  }

  @Test
  fun aDroppedConnectionIsRebuiltWithFreshInfoAndDestroyClosesSessions() {
    connected()
    session()
    // The cloud now names another server; the old one goes away.
    val old = server
    // The new server's address is published before the old one closes, so the rebuilt connection
    // reaches the new server.
    server = AiStreamServer()
    System.setProperty("vdb.aistream.server", server.address)
    old.close()
    // Two "connect 3 0" entries, the first connect and the rebuilt one, with "connect 0 1"
    // recorded at the drop.
    await("reconnected") { heard.count { it == "connect 3 0" } == 2 }
    assertTrue("connect 0 1" in heard)
    val sessionId = session()
    // Only the session created after the reconnect exists on the new server.
    assertEquals(listOf(sessionId), server.connections.values.flatten())
    stream.destroy()
    // destroy alone, without closeSession, is enough to remove the session from the server.
    await("closed by destroy") { server.connections.values.flatten().isEmpty() }
  }

  @Test
  fun aWavFilePlaysAndStops() {
    val wav = File(dir, "tone.wav")
    val pcm = ByteArray(32000) { if (it % 2 == 1) (if (it % 64 < 32) 0x20 else -0x20).toByte() else 0 }
    // A 44-byte header, "RIFF" plus 40 zero bytes, comes before the samples.
    wav.writeBytes("RIFF".toByteArray() + ByteArray(40) + pcm)
    val played = CopyOnWriteArrayList<Byte>()
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAll(data.filter { it != 0.toByte() }) }
    val events = CopyOnWriteArrayList<String>()
    val callback = object : AudioPlayCallback {
      override fun onPlayStart() { events += "start" }
      override fun onPlayFinish() { events += "finish" }
      override fun onPlayError(errorCode: Int, errorMessage: String) { events += "error $errorCode" }
    }
    val audio = StreamAudio(null, 0, 0, 0L, ThingAiStream.CODEC_WAV, 16000, 1, 16).apply { filePath = wav.path }
    stream.startPlayAudio(audio, callback)
    await("played") { events == listOf("start", "finish") }
    assertEquals(16000, played.size)
    stream.startPlayAudio(audio, callback)
    await("started again") { events.size == 3 }
    // stopPlayAudio returns 0 and still leads to onPlayFinish. The second play adds fewer than
    // 16,000 nonzero bytes, which keeps the total under 32,000.
    assertEquals(0, stream.stopPlayAudio())
    await("stopped") { events == listOf("start", "finish", "start", "finish") }
    assertTrue(played.size < 32000)
  }
}
