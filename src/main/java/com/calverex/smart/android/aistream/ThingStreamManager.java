/*
 * Exposes a native streaming library through one shared instance, whose methods are mostly JNI
 * declarations keyed by connection, request or endpoint ids. The first static block loads the
 * library and registers the default CertVerifier with native code before creating the instance.
 * Errors from that block are printed and not rethrown, so native methods throw
 * UnsatisfiedLinkError later if loading failed. The Java event helpers all funnel into sendEvent
 * with a numeric event type, and setCertVerifier keeps the Java-side verifier in step with the
 * native one.
 */
package com.calverex.smart.android.aistream;

import com.calverex.smart.android.aistream.business.SessionCreateRequest;
import com.calverex.smart.android.aistream.data.StreamAudio;
import com.calverex.smart.android.aistream.data.StreamFile;
import com.calverex.smart.android.aistream.data.StreamImage;
import com.calverex.smart.android.aistream.data.StreamText;
import com.calverex.smart.android.aistream.data.StreamVideo;
import com.calverex.smart.android.aistream.helper.NativeLibraryLoader;

import java.util.Map;

public class ThingStreamManager {

    /**
     * Assigned at the end of the first static block, after the library is loaded and the verifier
     * is registered.
     */
    private static final ThingStreamManager instance;

    /**
     * Java-side copy returned by getCertVerifier; the native side receives its own reference
     * through nativeSetGlobalCertVerifier.
     */
    private static CertVerifier globalCertVerifier;

    static {
        // Android is detected by whether android.app.Application resolves; elsewhere
        // NativeLibraryLoader is expected to find the library.
        if (isAndroidRuntime()) {
            try {
                System.loadLibrary("network-android");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        } else {
            try {
                NativeLibraryLoader.load();
            } catch (Throwable e) {
                e.printStackTrace(System.err);
            }
        }

        // Must run after loading, because it is itself a native call; a failure is printed so
        // class initialization still completes.
        try {
            nativeSetGlobalCertVerifier(CertVerifier.getDefault());
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        }

        instance = new ThingStreamManager();
    }

    private static boolean isAndroidRuntime() {
        try {
            Class.forName("android.app.Application");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static ThingStreamManager getInstance() {
        return instance;
    }

    static {
        // Static blocks run in textual order, so this assignment happens after the instance
        // already exists.
        globalCertVerifier = CertVerifier.getDefault();
    }

    /**
     * Null resets to the default; the field is updated before the native call, so if that call
     * throws, getCertVerifier still reports the new verifier.
     */
    public static void setCertVerifier(CertVerifier verifier) {
        if (verifier == null) {
            verifier = CertVerifier.getDefault();
        }
        globalCertVerifier = verifier;
        nativeSetGlobalCertVerifier(verifier);
    }

    public static CertVerifier getCertVerifier() {
        return globalCertVerifier;
    }

    public native void enableDebugLog(boolean enable);

    public native void setLogFilePath(String logFilePath);

    public native void setLogPrinter(LogPrinter printer);

    public native void setConnectionInfoProvider(String connectId, ConnectionInfoProvider provider);

    public native void setTimestampProvider(String connectId, TimestampProvider provider);

    /**
     * Receives the session id, two name-to-integer maps and an error code from createSession.
     */
    public interface SessionCompletion {
        void onResult(String sessionId, Map<String, Integer> bindings, Map<String, Integer> values, int err);
    }

    public interface Completion {
        void onResult(int err);
    }

    public native int connect(String connectId, ThingStreamConnectInfo connectInfo, ThingStreamListener listener, Completion completion);

    public native int disconnect(String connectId);

    public native int reconnect(String connectId, ThingStreamConnectInfo connectInfo, Completion completion);

    public native void clearAllStream();

    public native void createSession(String connectId, SessionCreateRequest request, SessionCompletion completion);

    public native int sendTextData(String requestId, StreamText dataInfo, Completion completion);

    /**
     * Type 3 is the only helper that sends a payload.
     */
    public int sendEventOneShot(String endpointId, String eventId, String sessionId, byte[] packet, String userData, Completion completion) {
        return sendEvent(endpointId, 3, eventId, sessionId, packet, userData, completion);
    }

    /**
     * Type 0 with no payload.
     */
    public int sendEventStart(String endpointId, String eventId, String sessionId, String userData, Completion completion) {
        return sendEvent(endpointId, 0, eventId, sessionId, null, userData, completion);
    }

    /**
     * Makes no native call; it runs any completion synchronously with 0 and returns 0.
     */
    @Deprecated
    public int sendEventPayloadsEnd(String sessionId, String requestId, String dataId, int fragmentIndex, String payloadJson, Completion completion) {
        if (completion != null) {
            completion.onResult(0);
        }
        return 0;
    }

    /**
     * Type 2 with no payload.
     */
    public int sendEventEnd(String endpointId, String eventId, String sessionId, String userData, Completion completion) {
        return sendEvent(endpointId, 2, eventId, sessionId, null, userData, completion);
    }

    public native int sendAudioData(String requestId, StreamAudio dataInfo, Completion completion);

    public native int sendImageData(String requestId, StreamImage dataInfo, Completion completion);

    public native int sendVideoData(String requestId, StreamVideo dataInfo, Completion completion);

    public native int sendFileData(String requestId, StreamFile dataInfo, Completion completion);

    public native int addListener(String connectId, ThingStreamListener listener);

    public native void removeListener(String connectId, ThingStreamListener listener);

    public native void closeSession(String connectId, String sessionId, int closeReason, Completion completion);

    // eventType: 0 start, 2 end, 3 one-shot, 4 chat break
    public native int sendEvent(String endpointId, int eventType, String eventId, String sessionId, byte[] payload, String userData, Completion completion);

    /**
     * Type 4 with no payload.
     */
    public int sendEventChatBreak(String endpointId, String eventId, String sessionId, String userData, Completion completion) {
        return sendEvent(endpointId, 4, eventId, sessionId, null, userData, completion);
    }

    public native void networkPathChanged(String connectId, int pathInfo, String path);

    public native void injectEntropySeed(byte[] seed);

    public native ThingStreamConnectInfo getConnectInfo(String connectId);

    public native String getConnectionId(String connectId);

    public native int getState(String connectId);

    public native boolean isConnected(String connectId);

    public native double[] getFrequencyMagnitudesNative(byte[] pcm16le, int offsetBytes, int lengthBytes,
                                                        int sampleRate, int channels, int bitsPerSample, int maxPoints);

    public native byte[] resamplePcm(byte[] pcm16le, int fromRate, int toRate);

    /**
     * Shared by the static initializer and setCertVerifier to hand the verifier to native code.
     */
    private static native void nativeSetGlobalCertVerifier(CertVerifier verifier);
}
