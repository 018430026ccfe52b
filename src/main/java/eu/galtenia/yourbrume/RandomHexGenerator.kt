/*
 * Ignores its arguments and returns 32 SecureRandom bytes as 64 lowercase hex characters.
 */
package eu.galtenia.yourbrume

import java.security.SecureRandom

class RandomHexGenerator : (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any = ByteArray(32).also { bytes -> SecureRandom().nextBytes(bytes) }.joinToString("", transform = ByteToHex)
}
