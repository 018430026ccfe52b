/*
 * Checks AudioSilenceDetector.isSilentShortAudio on PCM, WAV, MP3 and unsupported-codec files
 * written to a temporary directory. It also checks CertVerifier.verifyCertChain, which returns 0
 * for a root from the JDK's trust store and -1 for an unknown self-signed certificate or an empty
 * chain.
 */
package com.calverex.sdk.aistream

import com.calverex.sdk.aistream.audio.AudioSilenceDetector
import com.calverex.smart.android.aistream.CertVerifier
import com.calverex.smart.android.aistream.data.StreamAudio
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The decoders through the silent-short-audio check, and the stream's certificate chain check. */
@RunWith(RobolectricTestRunner::class)
class AudioFilesAndCertsTest {
  /**
   * createTempFile reserves a unique name, and delete plus mkdirs turn that name into a directory.
   */
  private val dir = File.createTempFile("audio", "").apply { delete(); mkdirs(); deleteOnExit() }

  /**
   * Every test clip is mono 16-bit, so at 16 kHz one second is 32,000 bytes.
   */
  private fun audio(codec: Int, rate: Int = 16000) = StreamAudio(null, 0, 0, 0L, codec, rate, 1, 16)
  private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }.path

  @Test
  fun shortSilenceIsFoundInWavPcmAndMp3Files() {
    // 16,000 bytes is 8,000 samples, or half a second at 16 kHz.
    val halfSecond = ByteArray(16000)
    assertTrue(AudioSilenceDetector.isSilentShortAudio(file("a.pcm", halfSecond), audio(101)))
    // A single nonzero byte, at offset 9000, is enough for the clip not to count as silent.
    assertFalse(AudioSilenceDetector.isSilentShortAudio(file("b.pcm", halfSecond.copyOf().also { it[9000] = 1 }), audio(101)))
    // A second or more of silence is not short.
    assertFalse(AudioSilenceDetector.isSilentShortAudio(file("c.pcm", ByteArray(32000)), audio(101)))
    // The WAV header is skipped, not read as samples.
    val header = "RIFF".toByteArray() + ByteArray(4) + "WAVEfmt ".toByteArray() + byteArrayOf(16, 0, 0, 0, 1, 0, 1, 0) + ByteArray(16) + "data".toByteArray() + ByteArray(4)
    assertTrue(AudioSilenceDetector.isSilentShortAudio(file("d.wav", header + halfSecond), audio(ThingAiStream.CODEC_WAV)))
    // Twenty silent MPEG-1 Layer III frames (32 kbit/s, 32 kHz, mono): 0.72 s of zeros once decoded.
    val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x18, 0xC0.toByte()) + ByteArray(140)
    val mp3 = (1..20).fold(ByteArray(0)) { all, _ -> all + frame }
    assertTrue(AudioSilenceDetector.isSilentShortAudio(file("e.mp3", mp3), audio(109, 32000)))
    // 100 bytes is less than one 144-byte frame, so nothing decodes and the file is not reported
    // as silent.
    assertFalse(AudioSilenceDetector.isSilentShortAudio(file("f.mp3", mp3.copyOf(100)), audio(109, 32000)))
    // No decoder for codec 111.
    assertFalse(AudioSilenceDetector.isSilentShortAudio(file("g.opus", ByteArray(100)), audio(111)))
  }

  @Test
  fun aTrustedChainPassesAndAnUnknownSelfSignedOneFails() {
    // This reads the JDK's own cacerts with its default store password. It takes the first RSA
    // certificate that is valid now, so an expired entry cannot break the test.
    val cacerts = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
    val root = cacerts.aliases().toList().map { cacerts.getCertificate(it) as X509Certificate }
      .first { it.publicKey.algorithm == "RSA" && runCatching { it.checkValidity() }.isSuccess }
    // A chain made of just that trusted root is accepted with 0.
    assertEquals(0, CertVerifier.getDefault().verifyCertChain(arrayOf(root.encoded)))

    val keystore = File(dir, "own.p12")
    // This needs keytool on the PATH. It makes a fresh self-signed RSA key pair valid for two days
    // in a PKCS12 file.
    val keytool = ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "own", "-dname", "CN=stream.example",
      "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "ownpass1")
    // Output is drained before waitFor so that a full pipe cannot stall the process; exit code 0
    // is required.
    assertEquals(0, keytool.redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor())
    val own = KeyStore.getInstance(keystore, "ownpass1".toCharArray()).getCertificate("own")
    // Neither the self-signed certificate, which is known to no trust store, nor an empty chain
    // passes.
    assertEquals(-1, CertVerifier.getDefault().verifyCertChain(arrayOf(own.encoded)))
    assertEquals(-1, CertVerifier.getDefault().verifyCertChain(arrayOf()))
  }
}
