package com.calverex.sdk.bluetooth

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Each link's packet sequence, by device address: each packet takes the next number. */
class SessionRegistry private constructor() {
    private val sequences = ConcurrentHashMap<String, AtomicInteger>()

    fun initSequence(address: String) {
        sequences[address] = AtomicInteger()
    }

    fun sequenceFor(address: String): Int = sequences.getOrPut(address) { AtomicInteger() }.incrementAndGet()

    companion object {
        private val instance = SessionRegistry()

        @JvmStatic
        fun getInstance(): SessionRegistry = instance
    }
}
