/*
 * Guards a single scanner/callback pair so that only the command that acquired it can stop it, and
 * tracks how far cleanup has got. tryAcquire fills the one slot and marks STARTING; stop, given
 * the matching command id, runs the caller's StopOperation and empties the slot only if it returns
 * normally; clearByBluetoothOff empties the slot without calling any stopper. All methods
 * synchronize on the barrier, so the stop callback runs while other callers wait.
 */
package com.calverex.sdk.blelib.search.reliability;

/**
 * Holds at most one active scanner/callback entry and tracks its cleanup state.
 */
public final class ScanStopBarrier<S, C> {
    private Entry<S, C> active;
    private ScanLifecycle cleanupState = ScanLifecycle.IDLE;

    /**
     * Occupancy is checked before argument validation, so null arguments while the slot is held
     * return false instead of throwing.
     */
    public synchronized boolean tryAcquire(long attemptId, long commandId,
            S scanner, C callback) {
        if (active != null) {
            return false;
        }
        if (scanner == null || callback == null) {
            throw new IllegalArgumentException("scanner/callback must not be null");
        }
        active = new Entry<S, C>(attemptId, commandId, scanner, callback);
        cleanupState = ScanLifecycle.STARTING;
        return true;
    }

    /**
     * A mismatched command id returns OWNER_MISMATCH and changes nothing. On failure the entry
     * stays active with state STOP_FAILED, so tryAcquire keeps returning false until a stop with
     * the same command id succeeds or clearByBluetoothOff empties the slot.
     */
    public synchronized StopResult<S, C> stop(long expectedCommandId, StopOperation<S, C> stopper) {
        Entry<S, C> entry = active;
        if (entry == null) {
            return StopResult.noActive(cleanupState);
        }
        if (entry.commandId != expectedCommandId) {
            return StopResult.ownerMismatch(entry, cleanupState);
        }
        cleanupState = ScanLifecycle.STOPPING;
        // Any exception from the stopper, checked or runtime, is reported as STOP_FAILED with the
        // exception attached.
        try {
            stopper.stop(entry.scanner, entry.callback);
            active = null;
            cleanupState = ScanLifecycle.STOPPED;
            return StopResult.stopped(entry);
        } catch (Exception exception) {
            cleanupState = ScanLifecycle.STOP_FAILED;
            return StopResult.failed(entry, exception);
        }
    }

    /**
     * Drops the entry without stopping it and reports STOPPED even if nothing was active; returns
     * the dropped entry, or null when the slot was empty.
     */
    public synchronized Entry<S, C> clearByBluetoothOff() {
        Entry<S, C> entry = active;
        active = null;
        cleanupState = ScanLifecycle.STOPPED;
        return entry;
    }

    public synchronized boolean hasActive() {
        return active != null;
    }

    /**
     * -1 here means no active entry, so it cannot be told apart from an entry whose id is -1.
     */
    public synchronized long getActiveAttemptId() {
        return active == null ? -1L : active.attemptId;
    }

    public synchronized long getActiveCommandId() {
        return active == null ? -1L : active.commandId;
    }

    /**
     * Only 0 or 1, since the barrier never holds more than one entry.
     */
    public synchronized int getKnownLiveWrapperCount() {
        return active == null ? 0 : 1;
    }

    public synchronized ScanLifecycle getCleanupState() {
        return cleanupState;
    }

    public interface StopOperation<S, C> {
        void stop(S scanner, C callback) throws Exception;
    }

    public static final class Entry<S, C> {
        private final long attemptId;
        private final long commandId;
        private final S scanner;
        private final C callback;

        public Entry(long attemptId, long commandId, S scanner, C callback) {
            this.attemptId = attemptId;
            this.commandId = commandId;
            this.scanner = scanner;
            this.callback = callback;
        }

        public long getAttemptId() {
            return attemptId;
        }

        public long getCommandId() {
            return commandId;
        }

        public S getScanner() {
            return scanner;
        }

        public C getCallback() {
            return callback;
        }
    }

    /**
     * Entry is null only for NO_ACTIVE, and the exception is set only for STOP_FAILED; for
     * NO_ACTIVE and OWNER_MISMATCH the state is the barrier's current one.
     */
    public static final class StopResult<S, C> {
        public enum Status { NO_ACTIVE, OWNER_MISMATCH, STOPPED, STOP_FAILED }

        private final Status status;
        private final Entry<S, C> entry;
        private final ScanLifecycle cleanupState;
        private final Exception exception;

        private StopResult(Status status, Entry<S, C> entry, ScanLifecycle cleanupState,
                Exception exception) {
            this.status = status;
            this.entry = entry;
            this.cleanupState = cleanupState;
            this.exception = exception;
        }

        public static <S, C> StopResult<S, C> noActive(ScanLifecycle cleanupState) {
            return new StopResult<S, C>(Status.NO_ACTIVE, null, cleanupState, null);
        }

        public static <S, C> StopResult<S, C> ownerMismatch(Entry<S, C> entry,
                ScanLifecycle cleanupState) {
            return new StopResult<S, C>(Status.OWNER_MISMATCH, entry, cleanupState, null);
        }

        public static <S, C> StopResult<S, C> stopped(Entry<S, C> entry) {
            return new StopResult<S, C>(Status.STOPPED, entry,
                    ScanLifecycle.STOPPED, null);
        }

        public static <S, C> StopResult<S, C> failed(Entry<S, C> entry, Exception exception) {
            return new StopResult<S, C>(Status.STOP_FAILED, entry,
                    ScanLifecycle.STOP_FAILED, exception);
        }
        public Status getStatus() {
            return status;
        }
        public Entry<S, C> getEntry() {
            return entry;
        }
        public ScanLifecycle getCleanupState() {
            return cleanupState;
        }
        public Exception getException() {
            return exception;
        }
    }
}
