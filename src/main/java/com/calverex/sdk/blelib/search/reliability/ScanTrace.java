/*
 * Writes scan health events to logcat under one tag. Nothing is logged while scan observation is
 * disabled; failure, invariant and rate-window event types are always logged at warn level, and
 * all other types only when verbose mode is on, at debug level.
 */
package com.calverex.sdk.blelib.search.reliability;

import android.util.Log;

public final class ScanTrace {
    private static final String TAG = "ThingBleScan";
    private static volatile boolean verbose;
    private ScanTrace() { }
    /**
     * The flag is volatile, so a change made on any thread is seen by later record calls on other
     * threads.
     */
    public static void setVerbose(boolean enabled) { verbose = enabled; }
    public static void record(ScanHealthEvent event) {
        if (!ScanObservationControl.isEnabled()) return;
        boolean important = event.getEventType() == ScanEventType.ATTEMPT_FAILED
                || event.getEventType() == ScanEventType.ATTEMPT_STOP_FAILED
                || event.getEventType() == ScanEventType.INVARIANT_VIOLATION
                || event.getEventType() == ScanEventType.RATE_WINDOW_RISK
                || event.getEventType() == ScanEventType.RATE_WINDOW_EXCEEDED
                || event.getEventType() == ScanEventType.PI_START_FAILED
                || event.getEventType() == ScanEventType.PI_STOP_FAILED;
        if (!important && !verbose) return;
        String message = "event=" + event.getEventType()
                + " channel=" + event.getChannel()
                + " attempt=" + event.getAttemptId()
                + " generation=" + event.getGeneration()
                + " lifecycle=" + event.getLifecycle()
                + " error=" + event.getPlatformErrorCode()
                + " reason=" + event.getFailureReason()
                + " timing=" + event.getTimingBucket()
                + " callMs=" + event.getStartCallDurationMs()
                + " live=" + event.getKnownLiveWrapperCount();
        if (important) {
         Log.w(TAG, message);
         return;
        }
        Log.d(TAG, message);
    }
}
