package com.calverex.sdk.bluetooth

import java.io.ByteArrayOutputStream

/**
 * Cuts an encrypted packet into fragments that fit the link's MTU: version, index, count, then up
 * to MTU - 3 bytes of the packet. An Assembler puts them back together.
 */
object FrameSplitter {
    fun split(version: Int, data: ByteArray, len: Int, mtu: Int): Array<ByteArray> {
        val room = mtu - 3
        val count = maxOf(1, (len + room - 1) / room)
        require(count <= 255) { "packet too long for $count fragments" }
        return Array(count) { index ->
            byteArrayOf(version.toByte(), index.toByte(), count.toByte()) +
                data.copyOfRange(index * room, minOf(len, (index + 1) * room))
        }
    }

    /** Collects one packet's fragments in order; a fragment out of order starts over. */
    class Assembler {
        private val packet = ByteArrayOutputStream()
        private var next = 0

        /** The version and the whole packet once its last fragment is in, else null. */
        fun add(fragment: ByteArray): Pair<Int, ByteArray>? {
            if (fragment.size < 3) return null
            val index = fragment[1].toInt() and 0xFF
            val count = fragment[2].toInt() and 0xFF
            if (index != next) {
                packet.reset()
                next = 0
                if (index != 0) return null
            }
            packet.write(fragment, 3, fragment.size - 3)
            next++
            if (next < count) return null
            val whole = packet.toByteArray()
            packet.reset()
            next = 0
            return (fragment[0].toInt() and 0xFF) to whole
        }
    }
}
