/*
 * Process-wide record of whether the app is in the foreground and when it last went to the
 * background, on the elapsedRealtime clock. updateForeground stores a change and publishes an
 * APP_STATE_CHANGED event through ScanHealthDispatcher. snapshot copies the state plus the age
 * since the last background move into an immutable Snapshot. All access is synchronized on the
 * tracker.
 */
package com.calverex.sdk.blelib.search.reliability;

import android.os.SystemClock;

public final class ScanAppStateTracker {

    public static final long UNKNOWN_AGE_MS = -1L;

    public static final class Snapshot {

        private final boolean known;
        private final boolean foreground;
        private final long backgroundTransitionAgeMs;

        public Snapshot(boolean known, boolean foreground, long backgroundTransitionAgeMs) {
            this.known = known;
            this.foreground = foreground;
            this.backgroundTransitionAgeMs = backgroundTransitionAgeMs;
        }

        public long getBackgroundTransitionAgeMs() {
            return backgroundTransitionAgeMs;
        }

        public boolean isForeground() {
            return foreground;
        }

        public boolean isKnown() {
            return known;
        }

        /**
         * With maxAgeMs 1000, an age of 300 gives true, while 1000 or the -1 of an app never
         * backgrounded gives false.
         */
        public boolean isWithinBackgroundTransition(long maxAgeMs) {
            return known && backgroundTransitionAgeMs >= 0L && backgroundTransitionAgeMs < maxAgeMs;
        }
    }

    public static final class Holder {
        private static final ScanAppStateTracker INSTANCE = new ScanAppStateTracker();

        private Holder() {
        }
    }

    public static ScanAppStateTracker getInstance() {
        return Holder.INSTANCE;
    }

    private boolean known;
    private boolean foreground;
    private long lastBackgroundElapsedMs = -1L;

    private ScanAppStateTracker() {
    }

    private long ageFromBackground(long nowElapsedMs) {
        if (lastBackgroundElapsedMs == -1L) {
            return UNKNOWN_AGE_MS;
        }
        // Clamped so an event time earlier than the stored stamp gives 0, e.g. now 100 and last
        // 200, never a negative age.
        return Math.max(0L, nowElapsedMs - lastBackgroundElapsedMs);
    }

    public synchronized Snapshot snapshot() {
        return snapshot(SystemClock.elapsedRealtime());
    }

    public synchronized Snapshot snapshot(long nowElapsedMs) {
        return new Snapshot(known, foreground, ageFromBackground(nowElapsedMs));
    }

    public synchronized void updateForeground(boolean foreground) {
        updateForeground(foreground, SystemClock.elapsedRealtime());
    }

    public synchronized void updateForeground(boolean foreground, long eventElapsedMs) {
        // Once the state is known, a repeat of the same state is dropped and publishes nothing;
        // the very first report always goes through.
        if (known && this.foreground == foreground) {
            return;
        }

        known = true;
        this.foreground = foreground;
        // Only a move to background stamps the time; going to the foreground keeps the old stamp
        // so its age can be reported.
        if (!foreground) {
            lastBackgroundElapsedMs = eventElapsedMs;
        }

        // A foreground event reports how long the app was backgrounded, e.g. backgrounded at 5000
        // and foregrounded at 8000 gives 3000, or -1 if it never was; a background event reports
        // 0.
        ScanHealthDispatcher.getInstance().dispatch(ScanHealthEvent
                .builder(ScanEventType.APP_STATE_CHANGED, ScanChannel.CALLBACK_MAIN)
                .eventElapsedMs(eventElapsedMs)
                .foreground(true, foreground)
                .backgroundTransitionAgeMs(foreground ? ageFromBackground(eventElapsedMs) : 0L)
                .build());
    }
}
