package com.calverex.smart.sdk.device.filetrans

/**
 * Properties are var, so equals and hashCode change if a field is modified after the object is
 * stored in a hashed collection.
 */
data class TcpModeConfig
/**
 * Model information for tcp file transport
 *
 * @param aesKey The AES key.
 * @param fileDir The file path of the file.
 * @param remoteIpAddress The IP address of Device.
 * @param remotePort The IP port of Device.
 * @param timeout Timeout, default 30.
 */(
    var aesKey: String,
    var remoteIpAddress: String,
    var remotePort: Int,
    var fileDir: String,
    var timeout: Int = 30,
    var networkHandle: Long = 0L
)
