// Stand-in for a Bluetooth classic audio device at the other end of the SDK's SPP channel (a device). Given its local key
// and the two ends of the link, it speaks the channel's frames and packets: it answers the device-info request with a
// random, accepts pairing only with the proof of its key, ACKs transparent data, keeps the DPs it is sent and reports the
// ones it is asked for, and keeps what the app sends it (controls, results, DP ACKs). startSpeech, sendAudio and
// reportDps send what a device would.
package sppdevice

import com.calverex.sdk.ble.core.packet.bean.Rep
import com.calverex.sdk.ble.core.packet.bean.Ret
import com.calverex.sdk.ble.core.spp.RingPackReceiver
import com.calverex.sdk.bluetooth.FrameSplitter
import com.calverex.sdk.bluetooth.PacketCoder
import com.calverex.sdk.bluetooth.SlhFrameCodec
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SppAudioDevice(private val localKey: ByteArray, private val input: InputStream, private val output: OutputStream) {
  private var srand: ByteArray? = null
  private var sequence = 0
  private val assembler = FrameSplitter.Assembler()
  private val dps = mutableMapOf<Int, ByteArray>()
  /** What the app sent, oldest first: "code:hex" of each packet after pairing. */
  val received = CopyOnWriteArrayList<String>()
  @Volatile var paired = false

  fun start() = Thread {
    val frames = RingPackReceiver({ payload -> decode(payload) })
    val buffer = ByteArray(4096)
    while (true) {
      val read = runCatching { input.read(buffer) }.getOrDefault(-1)
      if (read < 0) break
      frames.parseFrames(buffer.copyOf(read)).forEach { handle(it.code, it.data ?: ByteArray(0)) }
    }
  }.apply { isDaemon = true; start() }

  private fun decode(fragment: ByteArray): Ret? {
    val (version, encrypted) = assembler.add(fragment) ?: return null
    val packet = PacketCoder.unpack(PacketCoder.decrypt(encrypted, ::keyFor) ?: return null) ?: return null
    return Ret(packet.code, version, Rep(), packet.data)
  }

  private fun keyFor(flag: Int): ByteArray = when (flag) {
    4 -> localKey
    5, 15 -> srand?.let { hmac(it).copyOf(16) } ?: ByteArray(0)
    else -> ByteArray(0)
  }

  private fun hmac(data: ByteArray) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(localKey, "HmacSHA256")) }.doFinal(data)

  @Synchronized
  private fun handle(code: Int, data: ByteArray) {
    when (code) {
      0 -> send(0, ByteArray(16).also { SecureRandom().nextBytes(it); srand = it }, 4)
      1 -> if (srand != null && hmac(srand!!).contentEquals(data)) { paired = true; send(1, byteArrayOf(0), 15) } else output.close()
      else -> {
        if (!paired) return
        received += "%x:%s".format(code, data.joinToString("") { "%02x".format(it) })
        when (code) {
          0x93 -> if (data.isNotEmpty() && data[0].toInt() == 1) send(0x93, byteArrayOf(0), 15)
          0x27 -> {
            dps.putAll(PacketCoder.readDps(data, 6, data[5].toInt() and 0xFF))
            send(0x27, byteArrayOf(0), 5)
          }
          3 -> reportDps(data.map { it.toInt() and 0xFF }.filter { it in dps }.associateWith { dps.getValue(it) })
        }
      }
    }
  }

  /** Starts a speech dialog: format, profile 0, earcon, dialog id, voice played, largest packet. */
  fun startSpeech(dialogId: Int, format: Int, maxSize: Int) =
    send(0x90, ByteBuffer.allocate(11).put(1).put(format.toByte()).put(0).put(0).putInt(dialogId).put(1)
      .putShort(maxSize.toShort()).array(), 15)

  fun sendAudio(format: Int, audio: ByteArray) =
    send(0x91, ByteBuffer.allocate(3 + audio.size).put(format.toByte()).putShort(sequence.toShort()).put(audio).array(), 15)

  /** Reports these DPs, asking for an ACK. */
  fun reportDps(values: Map<Int, ByteArray>) {
    val entries = values.entries.fold(ByteArray(0)) { all, (id, value) ->
      all + byteArrayOf(id.toByte(), 0) + ByteBuffer.allocate(2).putShort(value.size.toShort()).array() + value
    }
    send(0x8006, ByteBuffer.allocate(10).put(1).put(1).putInt(sequence).put(0).put(0).put(0).put(values.size.toByte()).array() + entries, 5)
  }

  @Synchronized
  private fun send(code: Int, data: ByteArray, flag: Int) {
    val plain = PacketCoder.pack(++sequence, 0, code, data, data.size)
    val encrypted = PacketCoder.encrypt(keyFor(flag), flag, PacketCoder.nonce(), plain)
    FrameSplitter.split(2, encrypted, encrypted.size, 505).forEach { output.write(SlhFrameCodec.encode(it)) }
    output.flush()
  }
}
