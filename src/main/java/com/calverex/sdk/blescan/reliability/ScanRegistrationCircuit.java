/*
 * Tracks scan-registration failures as a circuit breaker driven by caller-supplied elapsed times.
 * The first piece of evidence moves it from CLOSED to SUSPECT and issues a confirmation token. A
 * second piece inside the evidence window, or a confirmation attempt that returns the token, opens
 * it. While OPEN, inspectProbe and tryAcquireProbe admit a probe once the backoff delay or a
 * Bluetooth or functional-recovery permit falls due; acquiring one moves the circuit to HALF_OPEN.
 * Probe failures reopen it with a longer delay, and onRecovery or reset return everything to
 * CLOSED.
 */
package com.calverex.sdk.blescan.reliability;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calverex.sdk.blelib.search.reliability.ScanCircuitState;
import com.calverex.sdk.blelib.search.reliability.ScanConfidence;
import com.calverex.sdk.blelib.search.reliability.ScanFailureReason;

public final class ScanRegistrationCircuit {
    /**
     * Immutable result of onEvidence; a SUSPECT decision carries the token the caller must hand
     * back on a confirmation attempt, while an OPEN decision carries token -1 plus the reason and
     * next probe time.
     */
    public static final class FailureDecision {
        private final ScanCircuitState state;
        private final long confirmationToken;
        private final long nextActionElapsedMs;
        private final ScanFailureReason reason;

        private FailureDecision(@NonNull ScanCircuitState state,
                                long confirmationToken,
                                long nextActionElapsedMs,
                                @NonNull ScanFailureReason reason) {
            this.state = state;
            this.confirmationToken = confirmationToken;
            this.nextActionElapsedMs = nextActionElapsedMs;
            this.reason = reason;
        }

        /**
         * expiresAt is first evidence time plus the window, e.g. evidence at 1000 with a 5000
         * window gives 6000.
         */
        public static FailureDecision suspect(long token, long expiresAt) {
            return new FailureDecision(ScanCircuitState.SUSPECT, token, expiresAt, ScanFailureReason.NONE);
        }

        public static FailureDecision opened(@NonNull ScanFailureReason reason,
                                             long nextProbeAt) {
            return new FailureDecision(ScanCircuitState.OPEN, -1L, nextProbeAt, reason);
        }

        public long getConfirmationToken() {
            return confirmationToken;
        }

        public long getNextActionElapsedMs() {
            return nextActionElapsedMs;
        }

        @NonNull
        public ScanFailureReason getReason() {
            return reason;
        }

        @NonNull
        public ScanCircuitState getState() {
            return state;
        }
    }

    /**
     * When blocked, nextAllowedElapsedMs is the earliest pending permit time or probe time, or
     * Long.MAX_VALUE if nothing is scheduled.
     */
    public static final class ProbeDecision {
        private final boolean allowed;
        @NonNull
        private final ProbePermitKind permitKind;
        private final long nextAllowedElapsedMs;

        private ProbeDecision(boolean allowed,
                              @NonNull ProbePermitKind permitKind,
                              long nextAllowedElapsedMs) {
            this.allowed = allowed;
            this.permitKind = permitKind;
            this.nextAllowedElapsedMs = nextAllowedElapsedMs;
        }

        /**
         * Kind NONE on an allowed decision means the backoff timer fell due rather than a permit.
         */
        public static ProbeDecision allowed(@NonNull ProbePermitKind permitKind) {
            return new ProbeDecision(true, permitKind, 0L);
        }

        public static ProbeDecision blocked(long nextAllowedElapsedMs) {
            return new ProbeDecision(false, ProbePermitKind.NONE, nextAllowedElapsedMs);
        }

        public long getNextAllowedElapsedMs() {
            return nextAllowedElapsedMs;
        }

        @NonNull
        public ProbePermitKind getPermitKind() {
            return permitKind;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isBluetoothOnPermit() {
            return permitKind == ProbePermitKind.BLUETOOTH_ON;
        }

        public boolean isFunctionalRecoveryPermit() {
            return permitKind == ProbePermitKind.FUNCTIONAL_RECOVERY;
        }
    }
    /**
     * Each value names the reason used when it opens the circuit, unless resolveOpenReason prefers
     * the first evidence of the episode.
     */
    public enum Evidence {
        FAST_REGISTRATION_REJECTED(ScanFailureReason.REGISTRATION_REJECTED),
        REGISTRATION_TIMEOUT(ScanFailureReason.REGISTRATION_TIMEOUT),
        REGISTRATION_UNKNOWN(ScanFailureReason.UNKNOWN),
        RESOURCE_EXHAUSTED(ScanFailureReason.RESOURCE_EXHAUSTED);

        @NonNull
        private final ScanFailureReason openReason;

        Evidence(@NonNull ScanFailureReason openReason) {
            this.openReason = openReason;
        }
    }

    public enum ProbePermitKind {
        NONE,
        BLUETOOTH_ON,
        FUNCTIONAL_RECOVERY
    }
    /**
     * Backoff schedule indexed by probeIndex; the index stops at the last entry, so the final
     * delay repeats.
     */
    @NonNull
    private final long[] probeDelaysMs;
    private final long evidenceWindowMs;
    @NonNull
    private ScanCircuitState state = ScanCircuitState.CLOSED;
    @Nullable
    private Evidence firstEvidence;
    private long firstEvidenceAt = -1L;
    /**
     * Incremented by every beginSuspect, so each suspect episode gets a distinct positive token;
     * pending is -1 outside SUSPECT.
     */
    private long confirmationTokenSequence;
    private long pendingConfirmationToken = -1L;
    /**
     * Keep the token of a suspect episode that timed out, so a late confirmation attempt can still
     * open the circuit from CLOSED.
     */
    @Nullable
    private Evidence expiredConfirmationEvidence;
    private long expiredConfirmationToken = -1L;
    @NonNull
    private ScanFailureReason openReason = ScanFailureReason.NONE;
    private long nextProbeAt = Long.MAX_VALUE;
    private int probeIndex;
    private boolean bluetoothProbePermitPending;
    private long bluetoothProbePermitReadyAt = Long.MAX_VALUE;
    private boolean functionalProbePermitPending;
    private long functionalProbePermitReadyAt = Long.MAX_VALUE;
    @NonNull
    private ScanConfidence recoveryConfidence = ScanConfidence.NONE;

    /**
     * The array is cloned before its entries are checked, so later edits to the caller's array
     * cannot change the schedule.
     */
    public ScanRegistrationCircuit(long evidenceWindowMs, @NonNull long[] probeDelaysMs) {
        if (evidenceWindowMs <= 0L) {
            throw new IllegalArgumentException("evidenceWindowMs must be > 0");
        }
        if (probeDelaysMs == null || probeDelaysMs.length == 0) {
            throw new IllegalArgumentException("probeDelaysMs must not be empty");
        }
        this.evidenceWindowMs = evidenceWindowMs;
        this.probeDelaysMs = probeDelaysMs.clone();
        for (int i = 0, size = this.probeDelaysMs.length; i < size; i++) {
            if (this.probeDelaysMs[i] <= 0L) {
                throw new IllegalArgumentException("probe delay must be > 0");
            }
        }
    }

    /**
     * Starting an episode also drops any expired token, so only the newest timed-out episode can
     * ever be confirmed late.
     */
    @NonNull
    private FailureDecision beginSuspect(@NonNull Evidence evidence,
                                         long nowElapsedMs) {
        state = ScanCircuitState.SUSPECT;
        firstEvidence = evidence;
        firstEvidenceAt = nowElapsedMs;
        confirmationTokenSequence++;
        pendingConfirmationToken = confirmationTokenSequence;
        expiredConfirmationEvidence = null;
        expiredConfirmationToken = -1L;
        return FailureDecision.suspect(pendingConfirmationToken, nowElapsedMs + evidenceWindowMs);
    }

    private void clearProbePermits() {
        bluetoothProbePermitPending = false;
        bluetoothProbePermitReadyAt = Long.MAX_VALUE;
        functionalProbePermitPending = false;
        functionalProbePermitReadyAt = Long.MAX_VALUE;
    }

    /**
     * Expiry is lazy: it runs only from getState and inspectProbe. The comparison is strict, so
     * with first evidence at 1000 and a 5000 window, the circuit is still SUSPECT at 6000 and
     * closes at 6001.
     */
    private void expireSuspectIfNeeded(long nowElapsedMs) {
        if (state == ScanCircuitState.SUSPECT
                && nowElapsedMs - firstEvidenceAt > evidenceWindowMs) {
            state = ScanCircuitState.CLOSED;
            expiredConfirmationEvidence = firstEvidence;
            expiredConfirmationToken = pendingConfirmationToken;
            firstEvidence = null;
            firstEvidenceAt = -1L;
            pendingConfirmationToken = -1L;
        }
    }

    private long nextRelevantTime() {
        long result = Math.min(bluetoothProbePermitReadyAt, functionalProbePermitReadyAt);
        return Math.min(result, nextProbeAt);
    }

    /**
     * advanceProbe is false for a first opening and true after a failed probe. With delays {1000,
     * 5000, 30000}, opening at 0 schedules a probe at 1000; a probe failure at 1200 moves to index
     * 1 and schedules 6200; later failures stay at 30000. recoveryConfidence is left untouched.
     */
    private void open(@NonNull ScanFailureReason reason,
                      long nowElapsedMs,
                      boolean advanceProbe) {
        state = ScanCircuitState.OPEN;
        openReason = reason == null ? ScanFailureReason.UNKNOWN : reason;
        if (advanceProbe && probeIndex < probeDelaysMs.length - 1) {
            probeIndex++;
        }
        nextProbeAt = nowElapsedMs + probeDelaysMs[probeIndex];
        firstEvidence = null;
        firstEvidenceAt = -1L;
        pendingConfirmationToken = -1L;
        expiredConfirmationEvidence = null;
        expiredConfirmationToken = -1L;
        clearProbePermits();
    }

    /**
     * A timeout or unknown first evidence wins over the current one. First REGISTRATION_TIMEOUT
     * then FAST_REGISTRATION_REJECTED gives REGISTRATION_TIMEOUT, while first
     * FAST_REGISTRATION_REJECTED then RESOURCE_EXHAUSTED gives RESOURCE_EXHAUSTED.
     */
    @NonNull
    private static ScanFailureReason resolveOpenReason(@Nullable Evidence first,
                                                       @NonNull Evidence current) {
        ScanFailureReason reason = current.openReason;
        if (first == Evidence.REGISTRATION_TIMEOUT) {
            return ScanFailureReason.REGISTRATION_TIMEOUT;
        }
        if (first == Evidence.REGISTRATION_UNKNOWN) {
            return ScanFailureReason.UNKNOWN;
        }
        return reason;
    }

    public long getNextProbeAt() {
        return nextProbeAt;
    }

    @NonNull
    public ScanFailureReason getOpenReason() {
        return openReason;
    }

    public long getPendingConfirmationToken() {
        return pendingConfirmationToken;
    }

    public int getProbeIndex() {
        return probeIndex;
    }

    @NonNull
    public ProbePermitKind getProbePermitKind() {
        // A functional permit takes priority over a Bluetooth permit, matching the order
        // inspectProbe uses.
        if (functionalProbePermitPending) {
            return ProbePermitKind.FUNCTIONAL_RECOVERY;
        }
        if (bluetoothProbePermitPending) {
            return ProbePermitKind.BLUETOOTH_ON;
        }
        return ProbePermitKind.NONE;
    }

    public long getProbePermitReadyAt() {
        return Math.min(bluetoothProbePermitReadyAt, functionalProbePermitReadyAt);
    }

    @NonNull
    public ScanConfidence getRecoveryConfidence() {
        return recoveryConfidence;
    }

    @NonNull
    public ScanCircuitState getState(long nowElapsedMs) {
        expireSuspectIfNeeded(nowElapsedMs);
        return state;
    }

    @NonNull
    public ProbeDecision inspectProbe(long nowElapsedMs, boolean hasDemand) {
        expireSuspectIfNeeded(nowElapsedMs);
        if (state != ScanCircuitState.OPEN || !hasDemand) {
            return ProbeDecision.blocked(nextRelevantTime());
        }
        boolean functionalReady = functionalProbePermitPending
                && nowElapsedMs >= functionalProbePermitReadyAt;
        boolean bluetoothReady = bluetoothProbePermitPending
                && nowElapsedMs >= bluetoothProbePermitReadyAt;
        boolean dueProbe = nowElapsedMs >= nextProbeAt;
        if (!functionalReady && !bluetoothReady && !dueProbe) {
            return ProbeDecision.blocked(nextRelevantTime());
        }
        return ProbeDecision.allowed(functionalReady
                ? ProbePermitKind.FUNCTIONAL_RECOVERY
                : (bluetoothReady ? ProbePermitKind.BLUETOOTH_ON : ProbePermitKind.NONE));
    }

    public boolean isHalfOpen() {
        return state == ScanCircuitState.HALF_OPEN;
    }

    /**
     * SUSPECT never blocks, and passing false for circuitEnforced never blocks in any state.
     */
    public boolean isOrdinaryStartBlocked(boolean circuitEnforced) {
        return circuitEnforced
                && (state == ScanCircuitState.OPEN
                || state == ScanCircuitState.HALF_OPEN);
    }

    public boolean isProbePermitPending() {
        return bluetoothProbePermitPending || functionalProbePermitPending;
    }

    /**
     * HALF_OPEN falls back to OPEN, keeping probeIndex and nextProbeAt. Expired tokens and permits
     * are cleared in every state, so a confirmation arriving after Bluetooth cycles cannot reopen
     * the circuit.
     */
    public void onBluetoothOff() {
        if (state == ScanCircuitState.HALF_OPEN) {
            state = ScanCircuitState.OPEN;
        } else if (state == ScanCircuitState.SUSPECT) {
            state = ScanCircuitState.CLOSED;
            firstEvidence = null;
            firstEvidenceAt = -1L;
            pendingConfirmationToken = -1L;
        }
        expiredConfirmationEvidence = null;
        expiredConfirmationToken = -1L;
        clearProbePermits();
    }

    /**
     * Ignored unless OPEN; repeated calls overwrite the ready time, unlike the functional permit.
     */
    public void onBluetoothOn(long readyAtElapsedMs) {
        if (state == ScanCircuitState.OPEN) {
            bluetoothProbePermitPending = true;
            bluetoothProbePermitReadyAt = readyAtElapsedMs;
        }
    }

    /**
     * HALF_OPEN evidence means the probe failed, so the circuit reopens with the backoff advanced.
     * OPEN returns the current reason and probe time without changing them.
     */
    @NonNull
    public FailureDecision onEvidence(@NonNull Evidence evidence,
                                      long nowElapsedMs,
                                      boolean confirmationAttempt,
                                      long confirmationToken) {
        if (evidence == null) {
            throw new IllegalArgumentException("evidence == null");
        }
        if (state == ScanCircuitState.HALF_OPEN) {
            open(evidence.openReason, nowElapsedMs, true);
            return FailureDecision.opened(openReason, nextProbeAt);
        }
        if (state == ScanCircuitState.OPEN) {
            return FailureDecision.opened(openReason, nextProbeAt);
        }
        if (state == ScanCircuitState.CLOSED) {
            // A late confirmation matching the token of a timed-out episode opens the circuit
            // without advancing the backoff; any other evidence starts a new suspect episode.
            if (confirmationAttempt
                    && confirmationToken >= 0L
                    && confirmationToken == expiredConfirmationToken) {
                ScanFailureReason reason = resolveOpenReason(
                        expiredConfirmationEvidence,
                        evidence
                );
                open(reason, nowElapsedMs, false);
                return FailureDecision.opened(reason, nextProbeAt);
            }
            return beginSuspect(evidence, nowElapsedMs);
        }
        // Suspect: a matching confirmation token or unsolicited evidence within the window opens the circuit
        boolean explicitTokenMatch = confirmationAttempt
                && confirmationToken >= 0L
                && confirmationToken == pendingConfirmationToken;
        // Only unsolicited evidence counts toward the window. With first evidence at 1000 and a
        // 5000 window, evidence at 6000 opens the circuit, while evidence at 7000, or a
        // confirmation with the wrong token, starts a new episode that replaces the pending token.
        boolean withinWindow = !confirmationAttempt
                && nowElapsedMs - firstEvidenceAt <= evidenceWindowMs;
        if (explicitTokenMatch || withinWindow) {
            ScanFailureReason reason = resolveOpenReason(firstEvidence, evidence);
            open(reason, nowElapsedMs, false);
            return FailureDecision.opened(reason, nextProbeAt);
        }
        return beginSuspect(evidence, nowElapsedMs);
    }

    /**
     * Returns false without change when not OPEN or when a permit is already pending, so the first
     * ready time is kept.
     */
    public boolean onFunctionalRecoverySignal(long readyAtElapsedMs) {
        if (state != ScanCircuitState.OPEN || functionalProbePermitPending) {
            return false;
        }
        functionalProbePermitPending = true;
        functionalProbePermitReadyAt = readyAtElapsedMs;
        return true;
    }

    /**
     * Reschedules at the current backoff index without advancing it, since an aborted probe is not
     * counted as a failure.
     */
    public void onProbeAborted(long nowElapsedMs) {
        if (state != ScanCircuitState.HALF_OPEN) {
            return;
        }
        state = ScanCircuitState.OPEN;
        nextProbeAt = nowElapsedMs + probeDelaysMs[probeIndex];
        clearProbePermits();
    }

    /**
     * Opens from any state with the backoff advanced, including CLOSED or SUSPECT.
     */
    public void onProbeFailure(long nowElapsedMs, @NonNull ScanFailureReason reason) {
        open(reason == null ? ScanFailureReason.UNKNOWN : reason, nowElapsedMs, true);
    }

    /**
     * reset must run before the assignment, because reset sets the confidence back to NONE; other
     * confidence values leave the circuit unchanged.
     */
    public void onRecovery(@NonNull ScanConfidence confidence) {
        if (confidence != ScanConfidence.PROVISIONAL && confidence != ScanConfidence.CONFIRMED) {
            return;
        }
        reset();
        recoveryConfidence = confidence;
    }

    public void reset() {
        state = ScanCircuitState.CLOSED;
        firstEvidence = null;
        firstEvidenceAt = -1L;
        pendingConfirmationToken = -1L;
        expiredConfirmationEvidence = null;
        expiredConfirmationToken = -1L;
        openReason = ScanFailureReason.NONE;
        probeIndex = 0;
        nextProbeAt = Long.MAX_VALUE;
        clearProbePermits();
        recoveryConfidence = ScanConfidence.NONE;
    }

    /**
     * Moving to HALF_OPEN makes later calls blocked until the probe outcome is reported through
     * onProbeFailure, onEvidence, onProbeAborted, onBluetoothOff or onRecovery. nextProbeAt is
     * left as it was.
     */
    @NonNull
    public ProbeDecision tryAcquireProbe(long nowElapsedMs, boolean hasDemand) {
        ProbeDecision decision = inspectProbe(nowElapsedMs, hasDemand);
        if (!decision.isAllowed()) {
            return decision;
        }
        state = ScanCircuitState.HALF_OPEN;
        clearProbePermits();
        return decision;
    }
}
