// Part of the stand-in for the SDK's native network library (see ThingNetworkApi): its callbacks.
package com.calverex.smart.android.device.callback

/** A UDP or TCP download: its start (size), progress (percent 0..100, KB/s) and end (path or error). */
interface ClientFileTransferCallback {
  fun onStart(fileId: String?, fileSize: Long)
  fun onProgress(fileId: String, progress: Float, speed: Float)
  fun onCompletion(fileId: String, success: Boolean, message: String, errorCode: Int)
}

/** The phone's file server: a device takes (reqType 1) or gives (reqType 0) a file; status 0 is success. */
interface ProgressCallback {
  fun onStart(reqType: Int, fileName: String?, totalBytes: Long)
  fun onProgress(fileName: String?, progress: Int, currentBytes: Long, totalBytes: Long)
  fun onEnd(reqType: Int, fileName: String?, status: Int)
}

/** A datagram or frame from the device. */
interface UdpPackListener {
  fun onDataReceived(seq: Long, type: Int, data: ByteArray?, fromIp: String?, fromPort: Int)
  fun onError(sequence: Long, errorCode: Int, errorMessage: String?)
}

/** A send's sequence number and result (0 sent). */
fun interface SendUdpCallback {
  fun onResult(seq: Long, errorCode: Int)
}
