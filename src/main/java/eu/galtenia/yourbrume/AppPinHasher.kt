/*
 * Turns a four-digit PIN and a 64-character lowercase hex salt into a 64-character lowercase hex
 * string by PBKDF2-HMAC-SHA256 with 600,000 iterations. derive uses the platform provider and
 * calls derivePortable only when that algorithm is missing; both apply the same input checks and
 * salt decoding.
 */
package eu.galtenia.yourbrume

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object AppPinHasher {
    fun derive(pin: String, saltHex: String): String {
        // A failing require throws IllegalArgumentException carrying the short code, before any
        // key work starts.
        require(pin.length == 4 && Regex("^[0-9]{4}$").matches(pin)) { "PIN_FORMAT" }
        require(saltHex.length == 64 && Regex("^[a-f0-9]{64}$").matches(saltHex)) { "PIN_SALT" }
        // Each pair of hex digits becomes one byte: "0a" gives 10, "ff" gives 255, stored as -1.
        val salt = ByteArray(32) { index -> saltHex.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
        val secret = pin.toCharArray()
        val spec = PBEKeySpec(secret, salt, 600_000, 256)
        return try {
            val key = try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } catch (_: NoSuchAlgorithmException) {
                // This return leaves derive itself, and the finally block still clears both PIN
                // copies.
                return derivePortable(pin, saltHex)
            }
            // Masking with 255 keeps each byte to two digits, so -1 prints "ff".
            key.joinToString("") { "%02x".format(it.toInt() and 255) }
        } finally {
            spec.clearPassword()
            secret.fill('\u0000')
        }
    }

    // Hand-rolled PBKDF2-HMAC-SHA256 for a single 32-byte block, used when the provider lacks it.
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun derivePortable(pin: String, saltHex: String): String {
        require(pin.length == 4 && Regex("^[0-9]{4}$").matches(pin)) { "PIN_FORMAT" }
        require(saltHex.length == 64 && Regex("^[a-f0-9]{64}$").matches(saltHex)) { "PIN_SALT" }
        val passwordBytes = pin.toByteArray(Charsets.US_ASCII)
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(passwordBytes, "HmacSHA256"))
            val salt = ByteArray(32) { index -> saltHex.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
            // The salt plus big-endian block index 1 is the first HMAC input for PBKDF2's only
            // 32-byte block.
            val block = salt + byteArrayOf(0, 0, 0, 1)
            var round = mac.doFinal(block)
            val result = round.copyOf()
            // The first round is iteration one, so 599,999 more make 600,000, as in derive.
            repeat(599_999) {
                round = mac.doFinal(round)
                for (index in result.indices) {
                    result[index] = (result[index].toInt() xor round[index].toInt()).toByte()
                }
            }
            result.joinToString("") { "%02x".format(it.toInt() and 255) }
        } finally {
            passwordBytes.fill(0)
        }
    }
}
