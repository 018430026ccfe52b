/*
 * Sliding-window limiter over start timestamps: at most maxStarts entries may lie within the last
 * windowMs on a caller-supplied elapsed clock. tryAcquire records a start, and when enforce is
 * false it records one even over the limit while still reporting wouldLimit. inspect and size only
 * prune, and every public method is synchronized on the gate.
 */
package com.calverex.sdk.blescan.reliability;

import java.util.ArrayDeque;
import java.util.Deque;

public final class CallbackStartGate {
    public static final class Decision {
        private final boolean allowed;
        private final boolean wouldLimit;
        private final long nextAllowedElapsedMs;
        private final int startsInWindow;

        public Decision(
                boolean allowed,
                boolean wouldLimit,
                long nextAllowedElapsedMs,
                int startsInWindow
        ) {
            this.allowed = allowed;
            this.wouldLimit = wouldLimit;
            this.nextAllowedElapsedMs = nextAllowedElapsedMs;
            this.startsInWindow = startsInWindow;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean wouldLimit() {
            return wouldLimit;
        }

        public long getNextAllowedElapsedMs() {
            return nextAllowedElapsedMs;
        }

        public int getStartsInWindow() {
            return startsInWindow;
        }
    }

    private final int maxStarts;
    private final long windowMs;
    private final Deque<Long> starts = new ArrayDeque<>();

    public CallbackStartGate(int maxStarts, long windowMs) {
        if (maxStarts <= 0) {
            throw new IllegalArgumentException("maxStarts must be > 0");
        }
        if (windowMs <= 0L) {
            throw new IllegalArgumentException("windowMs must be > 0");
        }
        this.maxStarts = maxStarts;
        this.windowMs = windowMs;
    }

    private void prune(long nowElapsedMs) {
        long cutoff = nowElapsedMs - windowMs;
        // Entries exactly windowMs old are dropped, so the window is (now - windowMs, now];
        // pruning from the head relies on times being added in nondecreasing order.
        while (!starts.isEmpty() && starts.peekFirst() <= cutoff) {
            starts.removeFirst();
        }
    }

    public synchronized Decision tryAcquire(long nowElapsedMs, boolean enforce) {
        prune(nowElapsedMs);
        boolean wouldLimit = starts.size() >= maxStarts;
        // Example: maxStarts 3, windowMs 1000, starts at 100, 400 and 700, now 900: limited, and
        // the next allowed time is 1100, when the entry at 100 is pruned.
        long nextAllowed = wouldLimit
                ? starts.peekFirst() + windowMs
                : nowElapsedMs;
        // With enforce false the start is recorded anyway, so the deque can hold more than
        // maxStarts and later limits persist longer.
        if (!wouldLimit || !enforce) {
            starts.addLast(nowElapsedMs);
        }
        return new Decision(
                !wouldLimit || !enforce,
                wouldLimit,
                nextAllowed,
                starts.size()
        );
    }

    public synchronized Decision inspect(long nowElapsedMs) {
        prune(nowElapsedMs);
        boolean wouldLimit = starts.size() >= maxStarts;
        return new Decision(
                !wouldLimit,
                wouldLimit,
                wouldLimit ? starts.peekFirst() + windowMs : nowElapsedMs,
                starts.size()
        );
    }

    public synchronized int size(long nowElapsedMs) {
        prune(nowElapsedMs);
        return starts.size();
    }

    public synchronized void clear() {
        starts.clear();
    }
}
