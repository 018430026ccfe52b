/*
 * Hands out stop-retry delays in order from a fixed list, defaulting to 100, 500 and 2000 ms, then
 * returns -1 on every later call; there is no reset, so each retry sequence needs a new instance.
 */
package com.calverex.sdk.blelib.search.reliability;

/**
 * Stop retry schedule; nextDelayMs returns -1 once all delays are used up.
 */
public final class ScanStopRetryBackoff {
    private static final long[] DEFAULT_DELAYS_MS = { 100L, 500L, 2_000L };

    private final long[] delaysMs;
    private int index;

    public ScanStopRetryBackoff() {
        this(DEFAULT_DELAYS_MS);
    }

    public ScanStopRetryBackoff(long[] delaysMs) {
        if (delaysMs == null || delaysMs.length == 0) {
            throw new IllegalArgumentException("delaysMs must not be empty");
        }
        // Copied so later changes to the caller's array cannot alter the schedule; negatives are
        // rejected because -1 marks exhaustion.
        this.delaysMs = delaysMs.clone();
        for (long delay : this.delaysMs) {
            if (delay < 0) {
                throw new IllegalArgumentException("delayMs must be >= 0");
            }
        }
    }

    public long nextDelayMs() {
        if (index >= delaysMs.length) {
            return -1L;
        }
        return delaysMs[index++];
    }
}
