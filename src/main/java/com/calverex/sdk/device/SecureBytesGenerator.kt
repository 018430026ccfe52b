package com.calverex.sdk.device

import java.security.SecureRandom

/** Random bytes for keys and nonces, from the platform's secure generator. */
object SecureBytesGenerator {
    private val random = SecureRandom()

    fun randomBytes(length: Int): ByteArray {
        require(length in 1..4096) { "length must be 1..4096" }
        return ByteArray(length).also(random::nextBytes)
    }
}
