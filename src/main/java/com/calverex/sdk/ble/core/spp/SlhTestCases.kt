/*
 * Builds scripted byte sequences for testing how a device parses SLH frames. Each index from 0 to
 * 22 maps to one MockStep whose chunks are meant to be written to the device in list order. Where
 * a description mentions a delay, the sender is expected to pause between chunks. Most frames come
 * from SlhFrameCodec.encode over payloads from a caller-supplied function, which receives the case
 * index so it can return a payload sized for that case. The cases cover frames joined together,
 * frames split apart, leading and inner junk bytes, tampered check bytes, fake sync bytes and
 * boundary lengths.
 */
package com.calverex.sdk.ble.core.spp

import com.calverex.sdk.bluetooth.SlhFrameCodec

object SlhTestCases {

    const val LOG_TAG = "SlhTestHelper"
    /**
     * Upper bound for the index check in createCase; it must equal the number of when branches (0
     * through 22).
     */
    const val CASE_COUNT = 23

    data class TestCase(val name: String, val description: String, val data: ByteArray)

    /**
     * Each entry in chunks is one separate write, and the expected parse result depends on the
     * chunks arriving in list order.
     */
    data class MockStep(val name: String, val description: String, val chunks: List<ByteArray>)

    /**
     * Throws IllegalArgumentException for any index outside 0..22 before building anything.
     * payloadSupplier may be called more than once for the same index, once per frame. Cases 14,
     * 20, 21 and 22 never call it.
     */
    fun createCase(index: Int, payloadSupplier: (Int) -> ByteArray): MockStep {
        require(index in 0 until CASE_COUNT) { "index must be in [0, $CASE_COUNT)" }

        return when (index) {
            0 -> MockStep(
                "1/23 Normal",
                "Normal complete SLH frame, device should parse 1 payload",
                listOf(SlhFrameCodec.encode(payloadSupplier(index)))
            )
            // Both frames go out in one chunk; frameB is copied at offset frameA.size so the two
            // frames sit back to back with no gap.
            1 -> {
                val frameA = SlhFrameCodec.encode(payloadSupplier(index))
                val frameB = SlhFrameCodec.encode(payloadSupplier(index))
                val out = ByteArray(frameA.size + frameB.size)
                frameA.copyInto(out, 0, 0, frameA.size)
                frameB.copyInto(out, frameA.size, 0, frameB.size)
                MockStep(
                    "",
                    "Two complete frames stuck together, device should parse 2 payloads",
                    listOf(out)
                )
            }
            2 -> {
                val frameA = SlhFrameCodec.encode(payloadSupplier(index))
                val frameB = SlhFrameCodec.encode(payloadSupplier(index))
                val frameC = SlhFrameCodec.encode(payloadSupplier(index))
                val out = ByteArray(frameA.size + frameB.size + frameC.size)
                frameA.copyInto(out, 0, 0, frameA.size)
                frameB.copyInto(out, frameA.size, 0, frameB.size)
                frameC.copyInto(out, frameA.size + frameB.size, 0, frameC.size)
                MockStep(
                    "",
                    "Three complete frames stuck together, device should parse 3 payloads",
                    listOf(out)
                )
            }
            // The cut after byte 3 leaves the first chunk holding only part of the header, so the
            // parser must buffer and wait.
            3 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                MockStep(
                    "4/23 Half-header",
                    "Send first 3 bytes of header, then remaining after delay, device should concatenate and parse 1 payload",
                    listOf(frame.copyOfRange(0, 3), frame.copyOfRange(3, frame.size))
                )
            }
            // splitPos is half the payload length plus 6, so the cut lands past the header and
            // inside the payload. For example, a 20-byte payload splits at byte 16, and an empty
            // payload splits at byte 6.
            4 -> {
                val payload = payloadSupplier(index)
                val frame = SlhFrameCodec.encode(payload)
                val splitPos = payload.size / 2 + 6
                MockStep(
                    "5/23 Half-payload",
                    "Header complete but only half payload sent, then remaining after delay, device should concatenate and parse 1 payload",
                    listOf(frame.copyOfRange(0, splitPos), frame.copyOfRange(splitPos, frame.size))
                )
            }
            // The first chunk is all but the last byte, and the last byte is the sum8 that arrives
            // later on its own.
            5 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                MockStep(
                    "6/23 Half-sum8",
                    "Complete header+payload but no sum8, then sum8 after delay, device should concatenate and parse 1 payload",
                    listOf(
                        frame.copyOfRange(0, frame.size - 1),
                        frame.copyOfRange(frame.size - 1, frame.size)
                    )
                )
            }
            // firstHalf uses integer division, so for a 15-byte frameB, 7 bytes ride along with
            // frameA and the remaining 8 follow in the second chunk.
            6 -> {
                val frameA = SlhFrameCodec.encode(payloadSupplier(index))
                val frameB = SlhFrameCodec.encode(payloadSupplier(index))
                val firstHalf = frameB.size / 2
                val stickyPart = ByteArray(frameA.size + firstHalf)
                frameA.copyInto(stickyPart, 0, 0, frameA.size)
                frameB.copyInto(stickyPart, frameA.size, 0, firstHalf)
                val remainPart = frameB.copyOfRange(firstHalf, frameB.size)
                MockStep(
                    "7/23 Sticky+Half",
                    "Complete frameA + first half of frameB sent together, then second half of frameB after delay, device should parse 2 payloads",
                    listOf(stickyPart, remainPart)
                )
            }
            // The junk bytes are left at their default value of zero, so none of them looks like
            // the 0x55 sync byte.
            7 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                val garbage = ByteArray(5)
                val out = ByteArray(garbage.size + frame.size)
                garbage.copyInto(out, 0, 0, garbage.size)
                frame.copyInto(out, garbage.size, 0, frame.size)
                MockStep(
                    "8/23 Leading-garbage",
                    "5 garbage bytes before frame, device should skip garbage and parse 1 payload",
                    listOf(out)
                )
            }
            // Four zero bytes go between the frames, so the parser must resync after frameA ends.
            8 -> {
                val frameA = SlhFrameCodec.encode(payloadSupplier(index))
                val frameB = SlhFrameCodec.encode(payloadSupplier(index))
                val garbage = ByteArray(4)
                val out = ByteArray(frameA.size + garbage.size + frameB.size)
                frameA.copyInto(out, 0, 0, frameA.size)
                garbage.copyInto(out, frameA.size, 0, garbage.size)
                frameB.copyInto(out, frameA.size + garbage.size, 0, frameB.size)
                MockStep(
                    "9/23 Inter-garbage",
                    "4 garbage bytes between two frames, device should skip garbage and parse 2 payloads",
                    listOf(out)
                )
            }
            9 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                // Tamper hdr_check field
                frame[5] = (frame[5].toInt() xor 0xFF).toByte()
                // XOR with 0xFF inverts every bit, so the tampered byte differs from the original
                // whatever its value; for example, 0x3C becomes 0xC3.
                MockStep(
                    "",
                    "hdr_check tampered, device should discard frame (parse 0 payloads)",
                    listOf(frame)
                )
            }
            10 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                // Tamper sum8 field
                frame[frame.size - 1] = (frame[frame.size - 1].toInt() xor 0xFF).toByte()
                MockStep(
                    "",
                    "sum8 tampered, device should discard frame (parse 0 payloads)",
                    listOf(frame)
                )
            }
            // The bad frame comes first in the same chunk, so the parser must drop it and still
            // find the good frame that follows.
            11 -> {
                val errorFrame = SlhFrameCodec.encode(payloadSupplier(index))
                // Tamper sum8 of first frame
                errorFrame[errorFrame.size - 1] =
                    (0xFF xor errorFrame[errorFrame.size - 1].toInt()).toByte()
                val normalFrame = SlhFrameCodec.encode(payloadSupplier(index))
                val mixed = ByteArray(errorFrame.size + normalFrame.size)
                errorFrame.copyInto(mixed, 0, 0, errorFrame.size)
                normalFrame.copyInto(mixed, errorFrame.size, 0, normalFrame.size)
                MockStep(
                    "",
                    "One sum8 error frame + one normal frame, device should discard first and parse second (1 payload)",
                    listOf(mixed)
                )
            }
            // Four extra bytes, starting with 0x55 0xAA, are appended inside the payload before
            // encoding, so the sync pattern sits within the frame body. The payload ends up 4
            // bytes longer than the supplier returned.
            12 -> {
                val payload = payloadSupplier(index)
                val injected = ByteArray(payload.size + 4)
                payload.copyInto(injected, 0, 0, payload.size)
                injected[payload.size] = 0x55.toByte()
                injected[payload.size + 1] = 0xAA.toByte()
                injected[payload.size + 2] = 0x00.toByte()
                injected[payload.size + 3] = 0x10.toByte()
                MockStep(
                    "13/23 Fake-sync",
                    "Payload contains 0x55 0xAA, device should not misjudge as new frame (parse 1 payload)",
                    listOf(SlhFrameCodec.encode(injected))
                )
            }
            // The frame is preceded by a run of five 0x55 bytes, so the parser must not lock on
            // until a 0x55 is followed by 0xAA.
            13 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                val prefix = ByteArray(5) { 0x55.toByte() }
                val out = ByteArray(prefix.size + frame.size)
                prefix.copyInto(out, 0, 0, prefix.size)
                frame.copyInto(out, prefix.size, 0, frame.size)
                MockStep(
                    "14/23 Multi-0x55",
                    "5 consecutive 0x55 followed by normal frame, device should sync correctly and parse 1 payload",
                    listOf(out)
                )
            }
            // Encodes an empty array directly, so the frame holds only its header and sum8.
            14 -> MockStep(
                "15/23 Empty-payload",
                "Frame with payload length 0, device should handle correctly (parse 1 empty payload)",
                listOf(SlhFrameCodec.encode(ByteArray(0)))
            )
            // One chunk per byte, so the number of chunks equals the frame size.
            15 -> {
                val frame = SlhFrameCodec.encode(payloadSupplier(index))
                val chunks = frame.map { byteValue -> byteArrayOf(byteValue) }
                MockStep(
                    "16/23 Byte-by-byte",
                    "Complete frame split into single bytes and sent one by one, test extreme half-packet",
                    chunks
                )
            }
            // Cases 16 to 19 differ only in their labels; the payload sizes named there come
            // entirely from payloadSupplier and are not checked here.
            16 -> {
                val payload = payloadSupplier(index)
                MockStep(
                    "17/23 Large-400",
                    "Large real encrypted payload (400 bytes), device should parse and decrypt correctly",
                    listOf(SlhFrameCodec.encode(payload))
                )
            }
            17 -> {
                val payload = payloadSupplier(index)
                MockStep(
                    "18/23 Large-512",
                    "Large real encrypted payload (512 bytes), device should parse and decrypt correctly",
                    listOf(SlhFrameCodec.encode(payload))
                )
            }
            18 -> {
                val payload = payloadSupplier(index)
                MockStep(
                    "19/23 Large-1000",
                    "Large real encrypted payload (1000 bytes), device should parse and decrypt correctly",
                    listOf(SlhFrameCodec.encode(payload))
                )
            }
            19 -> {
                val payload = payloadSupplier(index)
                MockStep(
                    "20/23 Large-2000",
                    "Large real encrypted payload (2000 bytes), device should parse and decrypt correctly",
                    listOf(SlhFrameCodec.encode(payload))
                )
            }
            20 -> {
                // Only the sync and the length header go out, with no payload
                val lengthHeader = SlhFrameCodec.packLength(0, 127, 255)
                // The step ends right after the header, so a parser that trusted the declared
                // length would keep waiting for bytes that never arrive.
                MockStep(
                    "21/23 Oversized-length",
                    "Header claims payload=32767 bytes (exceeds MAX), device should reject (parse 0 payloads)",
                    listOf(byteArrayOf(0x55, 0xAA.toByte()) + lengthHeader)
                )
            }
            // The single chunk holds only the two sync bytes, with no length header after them.
            21 ->
                MockStep(
                    "22/23 Incomplete-header",
                    "Only send 0x55 0xAA, no subsequent content, device should cache and wait without crash",
                    listOf(byteArrayOf(0x55, 0xAA.toByte()))
                )
            // Uses a fixed 3-byte payload instead of the supplier, then copies the frame ten
            // times, the i-th copy at offset frame.size * i. The combined array is exactly ten
            // frame lengths.
            22 -> {
                val smallPayload = byteArrayOf(1, 2, 3)
                val frame = SlhFrameCodec.encode(smallPayload)
                val combined = ByteArray(frame.size * 10)
                for (i in 0..9) {
                    frame.copyInto(combined, frame.size * i, 0, frame.size)
                }
                MockStep(
                    "",
                    "10 small frames stuck together and sent, device should parse 10 payloads",
                    listOf(combined)
                )
            }
            else -> throw IllegalArgumentException("invalid index: $index")
        }
    }
}
