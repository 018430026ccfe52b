package com.calverex.sdk.device

import com.alibaba.fastjson.JSON
import com.calverex.smart.sdk.device.filetrans.FileInfoModel
import com.calverex.smart.sdk.device.filetrans.FileRequest
import com.calverex.smart.sdk.device.filetrans.ReqType

/**
 * The file commands a device takes, over BLE (after the 0x8003 prefix), UDP, TCP or the AP session: one byte of
 * command, two of payload length (big-endian), then the payload as UTF-8 JSON. Commands: 0x02 list files
 * {"fileType"}, 0x10 abilities {}, 0x11 AP {"ap": on}, 0x12 give files (PUT) and 0x13 take files (GET) {"confirm",
 * "files"}, 0x14 delete files and 0x15 stop their transfers {"confirm", "files"}. The device answers with
 * the same command (BleTransferSession.PacketParser reads the answers).
 */
object CommandPacketBuilder {

    fun frame(cmd: Int, payload: Any): ByteArray {
        val body = JSON.toJSONString(payload).toByteArray(Charsets.UTF_8)
        return byteArrayOf(cmd.toByte(), (body.size shr 8).toByte(), body.size.toByte()) + body
    }

    private fun files(files: List<FileInfoModel>) = files.map {
        mapOf("fileId" to it.fileId, "fileName" to it.fileName, "fileType" to it.fileType, "fileSize" to it.fileSize)
    }

    object FileRequestEncoder {
        fun encodeDeviceAbilitiesRequest(): ByteArray = frame(0x10, emptyMap<String, Any>())

        fun encode(request: FileRequest): ByteArray = frame(0x02, mapOf("fileType" to request.fileType))

        /** Opens the device's AP. */
        fun encode(): ByteArray = encodeApControl(true)

        fun encodeApControl(on: Boolean): ByteArray = frame(0x11, mapOf("ap" to on))

        fun encodeFileRequest(reqType: ReqType, confirm: Boolean, files: List<FileInfoModel>): ByteArray =
            frame(if (reqType == ReqType.PUT) 0x12 else 0x13, mapOf("confirm" to confirm, "files" to files(files)))

        fun encodeDeleteRequest(confirm: Boolean, files: List<FileInfoModel>): ByteArray =
            frame(0x14, mapOf("confirm" to confirm, "files" to files(files)))

        fun encodeStopRequest(confirm: Boolean, files: List<FileInfoModel>): ByteArray =
            frame(0x15, mapOf("confirm" to confirm, "files" to files(files)))
    }
}
