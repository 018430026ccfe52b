/*
 * Counts this process's scan starts, stops and rejected starts over a sliding window of
 * elapsed-realtime milliseconds, and raises rate-risk events when starts pile up. Each start is
 * appended to rawStarts and indexed in ongoing by channel and id. A stop moves it from ongoing
 * into completedStarts, while a rejected start only drops it from ongoing, so it still counts as a
 * raw start. The recording and snapshot methods prune expired starts and build a Snapshot of
 * per-channel counts under the instance monitor. When the combined raw count reaches or passes the
 * threshold, recordStart queues a health event and publishes it after leaving the lock, with one
 * thread draining the queue at a time.
 */
package com.calverex.sdk.blelib.search.reliability;

import android.app.Application;
import android.os.Build;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts scan start and stop operations of this process within a sliding time window.
 */
public final class ScanOperationLedger {

    /**
     * Length of the counting window; a start stays counted for strictly less than this many
     * milliseconds after it began.
     */
    public static final long DEFAULT_WINDOW_MS = 30_000L;
    /**
     * Combined raw start count that gives the first alert level; any count above it gives the
     * second.
     */
    public static final int AOSP_RISK_THRESHOLD = 5;
    /**
     * Age limit for a background transition; a start whose observed transition age is below it is
     * counted in the background-start tallies.
     */
    public static final long BACKGROUND_TRANSITION_WINDOW_MS = 10_000L;

    /**
     * Source for nextOperationId; the first id handed out is 1 and ids rise by one per call,
     * independent of the window or clear.
     */
    private final AtomicLong generatedOperationId = new AtomicLong();
    private final long windowMs;
    private final int riskThreshold;
    private final int uid;
    private final int pid;
    private final String processName;
    private final boolean publishRiskEvents;
    private final RiskEventPublisher riskEventPublisher;
    /**
     * Every recorded start, including ones later rejected, in append order; pruning only inspects
     * the head, so it relies on starts arriving with nondecreasing elapsed times.
     */
    private final Deque<Operation> rawStarts = new ArrayDeque<Operation>();
    /**
     * Starts whose stop was recorded; stops can arrive in any order, so pruning scans the whole
     * deque instead of stopping at the head.
     */
    private final Deque<Operation> completedStarts = new ArrayDeque<Operation>();
    /**
     * Starts with no stop or rejection yet; entries here are never pruned by time, so a start
     * whose stop is never recorded stays counted as ongoing until clear.
     */
    private final Map<OperationKey, Operation> ongoing = new HashMap<OperationKey, Operation>();
    /**
     * Events created under the lock but published only after it is released, in FIFO order.
     */
    private final Deque<ScanHealthEvent> pendingRiskEvents = new ArrayDeque<ScanHealthEvent>();
    /**
     * Highest alert level already published (0, 1 or 2); it suppresses repeat events until the raw
     * count falls below the threshold.
     */
    private int publishedRawAlertLevel;
    /**
     * Set while one thread runs drainRiskEvents, so other callers only enqueue and leave
     * publishing to that thread.
     */
    private boolean drainingRiskEvents;

    /**
     * Uses the default window and threshold, the calling process's uid, pid and resolved name, and
     * publishes events through the shared ScanHealthDispatcher.
     */
    public ScanOperationLedger() {
        this(DEFAULT_WINDOW_MS, AOSP_RISK_THRESHOLD, android.os.Process.myUid(), android.os.Process.myPid(),
                resolveProcessName(), true,
                new RiskEventPublisher() {
                    @Override
                    public void publish(ScanHealthEvent event) {
                        ScanHealthDispatcher.getInstance().dispatch(event);
                    }
                });
    }

    public ScanOperationLedger(long windowMs, int riskThreshold, int uid, int pid,
            boolean publishRiskEvents) {
        // Stores the process name as UNKNOWN and publishes through the shared
        // ScanHealthDispatcher.
        this(windowMs, riskThreshold, uid, pid, "UNKNOWN", publishRiskEvents);
    }

    public ScanOperationLedger(long windowMs, int riskThreshold, int uid, int pid,
            String processName, boolean publishRiskEvents) {
        this(windowMs, riskThreshold, uid, pid, processName, publishRiskEvents,
                new RiskEventPublisher() {
                    @Override
                    public void publish(ScanHealthEvent event) {
                        ScanHealthDispatcher.getInstance().dispatch(event);
                    }
                });
    }

    public ScanOperationLedger(long windowMs, int riskThreshold, int uid, int pid,
            String processName, boolean publishRiskEvents,
            RiskEventPublisher riskEventPublisher) {
        // A zero or negative window or threshold is rejected; uid and pid are stored without
        // checks.
        if (windowMs <= 0L || riskThreshold <= 0) {
            throw new IllegalArgumentException("invalid scan operation ledger");
        }
        if (riskEventPublisher == null) {
            throw new IllegalArgumentException("riskEventPublisher == null");
        }
        this.windowMs = windowMs;
        this.riskThreshold = riskThreshold;
        this.uid = uid;
        this.pid = pid;
        this.processName = processName == null || processName.length() == 0 ? "UNKNOWN" : processName;
        this.publishRiskEvents = publishRiskEvents;
        this.riskEventPublisher = riskEventPublisher;
    }

    /**
     * The Holder field is initialized on first access, so the process-wide instance is built by
     * the default constructor on the first call here.
     */
    public static ScanOperationLedger getInstance() {
        return Holder.INSTANCE;
    }

    public long nextOperationId() {
        return generatedOperationId.incrementAndGet();
    }

    /**
     * Samples the app state tracker at the same elapsed time used for the start, so the stored
     * background-transition age matches the recorded timestamp.
     */
    public Snapshot recordStart(ScanChannel channel, long operationId) {
        long elapsed = SystemClock.elapsedRealtime();
        ScanAppStateTracker.Snapshot state = ScanAppStateTracker.getInstance().snapshot(elapsed);
        return recordStart(channel, operationId, elapsed,
                new AppObservation(state.isKnown(), state.isForeground(), state.getBackgroundTransitionAgeMs()));
    }

    public Snapshot recordStartRejected(ScanChannel channel, long operationId) {
        return recordStartRejected(channel, operationId, SystemClock.elapsedRealtime());
    }

    public Snapshot recordStop(ScanChannel channel, long operationId) {
        return recordStop(channel, operationId, SystemClock.elapsedRealtime());
    }

    public Snapshot snapshot() {
        return snapshot(SystemClock.elapsedRealtime());
    }

    /**
     * Removes the start from ongoing but leaves it in rawStarts, so a rejected start still counts
     * against the rate window while no longer showing as ongoing; an unknown key changes neither
     * map.
     */
    public synchronized Snapshot recordStartRejected(ScanChannel channel, long operationId,
            long elapsedMs) {
        requireChannel(channel);
        ongoing.remove(new OperationKey(channel, operationId));
        prune(elapsedMs);
        Snapshot snapshot = snapshotLocked(elapsedMs);
        resetAlertLevelsIfNeeded(snapshot);
        return snapshot;
    }

    /**
     * Moves a matching ongoing start into completedStarts and stamps its stop time; a stop with an
     * unknown or already-stopped key adds nothing but still prunes and returns a fresh snapshot. A
     * completed entry is later dropped by its start time, not its stop time.
     */
    public synchronized Snapshot recordStop(ScanChannel channel, long operationId,
            long stopElapsedMs) {
        requireChannel(channel);
        Operation operation = ongoing.remove(new OperationKey(channel, operationId));
        if (operation != null) {
            operation.stopElapsedMs = stopElapsedMs;
            completedStarts.addLast(operation);
        }
        prune(stopElapsedMs);
        Snapshot snapshot = snapshotLocked(stopElapsedMs);
        resetAlertLevelsIfNeeded(snapshot);
        return snapshot;
    }

    /**
     * Pruning here means a plain read also discards expired starts, which changes what later calls
     * count.
     */
    public synchronized Snapshot snapshot(long elapsedMs) {
        prune(elapsedMs);
        return snapshotLocked(elapsedMs);
    }

    /**
     * The locked block records the start and may queue an event; publishing happens after the lock
     * is released, so a publisher never runs while the ledger's monitor is held and other threads
     * are not blocked by a slow publisher.
     */
    public Snapshot recordStart(ScanChannel channel, long operationId, long elapsedMs,
            AppObservation observation) {
        if (channel == null) {
            throw new IllegalArgumentException("channel == null");
        }
        Snapshot snapshot;
        boolean drain;
        synchronized (this) {
            prune(elapsedMs);
            // Resets the alert level from the count before this start is added, so a window that
            // had dropped below the threshold can trigger a fresh event. Example with threshold 5:
            // a count of 4 resets the level to 0, then this start makes 5 and yields a RISK event.
            resetAlertLevelsIfNeeded(snapshotLocked(elapsedMs));
            // A null observation is treated as unknown, which is never within the background
            // transition.
            AppObservation appObservation = observation == null
                    ? AppObservation.unknown() : observation;
            Operation operation = new Operation(channel, operationId, elapsedMs,
                    appObservation.known, appObservation.foreground,
                    appObservation.backgroundTransitionAgeMs,
                    appObservation.isWithinBackgroundTransition(BACKGROUND_TRANSITION_WINDOW_MS));
            rawStarts.addLast(operation);
            ongoing.put(new OperationKey(channel, operationId), operation);
            snapshot = snapshotLocked(elapsedMs);
            ScanHealthEvent riskEvent = createRiskEventIfNeeded(channel, operationId, elapsedMs,
                    appObservation, snapshot);
            if (riskEvent != null) {
                pendingRiskEvents.addLast(riskEvent);
            }
            // Drains even when this start produced no event if earlier events are still queued and
            // no other thread is already draining.
            drain = !pendingRiskEvents.isEmpty() && !drainingRiskEvents;
            if (drain) {
                drainingRiskEvents = true;
            }
        }
        if (drain) {
            drainRiskEvents();
        }
        return snapshot;
    }

    public synchronized void clear() {
        rawStarts.clear();
        completedStarts.clear();
        ongoing.clear();
        pendingRiskEvents.clear();
        publishedRawAlertLevel = 0;
    }

    /**
     * Returns null when publishing is off, observation is disabled, the count is below the
     * threshold, or the level has not risen past the last published one. With threshold 5: the 5th
     * start in the window yields RATE_WINDOW_RISK, the 6th RATE_WINDOW_EXCEEDED, and the 7th and
     * later nothing until a reset.
     */
    private ScanHealthEvent createRiskEventIfNeeded(ScanChannel channel, long operationId,
            long elapsedMs, AppObservation observation, Snapshot snapshot) {
        int alertLevel = alertLevel(snapshot.rawCombinedStartCount30s);
        if (!publishRiskEvents
                || !ScanObservationControl.isEnabled()
                || alertLevel == 0
                || alertLevel <= publishedRawAlertLevel) {
            return null;
        }
        // Recorded before the event is published, so later starts see the level as already raised
        // even if the publisher throws.
        publishedRawAlertLevel = alertLevel;
        return ScanHealthEvent.builder(alertLevel == 1 ? ScanEventType.RATE_WINDOW_RISK
                        : ScanEventType.RATE_WINDOW_EXCEEDED, channel)
                .attemptId(operationId)
                .eventElapsedMs(elapsedMs)
                .foreground(observation.known, observation.foreground)
                .backgroundTransitionAgeMs(observation.backgroundTransitionAgeMs)
                .process(uid, pid, processName)
                .rateWindow(snapshot.rawCount(channel), snapshot.rawCombinedStartCount30s,
                        snapshot.completedCount(channel), snapshot.completedCombinedStartCount30s,
                        snapshot.ongoingCombinedCount, snapshot.callbackStartsWithinBackground10s30s,
                        snapshot.piStartsWithinBackground10s30s,
                        snapshot.startsWithinBackground10s30s)
                .failureReason(ScanFailureReason.RATE_LIMITED)
                .suggestedAction(ScanSuggestedAction.RETRY_LATER)
                .build();
    }

    private int alertLevel(int count) {
        if (count > riskThreshold) {
            return 2;
        }
        if (count == riskThreshold) {
            return 1;
        }
        return 0;
    }

    /**
     * Strict less-than: a count sitting exactly at the threshold keeps the level, so the RISK
     * event is not emitted again while the window hovers there.
     */
    private void resetAlertLevelsIfNeeded(Snapshot snapshot) {
        if (snapshot.rawCombinedStartCount30s < riskThreshold) {
            publishedRawAlertLevel = 0;
        }
    }

    /**
     * Polls one event at a time under the lock and publishes it outside; the flag is cleared in
     * the same locked step that finds the queue empty, so an event enqueued concurrently is either
     * picked up by this loop or makes its own caller start a new drain.
     */
    private void drainRiskEvents() {
        while (true) {
            ScanHealthEvent event;
            synchronized (this) {
                event = pendingRiskEvents.pollFirst();
                if (event == null) {
                    drainingRiskEvents = false;
                    return;
                }
            }
            // A runtime failure from one publish is swallowed so the remaining queued events are
            // still published and the draining flag gets cleared.
            try {
                riskEventPublisher.publish(event);
            } catch (RuntimeException ignored) {
                // Publisher failures are ignored.
            }
        }
    }

    private void prune(long elapsedMs) {
        // A start is expired when it began at or before now minus the window. Example: with a
        // 30000 ms window, a start at 1000 is removed when now is 31000 but kept at 30999.
        long expiredBefore = elapsedMs - windowMs;
        while (!rawStarts.isEmpty() && rawStarts.peekFirst().startElapsedMs <= expiredBefore) {
            rawStarts.removeFirst();
        }
        for (Iterator<Operation> iterator = completedStarts.iterator();
                iterator.hasNext();) {
            if (iterator.next().startElapsedMs <= expiredBefore) {
                iterator.remove();
            }
        }
    }

    /**
     * Caller must hold the monitor. Counts CALLBACK_MAIN separately and puts every other channel
     * into the pending counts; background-transition tallies come only from raw starts.
     */
    private Snapshot snapshotLocked(long elapsedMs) {
        int rawCallback = 0;
        int rawPending = 0;
        int completedCallback = 0;
        int completedPending = 0;
        int ongoingCallback = 0;
        int ongoingPending = 0;
        int rawCallbackBackground = 0;
        int rawPendingBackground = 0;
        for (Operation operation : rawStarts) {
            if (operation.channel == ScanChannel.CALLBACK_MAIN) {
                rawCallback++;
                if (operation.withinBackgroundTransition) {
                    rawCallbackBackground++;
                }
            } else {
                rawPending++;
                if (operation.withinBackgroundTransition) {
                    rawPendingBackground++;
                }
            }
        }
        for (Operation operation : completedStarts) {
            if (operation.channel == ScanChannel.CALLBACK_MAIN) {
                completedCallback++;
            } else {
                completedPending++;
            }
        }
        for (Operation operation : ongoing.values()) {
            if (operation.channel == ScanChannel.CALLBACK_MAIN) {
                ongoingCallback++;
            } else {
                ongoingPending++;
            }
        }
        return new Snapshot(elapsedMs, uid, pid, processName,
                rawCallback, rawPending, completedCallback, completedPending,
                ongoingCallback, ongoingPending, rawCallbackBackground, rawPendingBackground);
    }

    private void requireChannel(ScanChannel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel == null");
        }
    }

    /**
     * Prefers Application.getProcessName on API 28 and later; otherwise reads /proc/self/cmdline
     * and keeps the text before the first NUL byte. Any IO or runtime failure, or an empty result,
     * falls back to UNKNOWN.
     */
    private static String resolveProcessName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String name = Application.getProcessName();
                if (name != null && name.length() > 0) {
                    return name;
                }
            }
            // Only one read of at most 256 bytes is made, so a longer name is cut at that length.
            byte[] bytes = new byte[256];
            try (FileInputStream input = new FileInputStream("/proc/self/cmdline")) {
                int read = input.read(bytes);
                if (read > 0) {
                    int end = 0;
                    while (end < read && bytes[end] != 0) {
                        end++;
                    }
                    String name = new String(bytes, 0, end, StandardCharsets.UTF_8).trim();
                    if (name.length() > 0) {
                        return name;
                    }
                }
            } catch (IOException ignored) {
            }
        } catch (RuntimeException ignored) {
        }
        return "UNKNOWN";
    }

    /** Process-local foreground observation sampled at operation start. */
    public static final class AppObservation {
        private final boolean known;
        private final boolean foreground;
        private final long backgroundTransitionAgeMs;

        public AppObservation(boolean known, boolean foreground,
                long backgroundTransitionAgeMs) {
            this.known = known;
            this.foreground = foreground;
            this.backgroundTransitionAgeMs = backgroundTransitionAgeMs;
        }

        public static AppObservation unknown() {
            return new AppObservation(false, false, -1L);
        }

        /**
         * True only with a known state and a non-negative age below the limit, so the unknown
         * observation's -1 age always fails. With a 10000 ms limit, age 9999 passes and 10000 does
         * not.
         */
        public boolean isWithinBackgroundTransition(long windowMs) {
            return known && backgroundTransitionAgeMs >= 0L
                    && backgroundTransitionAgeMs < windowMs;
        }
    }

    public interface RiskEventPublisher {
        void publish(ScanHealthEvent event);
    }

    /**
     * Pairs channel and id, so the same id on two channels tracks two separate operations; channel
     * is compared by identity and must be non-null, since hashCode dereferences it.
     */
    public static final class OperationKey {
        private final ScanChannel channel;
        private final long operationId;

        public OperationKey(ScanChannel channel, long operationId) {
            this.channel = channel;
            this.operationId = operationId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof OperationKey)) {
                return false;
            }
            OperationKey key = (OperationKey) other;
            return operationId == key.operationId && channel == key.channel;
        }

        @Override
        public int hashCode() {
            int result = channel.hashCode();
            result = 31 * result + (int) (operationId ^ (operationId >>> 32));
            return result;
        }
    }

    /**
     * Pruning and snapshots read only the channel, start time and background flag; stopElapsedMs
     * stays -1 until recordStop stamps it.
     */
    public static final class Operation {
        private final ScanChannel channel;
        private final long operationId;
        private final long startElapsedMs;
        private final boolean foregroundKnown;
        private final boolean foreground;
        private final long backgroundTransitionAgeMs;
        private final boolean withinBackgroundTransition;
        private long stopElapsedMs = -1L;

        public Operation(ScanChannel channel, long operationId, long startElapsedMs,
                boolean foregroundKnown, boolean foreground,
                long backgroundTransitionAgeMs, boolean withinBackgroundTransition) {
            this.channel = channel;
            this.operationId = operationId;
            this.startElapsedMs = startElapsedMs;
            this.foregroundKnown = foregroundKnown;
            this.foreground = foreground;
            this.backgroundTransitionAgeMs = backgroundTransitionAgeMs;
            this.withinBackgroundTransition = withinBackgroundTransition;
        }
    }

    public static final class Holder {
        private static final ScanOperationLedger INSTANCE = new ScanOperationLedger();

        private Holder() {
        }
    }

    /**
     * Immutable counts at one elapsed time; the combined fields are sums computed in the
     * constructor, and the 30s-suffixed counts cover whatever windowMs the ledger was built with.
     */
    public static final class Snapshot {
        private final long elapsedMs;
        private final int uid;
        private final int pid;
        private final String processName;
        private final int rawCallbackStartCount30s;
        private final int rawPiStartCount30s;
        private final int completedCallbackStartCount30s;
        private final int completedPiStartCount30s;
        private final int ongoingCallbackCount;
        private final int ongoingPiCount;
        private final int callbackStartsWithinBackground10s30s;
        private final int piStartsWithinBackground10s30s;
        private final int startsWithinBackground10s30s;
        private final int rawCombinedStartCount30s;
        private final int completedCombinedStartCount30s;
        private final int ongoingCombinedCount;

        public Snapshot(long elapsedMs, int uid, int pid, String processName,
                int rawCallbackStartCount30s, int rawPiStartCount30s,
                int completedCallbackStartCount30s, int completedPiStartCount30s,
                int ongoingCallbackCount, int ongoingPiCount,
                int callbackStartsWithinBackground10s30s,
                int piStartsWithinBackground10s30s) {
            this.elapsedMs = elapsedMs;
            this.uid = uid;
            this.pid = pid;
            this.processName = processName;
            this.rawCallbackStartCount30s = rawCallbackStartCount30s;
            this.rawPiStartCount30s = rawPiStartCount30s;
            this.completedCallbackStartCount30s = completedCallbackStartCount30s;
            this.completedPiStartCount30s = completedPiStartCount30s;
            this.ongoingCallbackCount = ongoingCallbackCount;
            this.ongoingPiCount = ongoingPiCount;
            this.callbackStartsWithinBackground10s30s = callbackStartsWithinBackground10s30s;
            this.piStartsWithinBackground10s30s = piStartsWithinBackground10s30s;
            this.startsWithinBackground10s30s = callbackStartsWithinBackground10s30s
                    + piStartsWithinBackground10s30s;
            this.rawCombinedStartCount30s = rawCallbackStartCount30s + rawPiStartCount30s;
            this.completedCombinedStartCount30s = completedCallbackStartCount30s
                    + completedPiStartCount30s;
            this.ongoingCombinedCount = ongoingCallbackCount + ongoingPiCount;
        }

        public long getElapsedMs() {
            return elapsedMs;
        }

        public int getUid() {
            return uid;
        }

        public int getPid() {
            return pid;
        }

        public String getProcessName() {
            return processName;
        }

        public int getRawCallbackStartCount30s() {
            return rawCallbackStartCount30s;
        }

        public int getRawPiStartCount30s() {
            return rawPiStartCount30s;
        }

        public int getCompletedCallbackStartCount30s() {
            return completedCallbackStartCount30s;
        }

        public int getCompletedPiStartCount30s() {
            return completedPiStartCount30s;
        }

        public int getOngoingCallbackCount() {
            return ongoingCallbackCount;
        }

        public int getOngoingPiCount() {
            return ongoingPiCount;
        }

        public int getCallbackStartsWithinBackground10s30s() {
            return callbackStartsWithinBackground10s30s;
        }

        public int getPiStartsWithinBackground10s30s() {
            return piStartsWithinBackground10s30s;
        }

        public int getStartsWithinBackground10s30s() {
            return startsWithinBackground10s30s;
        }

        public int getRawCombinedStartCount30s() {
            return rawCombinedStartCount30s;
        }

        public int getCompletedCombinedStartCount30s() {
            return completedCombinedStartCount30s;
        }

        public int getOngoingCombinedCount() {
            return ongoingCombinedCount;
        }

        /**
         * Any channel other than CALLBACK_MAIN, including null, maps to the Pi count, matching how
         * snapshotLocked buckets operations.
         */
        public int rawCount(ScanChannel channel) {
            return channel == ScanChannel.CALLBACK_MAIN
                    ? rawCallbackStartCount30s : rawPiStartCount30s;
        }

        public int completedCount(ScanChannel channel) {
            return channel == ScanChannel.CALLBACK_MAIN
                    ? completedCallbackStartCount30s : completedPiStartCount30s;
        }
    }
}
