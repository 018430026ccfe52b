/*
 * Turns a raw answer frame into a Packet. PacketParser checks the three-byte header, reads the
 * JSON payload, and maps it to a bean according to the command byte.
 */
package com.calverex.sdk.device.filetrans

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.smart.sdk.device.filetrans.APInfo
import com.calverex.smart.sdk.device.filetrans.CmdChannel
import com.calverex.smart.sdk.device.filetrans.DeviceCapabilities
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileResponse

/** A device's answers to the file commands (format in CommandPacketBuilder). */
object BleTransferSession {

    class Packet(private val cmd: Byte, private val payload: Any?) {
        fun cmd(): Byte = cmd
        fun payload(): Any? = payload
    }

    object PacketParser {
        /** The command and its answer as a bean: abilities, AP info, the file list, or the per-file responses. */
        fun parse(data: ByteArray): Packet {
            require(data.size >= 3) { "frame too short: ${data.size}" }
            // Payload length is an unsigned big-endian 16-bit value; bytes 0x01 0x2C give 300.
            val length = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
            // Bytes past the declared length are ignored.
            require(data.size >= 3 + length) { "frame cut: $length > ${data.size - 3}" }
            // A JSON "null" payload becomes an empty object, so the getters below return their
            // defaults.
            val json = JSON.parseObject(String(data, 3, length, Charsets.UTF_8)) ?: JSONObject()
            val cmd = data[0]
            val payload: Any? = when (cmd.toInt() and 0xFF) {
                // A channel name that CmdChannel does not define makes valueOf throw
                // IllegalArgumentException.
                0x10 -> DeviceCapabilities(json.getJSONArray("channels").orEmpty().map { CmdChannel.valueOf(it.toString()) },
                    json.getLongValue("maxFileSize"))
                0x11 -> APInfo(json.getBooleanValue("result"), json.getString("ssid") ?: "", json.getIntValue("state").toByte())
                0x02 -> json.files().map {
                    FileInfoModel(it.getString("fileId"), it.getString("fileName") ?: "", it.getIntValue("fileType"), it.getIntValue("fileSize"))
                }
                // All four file commands share one answer shape: a code for each file.
                0x12, 0x13, 0x14, 0x15 -> json.files().map { FileResponse(it.getIntValue("fileType"), it.getString("fileId"), it.getIntValue("code")) }
                else -> json
            }
            return Packet(cmd, payload)
        }

        /**
         * A missing "files" array gives an empty list. An element that is not an object throws
         * ClassCastException.
         */
        private fun JSONObject.files() = getJSONArray("files").orEmpty().map { it as JSONObject }
    }
}
