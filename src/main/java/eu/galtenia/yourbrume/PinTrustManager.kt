/*
 * Trusts a server only when the digest of the first certificate in its chain equals the pin, and
 * rejects every client certificate.
 */
package eu.galtenia.yourbrume

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class PinTrustManager(private val module: YourBrumeModule, private val pin: String) : X509TrustManager {
  override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
  override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
    throw CertificateException()
  }
  override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
    // isEqual compares the bytes without stopping at the first mismatch, and the empty check keeps
    // first() from throwing.
    if (chain.isEmpty() || !MessageDigest.isEqual(module.digest(chain.first().encoded).toByteArray(), pin.toByteArray())) {
      throw CertificateException("Pin mismatch")
    }
  }
}
