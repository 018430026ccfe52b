package com.calverex.smart.sdk.device.filetrans

data class UdpModeConfig
/**
 * Model information for udp file transport
 *
 * @param aesKey                 The AES key.
 * @param fileDir                The file path of the file.
 * @param localUdpPort           The UDP port for sending messages on Mobile Terminal.
 * @param remoteIpAddress        The IP address of Device.
 * @param remoteUdpPort          The UDP port of Device.
 * @param timeout                Communication timeout, default 30.
 */constructor(
    var aesKey: String,
    var remoteIpAddress: String,
    var remoteUdpPort: Int,
    var localUdpPort: Int,
    var fileDir: String,
    var timeout: Int = 30,
    var networkHandle: Long = 0L
) {
    // Compares the same constructor properties the generated hashCode uses, so equal objects still
    // hash alike.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Data classes are final, so this accepts only another UdpModeConfig and rejects null.
        if (javaClass != other?.javaClass) return false

        other as UdpModeConfig

        // For two Strings this gives the same result as ==, comparing characters.
        if (!aesKey.contentEquals(other.aesKey)) return false
        if (remoteIpAddress != other.remoteIpAddress) return false
        if (remoteUdpPort != other.remoteUdpPort) return false
        if (localUdpPort != other.localUdpPort) return false
        if (fileDir != other.fileDir) return false
        if (timeout != other.timeout) return false
        return networkHandle == other.networkHandle
    }
}
