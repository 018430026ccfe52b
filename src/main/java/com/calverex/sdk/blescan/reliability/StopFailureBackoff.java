package com.calverex.sdk.blescan.reliability;

import com.calverex.sdk.blelib.search.reliability.ScanStopRetryBackoff;

/**
 * The arbiter's stop retry delays: ScanStopRetryBackoff's schedule, begun anew on reset. Once the
 * schedule is used up its last delay repeats, so a stop is never retried without a pause.
 */
final class StopFailureBackoff {
    private ScanStopRetryBackoff schedule = new ScanStopRetryBackoff();
    private long lastDelayMs;

    long nextDelayMs() {
        long delay = schedule.nextDelayMs();
        if (delay >= 0L) {
            lastDelayMs = delay;
        }
        return lastDelayMs;
    }

    void reset() {
        schedule = new ScanStopRetryBackoff();
        lastDelayMs = 0L;
    }
}
