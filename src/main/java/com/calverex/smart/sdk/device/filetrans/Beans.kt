package com.calverex.smart.sdk.device.filetrans

/** The channel a file command goes over. */
enum class CmdChannel { AP, LAN, UDP, TCP, BLE }

/** GET takes a file from the device, PUT gives it one. */
enum class ReqType { GET, PUT }

enum class Status { Begin, Working, Success, Failure }

/** How UDP and TCP downloads run: plain, or with the device resending lost blocks. */
enum class TransferMode(val value: Int) { Normal(0), Reliable(1) }

/** The device's AP as its 0x11 answer gives it: whether the command took, its SSID, and its state (1 on, 0 off). */
data class APInfo(val result: Boolean, val ssid: String, val state: Byte)

/** What the device can do (its 0x10 answer): the channels it takes files over and its largest file. */
data class DeviceCapabilities(val channels: List<CmdChannel>, val maxFileSize: Long)

data class Error(val code: Int, val message: String?)

/** A file on the device, or one to give it (the file under the base folder named by its id). */
data class FileInfoModel(val fileId: String, var fileName: String, val fileType: Int, val fileSize: Int)

/** Which of the device's files to list: one type, or all (0). */
data class FileRequest(val fileType: Int = 0)

/** The device's answer for one file: 0 done, else its error. */
data class FileResponse(val fileType: Int, val fileId: String, val code: Int)

interface FileServerListener {
    fun onStart(result: Boolean, message: String?)
    fun onStopped()
}

interface FileTransferListener {
    fun onFileTransfer(devId: String, fileStatusInfo: FileStatusInfo)
    fun onFinish(devId: String)
}

/** Whether a UDP or TCP transfer mode started (with a message when it did not), and its stop. */
interface UdpModeListener {
    fun onStart(result: Boolean, message: String?)
    fun onStopped()
}

/** The phone's file server and the device's AP, as AP mode callers gave them before FileTransferConfig. */
class ApModeConfig(
    val pskId: String?,
    val pskKey: String?,
    val httpPort: Int,
    val httpServerTimeout: Int,
    val udpSecureKey: String,
    val localUdpPort: Int,
    val remoteUdpPort: Int,
    val fileRemotePort: Int,
    val fileLocalPort: Int,
    val remoteIpAddress: String?,
)
