/*
 * Reassembles frames from a byte stream that may arrive in arbitrary chunks. parseFrames appends
 * each chunk to a fixed byte buffer, then runs a state machine through the sync bytes 0x55 0xAA, a
 * four-byte header checked by SlhFrameCodec, the payload, and a one-byte sum. Parser state lives
 * in fields, so a frame split across calls resumes where it stopped. A payload that passes the sum
 * check and has at least one byte goes to packReceiver.decode, and any non-null result is
 * returned. reset drops both the buffered bytes and any half-read frame.
 */
package com.calverex.sdk.ble.core.spp

import com.calverex.sdk.ble.core.packet.bean.Ret
import com.calverex.sdk.bluetooth.PackReceiver
import com.calverex.sdk.bluetooth.SlhFrameCodec
import com.calverex.smart.android.common.utils.L
import kotlin.math.min

class RingPackReceiver(
    val packReceiver: PackReceiver,
    bufferSize: Int = DEFAULT_BUFFER_SIZE,
) {

    /**
     * Unread bytes lie in buffer from readPos up to, but not including, writePos.
     */
    val buffer = ByteArray(bufferSize)
    var writePos = 0
    var readPos = 0

    var state = State.FIND_SYNC_H
    val header = IntArray(4)
    var headerPos = 0
    var payloadLength = 0
    var payloadBuf: ByteArray? = null
    var payloadPos = 0
    /**
     * Running sum of every frame byte from the last 0x55 through the payload, and only its low 8
     * bits are compared. For example, 0x55 + 0xAA = 0xFF, and a following header byte 0x01 makes
     * 0x100, which is compared as 0x00.
     */
    var checksum = 0

    enum class State {
        FIND_SYNC_H,
        FIND_SYNC_L,
        READ_HEADER,
        READ_PAYLOAD,
        READ_SUM8,
    }

    fun appendData(data: ByteArray) {
        // A chunk larger than the whole buffer can never fit, so it is dropped together with all
        // buffered bytes and the half-read frame.
        if (data.size > buffer.size) {
            L.e(
                TAG,
                "single chunk exceeds buffer capacity! dataLen=${data.size}, bufferSize=${buffer.size}",
            )
            reset()
            return
        }

        // Compaction is tried first, and everything is discarded only if the chunk still does not
        // fit.
        if (data.size > buffer.size - writePos) {
            compactBuffer()

            if (data.size > buffer.size - writePos) {
                L.e(
                    TAG,
                    "buffer overflow! dataLen=${data.size}, " +
                            "bufferRemaining=${buffer.size - writePos}, discarding old data",
                )
                // reset sets writePos to 0, so the chunk below is then copied to the start of the
                // buffer.
                reset()
            }
        }

        System.arraycopy(data, 0, buffer, writePos, data.size)
        writePos += data.size
    }

    /**
     * Returns 0..255 so comparisons with 0x55 and 0xAA and the checksum see unsigned values; the
     * caller must first check that bytesRemaining() is positive.
     */
    fun readByte(): Int = buffer[readPos++].toInt() and 0xFF

    fun bytesRemaining(): Int = writePos - readPos

    fun reset() {
        writePos = 0
        readPos = 0
        state = State.FIND_SYNC_H
        headerPos = 0
        payloadLength = 0
        payloadBuf = null
        payloadPos = 0
        checksum = 0
    }

    fun parseFrames(data: ByteArray): List<Ret> {
        appendData(data)

        val results = ArrayList<Ret>()

        // Every branch either consumes bytes or moves to a state that will, so the loop ends only
        // once all appended bytes are consumed.
        while (bytesRemaining() > 0) {
            when (state) {
                State.FIND_SYNC_H -> {
                    val byte = readByte()
                    if (byte == 0x55) {
                        checksum = byte
                        state = State.FIND_SYNC_L
                    }
                }

                State.FIND_SYNC_L -> {
                    val byte = readByte()
                    when (byte) {
                        // A run of 0x55 bytes keeps waiting for 0xAA and restarts the checksum at
                        // the latest 0x55.
                        0x55 -> {
                            checksum = byte
                        }

                        0xAA -> {
                            checksum += byte
                            headerPos = 0
                            state = State.READ_HEADER
                        }

                        else -> {
                            // The mismatching byte is consumed here and is not tested again as a
                            // possible 0x55.
                            state = State.FIND_SYNC_H
                        }
                    }
                }

                State.READ_HEADER -> {
                    // The header may span several calls, and headerPos holds how many of its four
                    // bytes are already stored.
                    val need = min(4 - headerPos, bytesRemaining())
                    repeat(need) {
                        val byte = readByte()
                        header[headerPos++] = byte
                        checksum += byte
                    }
                    if (headerPos == 4) {
                        val ver = header[0]
                        val lenH = header[1]
                        val lenL = header[2]
                        val hdr = header[3]

                        // The four header bytes are already consumed, so after a failure the
                        // search for 0x55 resumes after them.
                        if (!SlhFrameCodec.verify(ver, lenH, lenL, hdr)) {
                            L.e(
                                TAG,
                                "hdr_check verify failed, " +
                                        "ver=0x${toHex(ver)}, lenH=0x${toHex(lenH)}, lenL=0x${toHex(lenL)}, hdr=0x${toHex(hdr)}, discarding",
                            )
                            state = State.FIND_SYNC_H
                            continue
                        }

                        val len = SlhFrameCodec.computeLength(lenH, lenL)
                        payloadLength = len

                        if (len < 0 || len > 4096) {
                            L.e(TAG, "invalid payload length=$len, discarding")
                            state = State.FIND_SYNC_H
                            continue
                        }

                        // An empty payload goes straight to the sum byte; it is still checked
                        // there, but nothing is decoded for it.
                        if (len == 0) {
                            payloadBuf = ByteArray(0)
                            payloadPos = 0
                            state = State.READ_SUM8
                        } else {
                            payloadBuf = ByteArray(len)
                            payloadPos = 0
                            state = State.READ_PAYLOAD
                        }
                    }
                }

                State.READ_PAYLOAD -> {
                    val buf = payloadBuf
                    if (buf == null) {
                        state = State.FIND_SYNC_H
                        continue
                    }

                    // Copies only what this chunk holds, and the rest of the payload arrives in
                    // later calls.
                    val need = min(payloadLength - payloadPos, bytesRemaining())
                    System.arraycopy(buffer, readPos, buf, payloadPos, need)
                    for (i in readPos until readPos + need) {
                        checksum += buffer[i].toInt() and 0xFF
                    }
                    readPos += need
                    payloadPos += need

                    if (payloadPos == payloadLength) {
                        state = State.READ_SUM8
                    }
                }

                State.READ_SUM8 -> {
                    val sum8Byte = readByte()
                    val expected = checksum and 0xFF

                    // On a mismatch the frame is dropped, and scanning restarts at the byte after
                    // the sum byte.
                    if (sum8Byte != expected) {
                        L.w(
                            TAG,
                            "sum8 verify failed, " +
                                    "expected=0x${toHex(expected)}, got=0x${toHex(sum8Byte)}, payloadLen=$payloadLength, discarding",
                        )
                        payloadBuf = null
                        state = State.FIND_SYNC_H
                        continue
                    }

                    // This check fails for a zero-length frame, which reaches the error log rather
                    // than decode.
                    val frameBuf = payloadBuf
                    if (frameBuf != null && frameBuf.isNotEmpty()) {
                        // 如果本frame的数据包后面还有数据包的数据下标，打印出该frame封包的pack数量
                        if (bytesRemaining() > 0) {
                            L.w(
                                TAG,
                                "-------------multi packet ,parseDataReceived frame size: " + data.size + " pitch size:  " + frameBuf.size
                            )
                        }
                        //封包逻辑处理
                        val ret = packReceiver.decode(frameBuf)
                        // A null result from decode is skipped without affecting later frames.
                        if (ret != null) {
                            results.add(ret)
                        }
                    } else {
                        L.e(TAG, "frame payloadBuf is null, payloadLen=$payloadLength")
                    }

                    payloadBuf = null
                    state = State.FIND_SYNC_H
                }
            }
        }

        // Because the loop drains every byte, this always leaves both positions at 0, and a
        // partial frame survives only in header, payloadBuf and the state fields.
        compactBuffer()
        return results
    }

    /**
     * 将 buffer 中的剩余未消费数据移到起始位置，腾出空间。
     */
    fun compactBuffer() {
        // A readPos of 0 means nothing has been consumed, so there is nothing to move.
        if (readPos == 0) return
        val remaining = bytesRemaining()
        if (remaining > 0) {
            System.arraycopy(buffer, readPos, buffer, 0, remaining)
        }
        writePos = remaining
        readPos = 0
    }

    fun toHex(value: Int): String {
        val hex = CharArray(2)
        // Only the low byte is printed, as two upper-case digits; for example, 0x1AB gives "AB".
        hex[0] = HEX_DIGITS[(value and 0xFF) shr 4]
        hex[1] = HEX_DIGITS[value and 0x0F]
        return String(hex)
    }

    companion object {
        const val TAG = "RingPackReceiver"

        const val DEFAULT_BUFFER_SIZE = 8192

        val HEX_DIGITS = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
        )
    }
}
