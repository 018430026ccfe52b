/*
 * Accepts a TLS host only when the digest of its first peer certificate equals the pin, whatever
 * the hostname.
 */
package eu.galtenia.yourbrume

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

internal class PinHostnameVerifier(private val module: YourBrumeModule, private val pin: String) : HostnameVerifier {
  override fun verify(hostname: String, session: SSLSession) =
    module.digest(session.peerCertificates.first().encoded) == pin
}
