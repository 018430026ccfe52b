/*
 * Steps through a fixed ladder of positive delays, with optional symmetric jitter, staying on the
 * last rung once reached; advance moves up one rung and reset returns to the first.
 */
package com.calverex.sdk.blescan.reliability;

public final class NoResultBackoff {
    private final long[] delaysMs;
    private final double jitterRatio;
    private int index;

    public NoResultBackoff(long[] delaysMs, double jitterRatio) {
        if (delaysMs == null || delaysMs.length == 0) {
            throw new IllegalArgumentException("delaysMs must not be empty");
        }
        if (jitterRatio < 0d || jitterRatio > 1d) {
            throw new IllegalArgumentException("jitterRatio must be in [0, 1]");
        }
        // Cloned before validation, so later changes to the caller's array cannot alter the
        // ladder.
        this.delaysMs = delaysMs.clone();
        for (long delay : this.delaysMs) {
            if (delay <= 0L) {
                throw new IllegalArgumentException("delay must be > 0");
            }
        }
        this.jitterRatio = jitterRatio;
    }

    public void reset() {
        index = 0;
    }

    public int getIndex() {
        return index;
    }

    public long getBaseDelayMs() {
        return delaysMs[index];
    }

    public long currentDelayMs(ScanJitterSource jitterSource) {
        long base = delaysMs[index];
        if (jitterRatio == 0d || jitterSource == null) {
            return base;
        }
        // Units are clamped to [-1, 1]; with base 1000 and ratio 0.2 the delay stays within 800 to
        // 1200, and a unit of 0.5 gives 1100.
        double unit = Math.max(-1d, Math.min(1d, jitterSource.nextUnit()));
        double factor = 1d + unit * jitterRatio;
        return Math.max(0L, Math.round(base * factor));
    }

    public void advance() {
        // At the last rung advance does nothing, so the index never runs past the array.
        if (index < delaysMs.length - 1) {
            index++;
        }
    }
}
