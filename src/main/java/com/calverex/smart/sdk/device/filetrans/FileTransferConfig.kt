/*
 * Holds the fixed connection settings for a file transfer: the PSK identity and key, the HTTP
 * server port and timeout, a UDP key, local and remote ports, the remote IP address and a network
 * handle. The constructor is private, so instances come only from the nested Builder. Each chained
 * setter overwrites one field and returns the same builder. build() then copies the current values
 * into a new config, and any field never set keeps the builder's default.
 */
package com.calverex.smart.sdk.device.filetrans

class FileTransferConfig private constructor(
    val pskId: String?,
    val pskKey: String?,
    val httpPort: Int,
    val httpServerTimeout: Int,
    val udpSecureKey: String,
    val localUdpPort: Int,
    val remoteUdpPort: Int,
    val fileRemotePort: Int,
    val fileLocalPort: Int,
    val tcpRemotePort: Int,
    val remoteIpAddress: String?,
    val networkHandle: Long
) {
    /**
     * build() can be called more than once; each call takes a snapshot, so setter calls made
     * afterwards don't alter configs already built.
     */
    class Builder{
        private var pskId: String? = null
        private var pskKey: String? = null
        /**
         * Apply when httpPort or httpServerTimeout is never called; the timeout is passed through
         * as a bare Int with no unit attached here.
         */
        private var httpPort: Int = 7443
        private var httpServerTimeout: Int = 1200
        private var udpSecureKey: String = ""
        /**
         * With defaults 7443 and 7665 to 7669, all six ports start with different numbers, so
         * leaving them unset gives no two endpoints the same port.
         */
        private var localUdpPort: Int = 7666
        private var remoteUdpPort: Int = 7667
        private var fileRemotePort: Int = 7668
        private var fileLocalPort: Int = 7665
        private var tcpRemotePort:Int = 7669
        private var remoteIpAddress:String? = null
        private var networkHandle:Long = 0L

        fun pskId(v: String?): Builder { pskId = v; return this }
        fun pskKey(v: String?): Builder { pskKey = v; return this }
        fun httpPort(v: Int): Builder { httpPort = v; return this }
        fun httpServerTimeout(v: Int): Builder { httpServerTimeout = v; return this }
        fun udpSecureKey(v: String): Builder { udpSecureKey = v; return this }
        fun localUdpPort(v: Int): Builder { localUdpPort = v; return this }
        fun remoteUdpPort(v: Int): Builder { remoteUdpPort = v; return this }
        fun fileRemotePort(v: Int): Builder { fileRemotePort = v; return this }
        fun fileLocalPort(v: Int): Builder { fileLocalPort = v; return this }
        fun tcpRemotePort(v: Int): Builder { tcpRemotePort = v; return this }
        fun remoteIpAddress(v:String?): Builder { remoteIpAddress = v; return this }
        fun networkHandle(v:Long): Builder { networkHandle = v; return this }

        /**
         * Arguments are positional and must follow the constructor's order; several are Int ports,
         * so swapping two would still compile but silently misroute traffic.
         */
        fun build() = FileTransferConfig(
            pskId, pskKey, httpPort, httpServerTimeout,
            udpSecureKey, localUdpPort, remoteUdpPort,
            fileRemotePort, fileLocalPort, tcpRemotePort,
            remoteIpAddress, networkHandle
        )
    }
}
