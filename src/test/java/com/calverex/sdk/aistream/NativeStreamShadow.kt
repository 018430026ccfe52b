/*
 * A Robolectric shadow for ThingStreamManager, used by tests that list it in @Config. Connection,
 * session, send, event and listener calls are forwarded with their arguments to StreamTransport,
 * which keeps the per-connectId state. Log printer, entropy seed, timestamp provider and global
 * certificate verifier calls do nothing. isInAndroidSdk = false is needed because the shadowed
 * class is not part of the Android framework.
 */
package com.calverex.sdk.aistream

import aistream.StreamTransport
import com.calverex.smart.android.aistream.CertVerifier
import com.calverex.smart.android.aistream.ConnectionInfoProvider
import com.calverex.smart.android.aistream.LogPrinter
import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.aistream.ThingStreamListener
import com.calverex.smart.android.aistream.ThingStreamManager
import com.calverex.smart.android.aistream.TimestampProvider
import com.calverex.smart.android.aistream.business.SessionCreateRequest
import com.calverex.smart.android.aistream.data.StreamAudio
import com.calverex.smart.android.aistream.data.StreamFile
import com.calverex.smart.android.aistream.data.StreamImage
import com.calverex.smart.android.aistream.data.StreamText
import com.calverex.smart.android.aistream.data.StreamVideo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's shadow for ThingStreamManager's native methods: they run on the connection stand-in, StreamTransport. */
@Implements(value = ThingStreamManager::class, isInAndroidSdk = false)
class NativeStreamShadow {
  /**
   * These three setters are ignored, so logging, seeding and timestamps never reach the transport.
   */
  @Implementation fun setLogPrinter(printer: LogPrinter?) {}
  @Implementation fun injectEntropySeed(seed: ByteArray?) {}
  @Implementation fun setTimestampProvider(connectId: String?, provider: TimestampProvider?) {}
  /**
   * The provider is kept per connectId by StreamTransport rather than dropped like the setters
   * above.
   */
  @Implementation fun setConnectionInfoProvider(connectId: String?, provider: ConnectionInfoProvider?) =
    StreamTransport.setConnectionInfoProvider(connectId, provider)
  @Implementation fun connect(connectId: String?, info: ThingStreamConnectInfo?, listener: ThingStreamListener?, completion: ThingStreamManager.Completion?) =
    StreamTransport.connect(connectId, info, listener, completion)
  @Implementation fun disconnect(connectId: String?) = StreamTransport.disconnect(connectId)
  @Implementation fun reconnect(connectId: String?, info: ThingStreamConnectInfo?, completion: ThingStreamManager.Completion?) =
    StreamTransport.reconnect(connectId, info, completion)
  @Implementation fun clearAllStream() = StreamTransport.clearAllStream()
  @Implementation fun createSession(connectId: String?, request: SessionCreateRequest, completion: ThingStreamManager.SessionCompletion?) =
    StreamTransport.createSession(connectId, request, completion)
  @Implementation fun closeSession(connectId: String?, sessionId: String, reason: Int, completion: ThingStreamManager.Completion?) =
    StreamTransport.closeSession(connectId, sessionId, reason, completion)
  /**
   * All five typed sends go to one StreamTransport.send, and Kotlin chooses the overload from the
   * static type of data.
   */
  @Implementation fun sendTextData(id: String?, data: StreamText, completion: ThingStreamManager.Completion?) = StreamTransport.send(id, data, completion)
  @Implementation fun sendAudioData(id: String?, data: StreamAudio, completion: ThingStreamManager.Completion?) = StreamTransport.send(id, data, completion)
  @Implementation fun sendImageData(id: String?, data: StreamImage, completion: ThingStreamManager.Completion?) = StreamTransport.send(id, data, completion)
  @Implementation fun sendVideoData(id: String?, data: StreamVideo, completion: ThingStreamManager.Completion?) = StreamTransport.send(id, data, completion)
  @Implementation fun sendFileData(id: String?, data: StreamFile, completion: ThingStreamManager.Completion?) = StreamTransport.send(id, data, completion)
  /**
   * Every argument is forwarded, including the payload bytes and userData.
   */
  @Implementation fun sendEvent(id: String?, type: Int, eventId: String?, sessionId: String?, payload: ByteArray?, userData: String?,
                                completion: ThingStreamManager.Completion?) = StreamTransport.sendEvent(id, type, eventId, sessionId, payload, userData, completion)
  @Implementation fun addListener(connectId: String?, listener: ThingStreamListener?) = StreamTransport.addListener(connectId, listener)
  @Implementation fun removeListener(connectId: String?, listener: ThingStreamListener?) = StreamTransport.removeListener(connectId, listener)
  /**
   * Only pathInfo is forwarded; the path string is dropped.
   */
  @Implementation fun networkPathChanged(connectId: String?, pathInfo: Int, path: String?) = StreamTransport.networkPathChanged(connectId, pathInfo)
  @Implementation fun getConnectInfo(connectId: String?) = StreamTransport.getConnectInfo(connectId)
  @Implementation fun getConnectionId(connectId: String?) = StreamTransport.getConnectionId(connectId)
  @Implementation fun getState(connectId: String?) = StreamTransport.getState(connectId)
  /**
   * This is derived from getState and is true only when the state equals
   * StreamTransport.CONNECTED.
   */
  @Implementation fun isConnected(connectId: String?) = StreamTransport.getState(connectId) == StreamTransport.CONNECTED

  companion object {
    @JvmStatic @Implementation fun nativeSetGlobalCertVerifier(verifier: CertVerifier?) {}
  }
}
