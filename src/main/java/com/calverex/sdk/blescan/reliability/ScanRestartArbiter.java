/*
 * Decides when one physical BLE scan attempt should be started, stopped or restarted, from public
 * demand, Bluetooth and foreground changes, and attempt lifecycle events. Every public entry point
 * runs its work on the scheduler's owner thread, and all mutable state is read and written only
 * there. Each request becomes a PendingStart; enqueueStart merges it with any waiting start and
 * either schedules it or, while a physical attempt still holds the barrier, parks it in
 * restartAfterStop and asks the Driver to stop. Attempt events arriving through onScanHealthEvent
 * move physicalLifecycle forward and feed failures into the registration circuit, start gate,
 * maintenance budget and no-result backoff, which performPendingStart consults before each start.
 * desiredGeneration is bumped whenever intent changes, so queued tasks and restores built for an
 * older generation are dropped.
 */
package com.calverex.sdk.blescan.reliability;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calverex.sdk.blelib.BleBizDelegateManager;
import com.calverex.sdk.blelib.search.le.ScanState;
import com.calverex.sdk.blelib.search.reliability.ScanAttemptCommand;
import com.calverex.sdk.blelib.search.reliability.ScanChannel;
import com.calverex.sdk.blelib.search.reliability.ScanCircuitState;
import com.calverex.sdk.blelib.search.reliability.ScanConfidence;
import com.calverex.sdk.blelib.search.reliability.ScanEventType;
import com.calverex.sdk.blelib.search.reliability.ScanFailureReason;
import com.calverex.sdk.blelib.search.reliability.ScanHealthDispatcher;
import com.calverex.sdk.blelib.search.reliability.ScanHealthEvent;
import com.calverex.sdk.blelib.search.reliability.ScanLifecycle;
import com.calverex.sdk.blelib.search.reliability.ScanStartReason;
import com.calverex.sdk.blelib.search.reliability.ScanSuggestedAction;
import com.calverex.sdk.blelib.search.reliability.ScanTimingBucket;

/**
 * Owner-thread reliability state machine for public desired demand and the
 * bounded physical scan barrier.
 */
public final class ScanRestartArbiter implements ScanHealthDispatcher.Listener {

    /**
     * Performs the physical work for the arbiter. A command id of zero or less, or a
     * RuntimeException from startAttempt, is handled as a refused start. stopActiveAttempt always
     * receives the id that startAttempt returned. onMergedMaintenanceReasons does nothing by
     * default and is called only with (true, true), after a started attempt that carried both
     * maintenance reasons.
     */
    public interface Driver {

        long startAttempt(@NonNull ScanAttemptCommand command);

        void stopActiveAttempt(long commandId);

        default void onMergedMaintenanceReasons(boolean noResult, boolean sessionRefresh) {
        }
    }

    /**
     * Receives every policy event built by dispatchPolicyEvent; the five-argument constructor
     * routes these to the ScanHealthDispatcher singleton.
     */
    public interface EventPublisher {

        void dispatch(@NonNull ScanHealthEvent event);
    }

    /**
     * Result of a maintenance-budget check. When allowed is false and disabled is true,
     * performPendingStart drops the start instead of waiting. Otherwise nextAllowedAt is the
     * earliest moment a budget could allow it.
     */
    public static final class BudgetDecision {

        final boolean allowed;
        final boolean disabled;
        final long nextAllowedAt;

        public BudgetDecision(boolean allowed, boolean disabled, long nextAllowedAt) {
            this.allowed = allowed;
            this.disabled = disabled;
            this.nextAllowedAt = nextAllowedAt;
        }

        /**
         * The nextAllowedAt of 0 is never read, because callers look only at allowed when it is
         * true.
         */
        public static BudgetDecision allowed() {
            return new BudgetDecision(true, false, 0L);
        }
    }

    /**
     * Immutable description of the one start waiting to run, so every change returns a new copy.
     * reason is the winning label after merging, and the two includes flags record which
     * maintenance reasons were folded in regardless of that label. For each of the gate and the
     * budget, a deferral flag plus the earliest time the start would have had without that
     * deferral lets a deferral be undone when the policy stops being enforced. restoreAfterStop
     * marks a start replayed after a stop barrier; pruning turns such a start into a functional
     * recovery instead of dropping it.
     */
    public static final class PendingStart {

        final long generation;
        final int scanLevel;
        final ScanStartReason reason;
        final long earliestElapsedMs;
        final boolean confirmation;
        final long confirmationToken;
        final boolean includesNoResult;
        final boolean includesSessionRefresh;
        final boolean gateDeferred;
        final long ungatedEarliestElapsedMs;
        final boolean budgetDeferred;
        final long unbudgetedEarliestElapsedMs;
        final boolean restoreAfterStop;

        /**
         * The include flags come from the reason alone, so a NO_RESULT start has includesNoResult
         * true and includesSessionRefresh false.
         */
        public PendingStart(long generation, int scanLevel, ScanStartReason reason,
                long earliestElapsedMs, boolean confirmation, long confirmationToken) {
            this(generation, scanLevel, reason, earliestElapsedMs, confirmation,
                    confirmationToken, reason == ScanStartReason.NO_RESULT,
                    reason == ScanStartReason.SESSION_REFRESH);
        }

        /**
         * Builds a start with no gate or budget deferral; both undeferred times equal
         * earliestElapsedMs so later deferrals can record them correctly.
         */
        public PendingStart(long generation, int scanLevel, ScanStartReason reason,
                long earliestElapsedMs, boolean confirmation, long confirmationToken,
                boolean includesNoResult, boolean includesSessionRefresh) {
            this(generation, scanLevel, reason, earliestElapsedMs,
                    confirmation, confirmationToken, includesNoResult,
                    includesSessionRefresh, false, earliestElapsedMs, false,
                    earliestElapsedMs, false);
        }

        public PendingStart(long generation, int scanLevel, ScanStartReason reason,
                long earliestElapsedMs, boolean confirmation, long confirmationToken,
                boolean includesNoResult, boolean includesSessionRefresh,
                boolean gateDeferred, long ungatedEarliestElapsedMs,
                boolean budgetDeferred, long unbudgetedEarliestElapsedMs,
                boolean restoreAfterStop) {
            this.generation = generation;
            this.scanLevel = scanLevel;
            this.reason = reason;
            this.earliestElapsedMs = earliestElapsedMs;
            this.confirmation = confirmation;
            this.confirmationToken = confirmationToken;
            this.includesNoResult = includesNoResult;
            this.includesSessionRefresh = includesSessionRefresh;
            this.gateDeferred = gateDeferred;
            this.ungatedEarliestElapsedMs = ungatedEarliestElapsedMs;
            this.budgetDeferred = budgetDeferred;
            this.unbudgetedEarliestElapsedMs = unbudgetedEarliestElapsedMs;
            this.restoreAfterStop = restoreAfterStop;
        }

        /**
         * Only the reason changes. performPendingStart uses this copy for one attempt while the
         * unmodified start stays the one that is rescheduled, so the probe reason does not persist
         * if the start is deferred again.
         */
        public PendingStart asProbe(ScanStartReason probeReason) {
            return new PendingStart(generation, scanLevel, probeReason,
                    earliestElapsedMs, confirmation, confirmationToken,
                    includesNoResult, includesSessionRefresh, gateDeferred,
                    ungatedEarliestElapsedMs, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }

        /**
         * Drops maintenance flags, confirmation, token and both deferrals, and relabels the start
         * ERROR_RECOVERY with restoreAfterStop set. The ready time is the smallest of the three
         * stored times, but never before now. For example, with now 1000, earliest 5000, ungated
         * 5000 and unbudgeted 2000, it becomes 2000; if all three were 800, it would be 1000.
         */
        public PendingStart asFunctionalRecovery(long nowElapsedMs) {
            long pendingReadyAt = Math.max(nowElapsedMs, Math.min(earliestElapsedMs,
                    Math.min(ungatedEarliestElapsedMs, unbudgetedEarliestElapsedMs)));
            return new PendingStart(generation, scanLevel,
                    ScanStartReason.ERROR_RECOVERY, pendingReadyAt, false,
                    -1L, false, false, false,
                    pendingReadyAt, false, pendingReadyAt, true);
        }

        /**
         * Only sets restoreAfterStop. reconcilePendingMaintenance and onStopBarrierReleased use it
         * so that pruning a restore keeps demand alive instead of dropping it.
         */
        public PendingStart asRestoreAfterStop() {
            return new PendingStart(generation, scanLevel, reason,
                    earliestElapsedMs, confirmation, confirmationToken,
                    includesNoResult, includesSessionRefresh, gateDeferred,
                    ungatedEarliestElapsedMs, budgetDeferred,
                    unbudgetedEarliestElapsedMs, true);
        }

        /**
         * Moves earliest to at least nextAllowedElapsedMs. Only the first budget deferral records
         * the prior earliest as the unbudgeted time; later deferrals keep it. For example,
         * earliest 1000 deferred to 4000 stores unbudgeted 1000, and a second deferral to 6000
         * still keeps 1000.
         */
        public PendingStart withBudgetDeferral(long nextAllowedElapsedMs) {
            long futureUnbudgeted = budgetDeferred
                    ? unbudgetedEarliestElapsedMs
                    : earliestElapsedMs;
            return new PendingStart(generation, scanLevel, reason,
                    Math.max(earliestElapsedMs, nextAllowedElapsedMs), confirmation,
                    confirmationToken, includesNoResult, includesSessionRefresh,
                    gateDeferred, ungatedEarliestElapsedMs, true,
                    futureUnbudgeted, restoreAfterStop);
        }

        /**
         * Replaces earliest, possibly with an earlier time. For the gate and the budget, an
         * undeferred dimension tracks the new time, and a deferred one keeps the time it recorded.
         */
        public PendingStart withEarliest(long earliestElapsedMs) {
            return new PendingStart(generation, scanLevel, reason,
                    earliestElapsedMs, confirmation, confirmationToken,
                    includesNoResult, includesSessionRefresh, gateDeferred,
                    gateDeferred ? ungatedEarliestElapsedMs : earliestElapsedMs,
                    budgetDeferred,
                    budgetDeferred ? unbudgetedEarliestElapsedMs : earliestElapsedMs,
                    restoreAfterStop);
        }

        /**
         * Gate counterpart of withBudgetDeferral: earliest is pushed to at least the gate's next
         * slot, and only the first gate deferral records the ungated time.
         */
        public PendingStart withGateDeferral(long nextAllowedElapsedMs) {
            long futureUngated = gateDeferred
                    ? ungatedEarliestElapsedMs
                    : earliestElapsedMs;
            return new PendingStart(generation, scanLevel, reason,
                    Math.max(earliestElapsedMs, nextAllowedElapsedMs),
                    confirmation, confirmationToken, includesNoResult,
                    includesSessionRefresh, true, futureUngated, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }

        /**
         * Changes only the label. releaseCircuitBlockedStart uses it to turn a circuit-blocked
         * start into ERROR_RECOVERY.
         */
        public PendingStart withReason(ScanStartReason reason) {
            return new PendingStart(generation, scanLevel, reason,
                    earliestElapsedMs, confirmation, confirmationToken,
                    includesNoResult, includesSessionRefresh, gateDeferred,
                    ungatedEarliestElapsedMs, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }

        /**
         * Changes only the level, leaving timing and confirmation intact; requestScanOnOwner uses
         * it on a pending SUSPECT confirmation.
         */
        public PendingStart withScanLevel(int scanLevel) {
            return new PendingStart(generation, scanLevel, reason,
                    earliestElapsedMs, confirmation, confirmationToken,
                    includesNoResult, includesSessionRefresh, gateDeferred,
                    ungatedEarliestElapsedMs, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }

        /**
         * Returns earliest to the recorded unbudgeted time, clamped to now, and keeps any gate
         * deferral. For example, unbudgeted 1000 at now 3000 gives 3000.
         */
        public PendingStart withoutBudgetDeferral(long nowElapsedMs) {
            long releasedAt = Math.max(nowElapsedMs, unbudgetedEarliestElapsedMs);
            return new PendingStart(generation, scanLevel, reason, releasedAt,
                    confirmation, confirmationToken, includesNoResult,
                    includesSessionRefresh, gateDeferred,
                    ungatedEarliestElapsedMs, false, releasedAt,
                    restoreAfterStop);
        }

        /**
         * Returns earliest to the recorded ungated time, clamped to now, and keeps any budget
         * deferral.
         */
        public PendingStart withoutGateDeferral(long nowElapsedMs) {
            long releasedAt = Math.max(nowElapsedMs, ungatedEarliestElapsedMs);
            return new PendingStart(generation, scanLevel, reason, releasedAt,
                    confirmation, confirmationToken, includesNoResult,
                    includesSessionRefresh, false, releasedAt, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }

        /**
         * Clears both maintenance flags but keeps the reason; pruning calls this only when the
         * reason is not itself a maintenance reason.
         */
        public PendingStart withoutMaintenanceReasons() {
            return new PendingStart(generation, scanLevel, reason,
                    earliestElapsedMs, confirmation, confirmationToken, false,
                    false, gateDeferred, ungatedEarliestElapsedMs,
                    budgetDeferred, unbudgetedEarliestElapsedMs,
                    restoreAfterStop);
        }

        /**
         * Clears includesNoResult. If the label was NO_RESULT and a session refresh was also
         * merged, the label falls back to SESSION_REFRESH so the start stays classed as
         * maintenance. Any other label is kept.
         */
        public PendingStart withoutNoResultReason() {
            ScanStartReason next = reason == ScanStartReason.NO_RESULT && includesSessionRefresh
                    ? ScanStartReason.SESSION_REFRESH : reason;
            return new PendingStart(generation, scanLevel, next,
                    earliestElapsedMs, confirmation, confirmationToken, false,
                    includesSessionRefresh, gateDeferred,
                    ungatedEarliestElapsedMs, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }

        /**
         * Mirror of withoutNoResultReason: a SESSION_REFRESH label with a merged no-result reason
         * falls back to NO_RESULT.
         */
        public PendingStart withoutSessionRefreshReason() {
            ScanStartReason next = reason == ScanStartReason.SESSION_REFRESH && includesNoResult
                    ? ScanStartReason.NO_RESULT : reason;
            return new PendingStart(generation, scanLevel, next,
                    earliestElapsedMs, confirmation, confirmationToken,
                    includesNoResult, false, gateDeferred,
                    ungatedEarliestElapsedMs, budgetDeferred,
                    unbudgetedEarliestElapsedMs, restoreAfterStop);
        }
    }

    private final Driver driver;
    private final ScanReliabilityScheduler scheduler;
    private final ScanReliabilityClock clock;
    private final ScanJitterSource jitterSource;
    private final EventPublisher eventPublisher;
    /**
     * Supplies the delay for each stop retry; releasePhysicalAttempt resets it once the attempt is
     * gone.
     */
    private final StopFailureBackoff stopFailureBackoff = new StopFailureBackoff();

    /**
     * Policy flags are read from this field as soon as an update arrives. The policy objects below
     * are rebuilt only when canApplyStructuralConfig holds, so their limits can lag behind this
     * config.
     */
    private ScanReliabilityConfig config;
    private CallbackStartGate startGate;
    private MaintenanceBudget maintenanceBudget;
    /**
     * The session variant the current budget was built for. While config reports a different
     * variant, starts carrying a session refresh skip the budget entirely.
     */
    private ScanReliabilityConfig.SessionVariant maintenanceBudgetSessionVariant;
    private NoResultBackoff noResultBackoff;
    private ScanRegistrationCircuit circuit;

    private boolean hasDemand;
    private boolean shutdownRequested;
    private boolean shutdownCompleted;
    private Runnable shutdownCompletion;
    /**
     * Set when a stop is wanted before the arbiter can name the attempt (start in flight with no
     * attempt id, or no command id). ATTEMPT_STARTING replays it, and new demand can cancel it.
     */
    private boolean stopRequestedBeforeOwnership;
    private boolean foreground = true;
    /**
     * Stays false until the first onForegroundChanged, and is sent with commands and events so
     * receivers can tell the default foreground value from a reported one.
     */
    private boolean foregroundKnown;
    private boolean bluetoothEnabled = true;
    /**
     * Highest revision accepted through the ordered updateConfig. Long.MIN_VALUE means none yet,
     * and unordered updates never change it.
     */
    private long appliedConfigRevision = Long.MIN_VALUE;
    private int desiredScanLevel = Integer.MIN_VALUE;
    private int activeScanLevel = Integer.MIN_VALUE;
    /**
     * Level sent with the last start command; ATTEMPT_STARTING copies it into activeScanLevel.
     * Integer.MIN_VALUE in any of these three fields means no level.
     */
    private int commandScanLevel = Integer.MIN_VALUE;
    /**
     * Incremented whenever intent changes. Scheduled tasks, restores and stop retries compare
     * against it, or against the generation they were built for, and do nothing when it has moved
     * on.
     */
    private long desiredGeneration;
    private long activeCommandId = -1L;
    private long activeAttemptId = -1L;
    private long activeGeneration = -1L;
    /**
     * Elapsed time the current attempt started, used as the session-refresh anchor; -1 until
     * ATTEMPT_STARTING arrives.
     */
    private long activeStartedAt = -1L;
    private long lastResultAt = -1L;
    /**
     * When a no-result restart becomes due; Long.MAX_VALUE means none until resetNoResultDue runs.
     */
    private long noResultDueAt = Long.MAX_VALUE;
    /**
     * Starts never run before this time. It is Long.MAX_VALUE while Bluetooth is off and now plus
     * the settle delay after it turns on.
     */
    private long bluetoothReadyAt;
    /**
     * Set when Bluetooth turns off, so the first recovered attempt afterwards restarts the
     * no-result backoff from its first delay.
     */
    private boolean bluetoothCyclePendingRecovery;
    /**
     * These counters let only the first failure of each kind schedule a retry (internal errors get
     * two), until a recovery or new demand resets them through resetErrorRetryCounters.
     */
    private int alreadyStartedFailures;
    private int internalErrorFailures;
    private int runtimeFailures;
    private int rateLimitFailures;
    private int startRefusalFailures;
    /**
     * Live scan wrappers as last reported by an attempt event; any value above zero keeps the
     * physical barrier up.
     */
    private int knownLiveWrapperCount;
    private ScanLifecycle physicalLifecycle = ScanLifecycle.IDLE;
    private boolean startCommandInFlight;
    private boolean stopCommandInFlight;
    /**
     * Holds the barrier after a stop failed, until the attempt is released; scheduleStopRetry
     * keeps retrying the stop meanwhile.
     */
    private boolean stopFailedBarrier;
    /**
     * The single start waiting to run; pendingTask is the scheduler task that will run it, and can
     * be null while a maintenance start is parked in the background or a half-open wait is in
     * progress.
     */
    private PendingStart pendingStart;
    private ScanReliabilityScheduler.Task pendingTask;
    /**
     * Start to run once the physical barrier clears; onStopBarrierReleased replays it only if its
     * generation is still current.
     */
    private PendingStart restartAfterStop;
    private ScanReliabilityScheduler.Task stopRetryTask;
    /**
     * Config waiting for its policy objects to be rebuilt; it is cleared once rebuildPolicies has
     * run with it.
     */
    private ScanReliabilityConfig pendingStructuralConfig;

    public ScanRestartArbiter(@NonNull Driver driver,
            @NonNull ScanReliabilityScheduler scheduler,
            @NonNull ScanReliabilityClock clock,
            @Nullable ScanJitterSource jitterSource,
            @NonNull ScanReliabilityConfig initialConfig) {
        this(driver, scheduler, clock, jitterSource, initialConfig,
                new EventPublisher() {
                    @Override
                    public void dispatch(@NonNull ScanHealthEvent event) {
                        ScanHealthDispatcher.getInstance().dispatch(event);
                    }
                });
    }

    /**
     * Rejects null collaborators. A null jitterSource is allowed, in which case jittered returns
     * the base delay unchanged.
     */
    public ScanRestartArbiter(@NonNull Driver driver,
            @NonNull ScanReliabilityScheduler scheduler,
            @NonNull ScanReliabilityClock clock,
            @Nullable ScanJitterSource jitterSource,
            @NonNull ScanReliabilityConfig initialConfig,
            @NonNull EventPublisher eventPublisher) {
        if (driver == null || scheduler == null || clock == null || initialConfig == null) {
            throw new IllegalArgumentException("arbiter dependency == null");
        }
        if (eventPublisher == null) {
            throw new IllegalArgumentException("eventPublisher == null");
        }
        this.driver = driver;
        this.scheduler = scheduler;
        this.clock = clock;
        this.jitterSource = jitterSource;
        this.eventPublisher = eventPublisher;
        this.config = initialConfig;
        rebuildPolicies(initialConfig);
    }

    /**
     * Unordered update: always considered, with no revision check, and it leaves
     * appliedConfigRevision as it is.
     */
    public void updateConfig(@Nullable ScanReliabilityConfig config) {
        enqueueConfig(config, Long.MIN_VALUE, false);
    }

    /**
     * Ordered update: applied only if revision is strictly greater than the last ordered one. For
     * example, after revision 5, a second 5 is ignored, 7 is applied, and a later 6 is ignored
     * even if an unordered update came in between.
     */
    public void updateConfig(@Nullable ScanReliabilityConfig config,
            long revision) {
        enqueueConfig(config, revision, true);
    }

    /**
     * A null config is ignored before any thread hop. After shutdown has been requested, updates
     * are discarded on the owner thread.
     */
    private void enqueueConfig(@Nullable final ScanReliabilityConfig config,
            final long revision, final boolean ordered) {
        if (config == null) {
            return;
        }
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                if (shutdownRequested) {
                    return;
                }
                if (ordered) {
                    if (revision <= appliedConfigRevision) {
                        return;
                    }
                    appliedConfigRevision = revision;
                }
                // Identity comparison: an equal but distinct config object still goes through
                // reconciliation.
                if (config == ScanRestartArbiter.this.config
                        && pendingStructuralConfig == null) {
                    return;
                }
                long now = clock.elapsedRealtime();
                ScanReliabilityConfig previous =
                        ScanRestartArbiter.this.config;
                // The circuit state is captured before the switch so reconcilePolicyDisable can
                // tell whether the circuit was blocking starts under the old flags.
                ScanCircuitState previousCircuitState =
                        circuit.getState(now);
                ScanRestartArbiter.this.config = config;
                // The new flags take effect immediately, and the config is also marked pending so
                // its policies are rebuilt at the first quiet moment: here, on the next request
                // for demand, or when a stop barrier is released.
                pendingStructuralConfig = config;
                reconcilePolicyDisable(previous, config,
                        previousCircuitState, now);
                if (canApplyStructuralConfig(now)) {
                    rebuildPolicies(config);
                    pendingStructuralConfig = null;
                }
            }
        });
    }

    public void requestScan(final int scanLevel) {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                requestScanOnOwner(scanLevel);
            }
        });
    }

    /**
     * Unlike requestScan, this always bumps the generation and enqueues a start, even while an
     * attempt runs; through enqueueStart that stops the attempt and restarts it. Any reason except
     * LEVEL_UPGRADE and PERMISSION_CHANGED is relabelled ERROR_RECOVERY.
     */
    public void requestScanWithFunctionalRestart(
            @NonNull final ScanStartReason reason, final int scanLevel) {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                if (shutdownRequested) {
                    return;
                }
                long now = clock.elapsedRealtime();
                applyPendingConfigIfSafe(now);
                boolean newDemand = !hasDemand;
                hasDemand = true;
                if (newDemand) {
                    desiredScanLevel = scanLevel;
                    resetErrorRetryCounters();
                    noResultBackoff.reset();
                    resetNoResultDue(now);
                } else if (scanLevel > desiredScanLevel) {
                    desiredScanLevel = scanLevel;
                }
                desiredGeneration++;
                ScanStartReason functionalReason =
                        normalizeFunctionalReason(reason);
                // A permission change while the enforced circuit is OPEN can earn a
                // functional-recovery probe permit; the event is published only when the circuit
                // grants one.
                if (functionalReason == ScanStartReason.PERMISSION_CHANGED
                        && config.isCircuitEnforced()
                        && circuit.getState(now) == ScanCircuitState.OPEN
                        && circuit.onFunctionalRecoverySignal(now)) {
                    dispatchPolicyEvent(ScanEventType.PROBE_PERMIT_CHANGED,
                            functionalReason, now, ScanFailureReason.NONE);
                }
                enqueueStart(new PendingStart(desiredGeneration,
                        desiredScanLevel, functionalReason, now, false,
                        -1L));
            }
        });
    }

    /**
     * Does nothing without demand and never creates demand; the level can only rise.
     */
    public void requestFunctionalRestart(
            @NonNull final ScanStartReason reason, final int scanLevel) {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                if (!hasDemand) {
                    return;
                }
                desiredScanLevel = Math.max(desiredScanLevel, scanLevel);
                desiredGeneration++;
                enqueueStart(new PendingStart(desiredGeneration,
                        desiredScanLevel, normalizeFunctionalReason(reason),
                        clock.elapsedRealtime(), false,
                        -1L));
            }
        });
    }

    /**
     * Clears demand and stops a live attempt. If the attempt id is not known yet, the stop is
     * remembered and issued when the attempt reports starting.
     */
    public void stopAll() {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                clearDemandOnOwner();
                if (hasPhysicalBarrier()) {
                    requestStopOnOwner();
                }
            }
        });
    }

    /**
     * Once shutdown has completed, a later call just runs its completion. A second call before
     * completion replaces the stored completion. Completion runs when no physical barrier remains,
     * either here or after the attempt event that releases it.
     */
    public void shutdown(@Nullable final Runnable completion) {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                if (shutdownCompleted) {
                    if (completion != null) {
                        completion.run();
                    }
                    return;
                }
                shutdownRequested = true;
                shutdownCompletion = completion;
                clearDemandOnOwner();
                if (hasPhysicalBarrier()) {
                    requestStopOnOwner();
                }
                maybeCompleteShutdown();
            }
        });
    }

    /**
     * Repeated reports of the same state are ignored. Either transition bumps the generation and
     * discards the pending start and the restore. Turning off blocks all scheduling, tells the
     * circuit, reports a revoked probe permit if one was held, and stops a live attempt.
     */
    public void onBluetoothStateChanged(final boolean bluetoothEnabled) {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                long now = clock.elapsedRealtime();
                if (ScanRestartArbiter.this.bluetoothEnabled == bluetoothEnabled) {
                    return;
                }
                ScanRestartArbiter.this.bluetoothEnabled = bluetoothEnabled;
                desiredGeneration++;
                cancelPendingStart();
                restartAfterStop = null;
                if (!bluetoothEnabled) {
                    bluetoothReadyAt = Long.MAX_VALUE;
                    bluetoothCyclePendingRecovery = true;
                    ScanRegistrationCircuit.ProbePermitKind previousKind =
                            circuit.getProbePermitKind();
                    circuit.onBluetoothOff();
                    if (previousKind != ScanRegistrationCircuit.ProbePermitKind.NONE) {
                        dispatchPolicyEvent(ScanEventType.PROBE_PERMIT_CHANGED,
                                permitEventReason(previousKind), Long.MAX_VALUE,
                                ScanFailureReason.BLUETOOTH_OFF);
                    }
                    dispatchPolicyEvent(ScanEventType.BLUETOOTH_OFF,
                            ScanStartReason.ERROR_RECOVERY, Long.MAX_VALUE,
                            ScanFailureReason.BLUETOOTH_OFF);
                    if (hasPhysicalBarrier()) {
                        requestStopOnOwner();
                    }
                    return;
                }
                // After Bluetooth turns on, starts wait for the settle delay; for example, a 1500
                // ms settle at 10000 gives a ready time of 11500. An enforced OPEN circuit is
                // handed that ready time, and the restart is labelled as a Bluetooth-on probe.
                long readyAt = now + config.getBluetoothOnSettleMs();
                bluetoothReadyAt = readyAt;
                boolean hadProbePermit = false;
                if (config.isCircuitEnforced()
                        && circuit.getState(now) == ScanCircuitState.OPEN) {
                    hadProbePermit = true;
                    dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                            ScanStartReason.HALF_OPEN_BLUETOOTH_ON, readyAt,
                            circuit.getOpenReason());
                    circuit.onBluetoothOn(readyAt);
                    dispatchPolicyEvent(ScanEventType.PROBE_PERMIT_CHANGED,
                            ScanStartReason.HALF_OPEN_BLUETOOTH_ON,
                            readyAt, ScanFailureReason.NONE);
                }
                if (hasDemand) {
                    ScanStartReason reason = hadProbePermit
                            ? ScanStartReason.HALF_OPEN_BLUETOOTH_ON
                            : ScanStartReason.ERROR_RECOVERY;
                    enqueueStart(new PendingStart(desiredGeneration,
                            desiredScanLevel, reason, readyAt, false,
                            -1L));
                }
            }
        });
    }

    /**
     * Going to the foreground reschedules a maintenance start that was parked without a task, or
     * checks whether maintenance is due for a running scan. Going to the background with
     * background maintenance disabled cancels only the task and keeps pendingStart, so returning
     * to the foreground resumes it.
     */
    public void onForegroundChanged(final boolean foreground) {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                foregroundKnown = true;
                ScanRestartArbiter.this.foreground = foreground;
                if (foreground && pendingStart != null
                        && isMaintenance(pendingStart.reason)) {
                    schedulePending(pendingStart, clock.elapsedRealtime());
                    return;
                }
                if (foreground && hasDemand && hasPhysicalBarrier()) {
                    evaluateMaintenance(clock.elapsedRealtime());
                    return;
                }
                if (!foreground && !config.isBackgroundMaintenanceEnabled()
                        && pendingStart != null
                        && isMaintenance(pendingStart.reason)) {
                    cancelPendingTaskOnly();
                }
            }
        });
    }

    /**
     * Only pushes the no-result deadline forward; it does not itself evaluate maintenance.
     */
    public void onResultObserved() {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                onHealthyResult(clock.elapsedRealtime());
            }
        });
    }

    /**
     * Clears demand and queued starts but, unlike stopAll, does not request a stop of a running
     * attempt.
     */
    public void onLogicalDemandEmpty() {
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                clearDemandOnOwner();
            }
        });
    }

    /**
     * Only CALLBACK_MAIN events are accepted, and they are filtered on the caller's thread before
     * the hop. Shutdown completion is rechecked after each event, because a stop or failure event
     * can release the last barrier.
     */
    @Override
    public void onScanHealthEvent(@Nullable final ScanHealthEvent event) {
        if (event == null || event.getChannel() != ScanChannel.CALLBACK_MAIN) {
            return;
        }
        runOnOwner(new Runnable() {
            @Override
            public void run() {
                handleAttemptEvent(event);
                maybeCompleteShutdown();
            }
        });
    }

    /**
     * Matches hasPhysicalBarrier except that the stop flags count only through the lifecycle. Like
     * every getter here, it throws when called off the owner thread.
     */
    public boolean isPhysicallyScanning() {
        assertOwnerThread();
        return physicalLifecycle == ScanLifecycle.STARTING
                || physicalLifecycle == ScanLifecycle.ACTIVE_ASSUMED
                || physicalLifecycle == ScanLifecycle.ACTIVE_CONFIRMED
                || physicalLifecycle == ScanLifecycle.STOPPING
                || physicalLifecycle == ScanLifecycle.STOP_FAILED
                || startCommandInFlight || knownLiveWrapperCount > 0;
    }

    public boolean hasDemand() {
        assertOwnerThread();
        return hasDemand;
    }

    public long getDesiredGeneration() {
        assertOwnerThread();
        return desiredGeneration;
    }

    @NonNull
    public ScanLifecycle getPhysicalLifecycle() {
        assertOwnerThread();
        return physicalLifecycle;
    }

    @NonNull
    public ScanCircuitState getCircuitState() {
        assertOwnerThread();
        // The circuit state depends on the current time, so two reads can differ without any event
        // in between.
        return circuit.getState(clock.elapsedRealtime());
    }

    public int getProbeIndex() {
        assertOwnerThread();
        return circuit.getProbeIndex();
    }

    public long getNextProbeAt() {
        assertOwnerThread();
        return circuit.getNextProbeAt();
    }

    public boolean isProbePermitPending() {
        assertOwnerThread();
        return circuit.isProbePermitPending();
    }

    public long getAppliedConfigRevisionForTest() {
        assertOwnerThread();
        return appliedConfigRevision;
    }

    @NonNull
    public ScanReliabilityConfig getCurrentConfigForTest() {
        assertOwnerThread();
        return config;
    }

    /**
     * Any recovery closes the circuit with the given confidence, and a state-change event is
     * published only if it was not already CLOSED. Both failure-counter resets and the no-result
     * reset after a Bluetooth cycle happen here.
     */
    private void onAttemptRecovered(@NonNull ScanConfidence confidence) {
        ScanCircuitState previousState = circuit.getState(clock.elapsedRealtime());
        circuit.onRecovery(confidence);
        if (previousState != ScanCircuitState.CLOSED) {
            dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                    ScanStartReason.ERROR_RECOVERY, clock.elapsedRealtime(),
                    ScanFailureReason.NONE, confidence);
        }
        resetErrorRetryCounters();
        if (bluetoothCyclePendingRecovery) {
            bluetoothCyclePendingRecovery = false;
            noResultBackoff.reset();
            resetNoResultDue(clock.elapsedRealtime());
        }
    }

    /**
     * Restarts the no-result countdown from the first backoff delay, anchored at the result time.
     */
    private void onHealthyResult(long now) {
        lastResultAt = now;
        noResultBackoff.reset();
        resetNoResultDue(now);
    }

    /**
     * With new demand, a stop remembered while a start is still in flight is cancelled, so the
     * start that is already running is kept. If a stop is committed or has failed, the INITIAL
     * start waits in restartAfterStop. If no barrier exists, a fresh INITIAL start is enqueued.
     * With existing demand and no barrier, an INITIAL start is merged at the current generation,
     * unless a SUSPECT confirmation is pending, which only takes the new level so its timing
     * holds. With a barrier, a higher level restarts the attempt, and otherwise maintenance is
     * checked.
     */
    private void requestScanOnOwner(int scanLevel) {
        if (shutdownRequested) {
            return;
        }
        long now = clock.elapsedRealtime();
        applyPendingConfigIfSafe(now);
        boolean newDemand = !hasDemand;
        hasDemand = true;
        if (newDemand) {
            desiredScanLevel = scanLevel;
            resetErrorRetryCounters();
            if (stopRequestedBeforeOwnership
                    && !stopCommandInFlight && !stopFailedBarrier) {
                stopRequestedBeforeOwnership = false;
            } else if (isStopCommittedOrFailed()) {
                desiredGeneration++;
                noResultBackoff.reset();
                resetNoResultDue(now);
                restartAfterStop = merge(restartAfterStop,
                        new PendingStart(desiredGeneration, desiredScanLevel,
                                ScanStartReason.INITIAL, now, false,
                                -1L));
                return;
            }
        } else if (scanLevel > desiredScanLevel) {
            desiredScanLevel = scanLevel;
        }
        if (newDemand && !hasPhysicalBarrier()) {
            desiredGeneration++;
            noResultBackoff.reset();
            resetNoResultDue(now);
            PendingStart initial = new PendingStart(desiredGeneration,
                    desiredScanLevel, ScanStartReason.INITIAL, now, false,
                    -1L);
            enqueueStart(initial);
            return;
        }
        if (!hasPhysicalBarrier()) {
            if (circuit.getState(now) == ScanCircuitState.SUSPECT
                    && pendingStart != null && pendingStart.confirmation) {
                pendingStart = pendingStart.withScanLevel(desiredScanLevel);
                return;
            }
            enqueueStart(new PendingStart(desiredGeneration,
                    desiredScanLevel, ScanStartReason.INITIAL, now, false,
                    -1L));
            return;
        }
        // The argument is compared, not desiredScanLevel: active level 1 and a request for 2 gives
        // a LEVEL_UPGRADE restart, while a request for 1 only checks maintenance.
        if (scanLevel > activeScanLevel) {
            desiredGeneration++;
            enqueueStart(new PendingStart(desiredGeneration,
                    desiredScanLevel, ScanStartReason.LEVEL_UPGRADE, now, false,
                    -1L));
            return;
        }
        evaluateMaintenance(now);
    }

    /**
     * The generation bump invalidates any scheduled task and restore, and the end-of-demand event
     * fires only if demand existed. A live attempt is not stopped here.
     */
    private void clearDemandOnOwner() {
        boolean hadDemand = hasDemand;
        hasDemand = false;
        desiredGeneration++;
        cancelPendingStart();
        restartAfterStop = null;
        desiredScanLevel = Integer.MIN_VALUE;
        if (hadDemand) {
            dispatchPolicyEvent(ScanEventType.SCAN_DEMAND_ENDED,
                    ScanStartReason.UNKNOWN, clock.elapsedRealtime(),
                    ScanFailureReason.NONE);
        }
    }

    /**
     * Candidates are dropped without demand or while Bluetooth is off. Otherwise the candidate is
     * merged into pendingStart. A maintenance start in the background without background
     * maintenance is kept with no task. While a barrier stands, the merged start moves to
     * restartAfterStop and a stop is requested; otherwise it is scheduled.
     */
    private void enqueueStart(@NonNull PendingStart candidate) {
        if (!hasDemand || !bluetoothEnabled) {
            return;
        }
        pendingStart = merge(pendingStart, candidate);
        if (isMaintenance(pendingStart.reason)
                && !foreground && !config.isBackgroundMaintenanceEnabled()) {
            cancelPendingTaskOnly();
            return;
        }
        if (hasPhysicalBarrier()) {
            restartAfterStop = merge(restartAfterStop, pendingStart);
            cancelPendingStart();
            requestStopOnOwner();
            return;
        }
        schedulePending(pendingStart, pendingStart.earliestElapsedMs);
    }

    /**
     * Replaces any existing task. The run time is the later of the start's earliest time and the
     * argument, and never before bluetoothReadyAt while Bluetooth is on. For example, earliest
     * 1000, argument 3000 and ready 2000 give 3000, so at now 2500 the delay is 500. The task runs
     * only if pendingStart still has the generation it was bound to.
     */
    private void schedulePending(@Nullable final PendingStart start,
            long earliestElapsedMs) {
        if (start == null || !hasDemand) {
            return;
        }
        if (isMaintenance(start.reason)
                && !foreground && !config.isBackgroundMaintenanceEnabled()) {
            pendingStart = start;
            cancelPendingTaskOnly();
            return;
        }
        cancelPendingTaskOnly();
        long earliest = Math.max(start.earliestElapsedMs, earliestElapsedMs);
        pendingStart = start.withEarliest(bluetoothEnabled
                ? Math.max(earliest, bluetoothReadyAt)
                : earliest);
        long now = clock.elapsedRealtime();
        long delay = Math.max(0L, pendingStart.earliestElapsedMs - now);
        final long boundGeneration = pendingStart.generation;
        pendingTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                pendingTask = null;
                if (pendingStart != null
                        && pendingStart.generation == boundGeneration) {
                    performPendingStart();
                }
            }
        }, delay);
    }

    private void cancelPendingTaskOnly() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    private void cancelPendingStart() {
        cancelPendingTaskOnly();
        pendingStart = null;
    }

    /**
     * Steps run in a fixed order, so each policy sees only starts that passed the earlier ones. A
     * stale generation, no demand, or Bluetooth off drops the start, and a time before
     * bluetoothReadyAt reschedules it. Pruning by current maintenance policy can drop it. A
     * background maintenance start is parked, and a live barrier moves it to restartAfterStop with
     * a stop request. Every policy is inspected before any is acquired, and acquisition then runs
     * gate, budget, probe.
     */
    private void performPendingStart() {
        PendingStart start = pendingStart;
        if (start == null || !hasDemand || !bluetoothEnabled
                || start.generation != desiredGeneration) {
            pendingStart = null;
            return;
        }
        long now = clock.elapsedRealtime();
        if (now < bluetoothReadyAt) {
            schedulePending(start, bluetoothReadyAt);
            return;
        }
        start = prunePendingByCurrentPolicy(start, now);
        if (start == null) {
            pendingStart = null;
            return;
        }
        pendingStart = start;
        if (isMaintenance(start.reason)
                && !foreground && !config.isBackgroundMaintenanceEnabled()) {
            pendingStart = start;
            return;
        }
        if (hasPhysicalBarrier()) {
            restartAfterStop = merge(restartAfterStop, start);
            pendingStart = null;
            requestStopOnOwner();
            return;
        }
        ScanCircuitState state = circuit.getState(now);
        ScanRegistrationCircuit.ProbeDecision probeDecision = null;
        PendingStart startForAttempt = start;
        // An enforced OPEN circuit only inspects the probe here. The attempt copy gets a probe
        // reason, and since that reason is not maintenance, the budget check below passes even for
        // a start that merged NO_RESULT.
        if (config.isCircuitEnforced() && state == ScanCircuitState.OPEN) {
            probeDecision = circuit.inspectProbe(now, hasDemand);
            if (!probeDecision.isAllowed()) {
                dispatchPolicyEvent(ScanEventType.START_DEFERRED,
                        start.reason, probeDecision.getNextAllowedElapsedMs(),
                        circuit.getOpenReason());
                schedulePending(start, probeDecision.getNextAllowedElapsedMs());
                return;
            }
            startForAttempt = start.asProbe(probeStartReason(probeDecision));
        } else if (config.isCircuitEnforced()
                && state == ScanCircuitState.HALF_OPEN) {
            pendingStart = start;
            return;
        }

        BudgetDecision budgetDecision = inspectBudget(startForAttempt, now);
        if (!budgetDecision.allowed) {
            // A disabled budget drops the start; otherwise a budget deferral is recorded so
            // turning off budget enforcement can release it early.
            if (budgetDecision.disabled) {
                pendingStart = null;
                return;
            }
            dispatchPolicyEvent(ScanEventType.START_DEFERRED, start.reason,
                    budgetDecision.nextAllowedAt, ScanFailureReason.RATE_LIMITED);
            schedulePending(start.withBudgetDeferral(budgetDecision.nextAllowedAt),
                    budgetDecision.nextAllowedAt);
            return;
        }

        // The gate is inspected even when not enforced; the result is then used after a successful
        // start to publish a would-limit event.
        CallbackStartGate.Decision gateObservation = startGate.inspect(now);
        if (config.isGateEnforced() && !gateObservation.isAllowed()) {
            dispatchPolicyEvent(ScanEventType.START_DEFERRED,
                    startForAttempt.reason, gateObservation.getNextAllowedElapsedMs(),
                    ScanFailureReason.RATE_LIMITED);
            schedulePending(start.withGateDeferral(
                    gateObservation.getNextAllowedElapsedMs()),
                    gateObservation.getNextAllowedElapsedMs());
            return;
        }
        // Refusal at acquisition is rescheduled without marking a gate deferral, unlike the
        // inspection refusal above.
        CallbackStartGate.Decision gateDecision =
                startGate.tryAcquire(now, config.isGateEnforced());
        if (!gateDecision.isAllowed()) {
            dispatchPolicyEvent(ScanEventType.START_DEFERRED,
                    startForAttempt.reason, gateDecision.getNextAllowedElapsedMs(),
                    ScanFailureReason.RATE_LIMITED);
            schedulePending(start, gateDecision.getNextAllowedElapsedMs());
            return;
        }
        BudgetDecision acquiredBudget = consumeBudget(startForAttempt, now);
        if (!acquiredBudget.allowed) {
            dispatchPolicyEvent(ScanEventType.START_DEFERRED,
                    startForAttempt.reason, acquiredBudget.nextAllowedAt,
                    ScanFailureReason.RATE_LIMITED);
            schedulePending(start, acquiredBudget.nextAllowedAt);
            return;
        }
        ScanRegistrationCircuit.ProbePermitKind permitKind =
                ScanRegistrationCircuit.ProbePermitKind.NONE;
        // The probe is acquired last. On success the command reports HALF_OPEN, and the permit
        // kind is kept for events.
        if (probeDecision != null) {
            ScanRegistrationCircuit.ProbeDecision acquired =
                    circuit.tryAcquireProbe(now, hasDemand);
            if (!acquired.isAllowed()) {
                schedulePending(start, acquired.getNextAllowedElapsedMs());
                return;
            }
            startForAttempt = start.asProbe(probeStartReason(acquired));
            state = ScanCircuitState.HALF_OPEN;
            permitKind = acquired.getPermitKind();
        }

        // The start is now committed: pendingStart is cleared and activeStartedAt stays -1 until
        // ATTEMPT_STARTING. A start carrying NO_RESULT advances the backoff to its next delay and
        // restarts the deadline from now.
        pendingStart = null;
        startCommandInFlight = true;
        activeGeneration = startForAttempt.generation;
        activeScanLevel = startForAttempt.scanLevel;
        commandScanLevel = activeScanLevel;
        activeStartedAt = -1L;
        if (startForAttempt.includesNoResult) {
            noResultBackoff.advance();
            resetNoResultDue(now);
        }
        boolean maintenanceMerged = startForAttempt.includesNoResult
                && startForAttempt.includesSessionRefresh;
        ScanAttemptCommand.Builder command = ScanAttemptCommand.builder()
                .generation(startForAttempt.generation)
                .scanLevel(startForAttempt.scanLevel)
                .startReason(startForAttempt.reason)
                .circuitState(state)
                .foreground(foregroundKnown, foreground)
                .confirmation(startForAttempt.confirmation,
                        startForAttempt.confirmationToken);
        long commandId;
        try {
            commandId = driver.startAttempt(command.build());
        } catch (RuntimeException exception) {
            commandId = -1L;
        }
        // A refused start rolls back all active fields and reports an invariant violation. If the
        // circuit is HALF_OPEN, the probe counts as failed and the next probe is scheduled.
        // Otherwise only the first refusal since the last reset schedules a retry after the
        // internal-error delay, because the post-increment compares the old value with 0. Shutdown
        // is rechecked since no barrier remains.
        if (commandId <= 0L) {
            startCommandInFlight = false;
            activeGeneration = -1L;
            activeCommandId = -1L;
            activeScanLevel = Integer.MIN_VALUE;
            commandScanLevel = Integer.MIN_VALUE;
            dispatchPolicyEvent(ScanEventType.INVARIANT_VIOLATION,
                    startForAttempt.reason, Long.MAX_VALUE,
                    ScanFailureReason.START_EXCEPTION);
            if (config.isCircuitEnforced()
                    && circuit.getState(now) == ScanCircuitState.HALF_OPEN) {
                circuit.onProbeFailure(now, ScanFailureReason.START_EXCEPTION);
                dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                        startForAttempt.reason, circuit.getNextProbeAt(),
                        circuit.getOpenReason());
                scheduleNextProbeIfRequired(circuit.getNextProbeAt());
                if (permitKind != ScanRegistrationCircuit.ProbePermitKind.NONE) {
                    dispatchPolicyEvent(ScanEventType.PROBE_PERMIT_CHANGED,
                            permitEventReason(permitKind), Long.MAX_VALUE,
                            ScanFailureReason.START_EXCEPTION);
                }
            } else if (hasDemand && !shutdownRequested
                    && startRefusalFailures++ == 0) {
                scheduleErrorRestart(now + config.getInternalErrorRetryDelayMs(),
                        false, -1L);
            }
            maybeCompleteShutdown();
            return;
        }
        activeCommandId = commandId;
        // The shadow gate result: the start went ahead, but an event still reports that an
        // enforced gate would have limited it.
        if (gateObservation.wouldLimit()) {
            dispatchPolicyEvent(ScanEventType.START_DEFERRED,
                    startForAttempt.reason, gateObservation.getNextAllowedElapsedMs(),
                    ScanFailureReason.RATE_LIMITED);
        }
        if (probeDecision != null) {
            if (permitKind != ScanRegistrationCircuit.ProbePermitKind.NONE) {
                dispatchPolicyEvent(ScanEventType.PROBE_PERMIT_CHANGED,
                        permitEventReason(permitKind), Long.MAX_VALUE,
                        ScanFailureReason.NONE);
            }
            dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                    startForAttempt.reason, now, ScanFailureReason.NONE);
        }
        if (maintenanceMerged) {
            driver.onMergedMaintenanceReasons(true, true);
            dispatchPolicyEvent(ScanEventType.MAINTENANCE_REASONS_MERGED,
                    startForAttempt.reason, now, ScanFailureReason.NONE);
        }
    }

    /**
     * A failed stop with a retry already scheduled waits for that retry, and a stop already in
     * flight is not sent again. Without an attempt id or without a command id, the stop is
     * remembered for ATTEMPT_STARTING. With no barrier left, the stop counts as done at once.
     * Otherwise the lifecycle moves to STOPPING before the driver call, and a RuntimeException
     * turns it into STOP_FAILED with a backed-off retry.
     */
    private void requestStopOnOwner() {
        if (stopFailedBarrier && stopRetryTask != null) {
            return;
        }
        if (!stopFailedBarrier) {
            cancelStopRetry();
        }
        if (stopCommandInFlight) {
            return;
        }
        if (startCommandInFlight && activeAttemptId == -1L
                && knownLiveWrapperCount == 0) {
            stopRequestedBeforeOwnership = true;
            return;
        }
        if (activeCommandId == -1L) {
            stopRequestedBeforeOwnership = true;
            return;
        }
        if (!hasPhysicalBarrier()) {
            onStopBarrierReleased();
            return;
        }
        stopCommandInFlight = true;
        physicalLifecycle = ScanLifecycle.STOPPING;
        try {
            driver.stopActiveAttempt(activeCommandId);
        } catch (RuntimeException exception) {
            stopCommandInFlight = false;
            stopFailedBarrier = true;
            physicalLifecycle = ScanLifecycle.STOP_FAILED;
            dispatchPolicyEvent(ScanEventType.INVARIANT_VIOLATION,
                    ScanStartReason.ERROR_RECOVERY, Long.MAX_VALUE,
                    ScanFailureReason.STOP_EXCEPTION);
            scheduleStopRetry();
        }
    }

    /**
     * Events pass through filters in order: only attempt event types, only the active command id,
     * and clearing by Bluetooth off is accepted even when stale. After that, stale events are
     * dropped; stop events for a different known attempt id are ignored; other events for a
     * different generation are ignored; and invariant violations before an attempt id is known are
     * ignored. The live wrapper count comes from the event, except that ATTEMPT_START_BLOCKED
     * forces it to 0.
     */
    private void handleAttemptEvent(@NonNull ScanHealthEvent event) {
        ScanEventType type = event.getEventType();
        if (!isAttemptEvent(type)) {
            return;
        }
        if (activeCommandId == -1L
                || event.getCommandId() != activeCommandId) {
            return;
        }
        if (type == ScanEventType.ATTEMPT_CLEARED_BY_BLUETOOTH_OFF) {
            releasePhysicalAttempt();
            onStopBarrierReleased();
            return;
        }
        if (event.isStale()) {
            return;
        }
        if ((type == ScanEventType.ATTEMPT_STOPPED
                || type == ScanEventType.ATTEMPT_STOP_FAILED)
                && activeAttemptId >= 0L && event.getAttemptId() >= 0L
                && event.getAttemptId() != activeAttemptId) {
            return;
        }
        if (event.getGeneration() >= 0L && activeGeneration >= 0L
                && event.getGeneration() != activeGeneration
                && type != ScanEventType.ATTEMPT_STOPPED
                && type != ScanEventType.ATTEMPT_STOP_FAILED) {
            return;
        }
        if (type == ScanEventType.INVARIANT_VIOLATION
                && activeAttemptId == -1L) {
            return;
        }
        knownLiveWrapperCount = type == ScanEventType.ATTEMPT_START_BLOCKED
                ? 0 : Math.max(0, event.getKnownLiveWrapperCount());
        switch (type) {
            // The attempt id, generation and start time come from the event, falling back to the
            // clock when the event time is negative. The no-result deadline is anchored at that
            // start time, and a stop remembered earlier is issued now that the attempt can be
            // named.
            case ATTEMPT_STARTING:
                startCommandInFlight = false;
                physicalLifecycle = ScanLifecycle.STARTING;
                activeAttemptId = event.getAttemptId();
                activeGeneration = event.getGeneration();
                activeStartedAt = event.getEventElapsedMs() >= 0L
                        ? event.getEventElapsedMs() : clock.elapsedRealtime();
                resetNoResultDue(activeStartedAt);
                activeScanLevel = commandScanLevel;
                if (stopRequestedBeforeOwnership) {
                    stopRequestedBeforeOwnership = false;
                    requestStopOnOwner();
                }
                return;
            // This does not overwrite STOPPING while a stop is in flight.
            case ATTEMPT_START_RETURNED:
                startCommandInFlight = false;
                if (!stopCommandInFlight) {
                    physicalLifecycle = ScanLifecycle.STARTING;
                }
                return;
            case ATTEMPT_PROVISIONAL:
                startCommandInFlight = false;
                physicalLifecycle = ScanLifecycle.ACTIVE_ASSUMED;
                onAttemptRecovered(ScanConfidence.PROVISIONAL);
                return;
            // A confirmed attempt also counts as a healthy result at the event's own time, which
            // pushes the no-result deadline forward.
            case ATTEMPT_CONFIRMED:
                startCommandInFlight = false;
                physicalLifecycle = ScanLifecycle.ACTIVE_CONFIRMED;
                onAttemptRecovered(ScanConfidence.CONFIRMED);
                onHealthyResult(event.getEventElapsedMs());
                return;
            // If wrappers are still live, the failure is handled as a stop in progress so the
            // barrier holds until ATTEMPT_STOPPED. A queued restart is replayed at once only when
            // nothing is live.
            case ATTEMPT_FAILED:
            case ATTEMPT_START_BLOCKED:
                startCommandInFlight = false;
                stopRequestedBeforeOwnership = false;
                if (knownLiveWrapperCount == 0) {
                    physicalLifecycle = ScanLifecycle.IDLE;
                    activeAttemptId = -1L;
                } else {
                    physicalLifecycle = ScanLifecycle.STOPPING;
                    stopCommandInFlight = true;
                }
                handleAttemptFailure(event);
                if (knownLiveWrapperCount == 0 && restartAfterStop != null) {
                    onStopBarrierReleased();
                }
                return;
            case ATTEMPT_STOPPED:
                // The circuit state is read before release, so a stop during a HALF_OPEN probe
                // counts as an aborted probe rather than a success or failure.
                boolean halfOpenProbe = circuit.getState(clock.elapsedRealtime())
                        == ScanCircuitState.HALF_OPEN;
                releasePhysicalAttempt();
                if (halfOpenProbe) {
                    circuit.onProbeAborted(clock.elapsedRealtime());
                    dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                            event.getStartReason(), circuit.getNextProbeAt(),
                            circuit.getOpenReason());
                }
                onStopBarrierReleased();
                return;
            case ATTEMPT_STOP_FAILED:
                stopCommandInFlight = false;
                stopFailedBarrier = true;
                physicalLifecycle = ScanLifecycle.STOP_FAILED;
                scheduleStopRetry();
                return;
            // A violation with live wrappers forces the stop-failed barrier; requestStopOnOwner
            // then issues a stop, since no retry task is pending yet.
            case INVARIANT_VIOLATION:
                if (knownLiveWrapperCount > 0) {
                    stopFailedBarrier = true;
                    requestStopOnOwner();
                }
                return;
            default:
                return;
        }
    }

    /**
     * A failing HALF_OPEN probe takes precedence over all code handling and schedules the next
     * probe. Runtime scan-manager errors and unrecognised codes share runtimeFailures, so only the
     * first of either kind schedules a retry until the counters reset.
     */
    private void handleAttemptFailure(@NonNull ScanHealthEvent event) {
        long now = clock.elapsedRealtime();
        int code = event.getPlatformErrorCode();
        boolean runtimeError =
                event.getTimingBucket() == ScanTimingBucket.RUNTIME_SCAN_MANAGER_ERROR;
        if (config.isCircuitEnforced() && circuit.isHalfOpen()) {
            circuit.onProbeFailure(now, mapFailureReason(code, event.getTimingBucket()));
            dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                    event.getStartReason(), circuit.getNextProbeAt(),
                    circuit.getOpenReason());
            scheduleNextProbeIfRequired(circuit.getNextProbeAt());
            return;
        }
        if (runtimeError) {
            // 4: feature unsupported, never retried
            if (runtimeFailures++ == 0 && code != 4) {
                scheduleErrorRestart(errorDelay(code, event.getTimingBucket(), now),
                        false, -1L);
            }
            return;
        }
        switch (code) {
            case 1: // already started
                if (alreadyStartedFailures++ == 0) {
                    scheduleErrorRestart(now + config.getStopRetryDelayMs(),
                            false, -1L);
                }
                return;
            case 2: // application registration failed
                handleRegistrationEvidence(event, now);
                return;
            case 3: // internal error
                // Two retries at most: for example, with a 500 ms retry delay and a 60000 ms
                // cooldown, failures at 0 and 600 schedule starts at 500 and 60600, and a third
                // failure schedules nothing.
                if (internalErrorFailures == 0) {
                    internalErrorFailures++;
                    scheduleErrorRestart(now + config.getInternalErrorRetryDelayMs(),
                            false, -1L);
                } else if (internalErrorFailures == 1) {
                    internalErrorFailures++;
                    scheduleErrorRestart(now + config.getInternalErrorCooldownMs(),
                            false, -1L);
                }
                return;
            case 4: // feature unsupported
                return;
            case 5: // out of hardware resources
                handleEvidence(ScanRegistrationCircuit.Evidence.RESOURCE_EXHAUSTED,
                        event, now, jittered(config.getFastRetryDelayMs(),
                                config.getFastRetryJitterRatio()));
                return;
            case 6: // scanning too frequently
                // The first rate-limit failure retries no earlier than one full gate window, and
                // also no earlier than the gate's own next slot.
                if (rateLimitFailures++ == 0) {
                    CallbackStartGate.Decision decision = startGate.inspect(now);
                    scheduleErrorRestart(Math.max(now + config.getCallbackGateWindowMs(),
                            decision.getNextAllowedElapsedMs()), false,
                            -1L);
                }
                return;
            default:
                if (runtimeFailures++ == 0) {
                    scheduleErrorRestart(now + config.getTimeoutRetryDelayMs(),
                            false, -1L);
                }
        }
    }

    /**
     * With timing policy off, each registration failure becomes a confirmation retry, except a
     * failed confirmation, which schedules nothing further. With timing policy on, the timing
     * bucket selects the evidence kind and its retry delay for the circuit.
     */
    private void handleRegistrationEvidence(@NonNull ScanHealthEvent event,
            long now) {
        if (!config.isTimingPolicyEnabled()) {
            if (!event.isConfirmationAttempt()) {
                scheduleErrorRestart(now + config.getStopRetryDelayMs(), true,
                        -1L);
            }
            return;
        }
        ScanTimingBucket bucket = event.getTimingBucket();
        if (bucket == ScanTimingBucket.FAST_REJECT_LIKE) {
            handleEvidence(ScanRegistrationCircuit.Evidence.FAST_REGISTRATION_REJECTED,
                    event, now, jittered(config.getFastRetryDelayMs(),
                            config.getFastRetryJitterRatio()));
        } else if (bucket == ScanTimingBucket.TIMEOUT_LIKE) {
            handleEvidence(ScanRegistrationCircuit.Evidence.REGISTRATION_TIMEOUT,
                    event, now, config.getTimeoutRetryDelayMs());
        } else {
            handleEvidence(ScanRegistrationCircuit.Evidence.REGISTRATION_UNKNOWN,
                    event, now, config.getTimeoutRetryDelayMs());
        }
    }

    /**
     * The circuit turns the evidence into a decision. SUSPECT schedules a confirmation carrying
     * the circuit's token. OPEN under enforcement waits for the next probe. OPEN in shadow mode
     * schedules an ordinary confirmation retry, unless this attempt was already a confirmation.
     */
    private void handleEvidence(ScanRegistrationCircuit.Evidence evidence,
            @NonNull ScanHealthEvent event, long now, long retryDelay) {
        ScanRegistrationCircuit.FailureDecision decision =
                circuit.onEvidence(evidence, now, event.isConfirmationAttempt(),
                        event.getConfirmationToken());
        dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                event.getStartReason(), decision.getNextActionElapsedMs(),
                decision.getReason());
        if (decision.getState() == ScanCircuitState.SUSPECT) {
            scheduleErrorRestart(now + retryDelay, true,
                    decision.getConfirmationToken());
            return;
        }
        if (config.isCircuitEnforced()
                && decision.getState() == ScanCircuitState.OPEN) {
            scheduleNextProbeIfRequired(decision.getNextActionElapsedMs());
        } else if (!config.isCircuitEnforced()
                && decision.getState() == ScanCircuitState.OPEN
                && !event.isConfirmationAttempt()) {
            scheduleErrorRestart(now + retryDelay, true,
                    -1L);
        }
    }

    /**
     * Confirmation starts keep their earliest time when merged with earlier candidates, so a
     * confirmation delay cannot be shortened by a merge.
     */
    private void scheduleErrorRestart(long earliestElapsedMs, boolean confirmation,
            long confirmationToken) {
        if (!hasDemand) {
            return;
        }
        desiredGeneration++;
        enqueueStart(new PendingStart(desiredGeneration, desiredScanLevel,
                ScanStartReason.ERROR_CONFIRMATION, earliestElapsedMs,
                confirmation, confirmationToken));
    }

    /**
     * Long.MAX_VALUE from the circuit means no probe is due, so nothing is enqueued.
     */
    private void scheduleNextProbeIfRequired(long nextProbeAt) {
        if (!config.isCircuitEnforced() || !hasDemand
                || nextProbeAt == Long.MAX_VALUE) {
            return;
        }
        desiredGeneration++;
        enqueueStart(new PendingStart(desiredGeneration, desiredScanLevel,
                ScanStartReason.HALF_OPEN_COOLDOWN, nextProbeAt, false,
                -1L));
    }

    /**
     * Maintenance waits while an enforced circuit is OPEN or HALF_OPEN. Session refresh is due
     * only in the foreground, once the interval has elapsed since the attempt started; for
     * example, an interval of 600000 with a start at 1000 is due from 601000. If both are due, the
     * start is labelled SESSION_REFRESH and carries both flags.
     */
    private void evaluateMaintenance(long now) {
        if (!config.isMaintenanceEnabled()) {
            return;
        }
        ScanCircuitState state = circuit.getState(now);
        if (!hasDemand || config.isCircuitEnforced()
                && (state == ScanCircuitState.OPEN
                || state == ScanCircuitState.HALF_OPEN)) {
            return;
        }
        boolean noResultDue = config.isNoResultMaintenanceEnabled()
                && now >= noResultDueAt;
        long sessionInterval = config.getSessionVariant().getIntervalMs();
        boolean sessionDue = sessionInterval > 0L && foreground
                && activeStartedAt >= 0L
                && now - activeStartedAt >= sessionInterval;
        if (!noResultDue && !sessionDue) {
            return;
        }
        desiredGeneration++;
        ScanStartReason reason = sessionDue
                ? ScanStartReason.SESSION_REFRESH : ScanStartReason.NO_RESULT;
        enqueueStart(new PendingStart(desiredGeneration, desiredScanLevel,
                reason, now, false, -1L,
                noResultDue, sessionDue));
    }

    /**
     * Runs after a session-variant change, so a running scan whose new interval has already
     * elapsed refreshes at once instead of waiting for another trigger.
     */
    private void evaluateSessionAfterConfigChange(long now) {
        if (!config.isMaintenanceEnabled() || !foreground
                || !hasDemand || !hasPhysicalBarrier() || !isSessionDue(now)) {
            return;
        }
        ScanCircuitState state = circuit.getState(now);
        if (config.isCircuitEnforced()
                && (state == ScanCircuitState.OPEN
                || state == ScanCircuitState.HALF_OPEN)) {
            return;
        }
        desiredGeneration++;
        enqueueStart(new PendingStart(desiredGeneration, desiredScanLevel,
                ScanStartReason.SESSION_REFRESH, now, false,
                -1L));
    }

    /**
     * Pending maintenance is pruned against the new flags first. Disabling timing policy resets a
     * non-CLOSED circuit. A circuit that was blocking starts is released when enforcement or
     * timing policy is turned off. Enforcing a shadow circuit that is already OPEN schedules a
     * probe. Any gate or budget deferral whose enforcement was just turned off is undone.
     */
    private void reconcilePolicyDisable(@NonNull ScanReliabilityConfig previous,
            @NonNull ScanReliabilityConfig current,
            ScanCircuitState previousCircuitState, long now) {
        boolean sessionVariantChanged =
                previous.getSessionVariant() != current.getSessionVariant();
        reconcilePendingMaintenance(now);
        if (sessionVariantChanged) {
            evaluateSessionAfterConfigChange(now);
        }
        boolean timingDisabled = previous.isTimingPolicyEnabled()
                && !current.isTimingPolicyEnabled();
        boolean releaseCircuitBlock = previous.isCircuitEnforced()
                && (timingDisabled || !current.isCircuitEnforced())
                && (previousCircuitState == ScanCircuitState.OPEN
                || previousCircuitState == ScanCircuitState.HALF_OPEN);
        if (timingDisabled && previousCircuitState != ScanCircuitState.CLOSED) {
            circuit.reset();
            dispatchPolicyEvent(ScanEventType.CIRCUIT_STATE_CHANGED,
                    ScanStartReason.ERROR_RECOVERY, now,
                    ScanFailureReason.NONE);
        }
        if (releaseCircuitBlock) {
            releaseCircuitBlockedStart(now);
        }
        if (!previous.isCircuitEnforced() && current.isCircuitEnforced()
                && current.isTimingPolicyEnabled()
                && circuit.getState(now) == ScanCircuitState.OPEN) {
            enforceShadowOpen(now);
        }
        if (previous.isMaintenanceBudgetEnforced()
                && !current.isMaintenanceBudgetEnforced()
                && pendingStart != null && pendingStart.budgetDeferred) {
            PendingStart released = pendingStart.withoutBudgetDeferral(now);
            schedulePending(released, released.earliestElapsedMs);
        }
        if (previous.isGateEnforced() && !current.isGateEnforced()
                && pendingStart != null && pendingStart.gateDeferred) {
            PendingStart released = pendingStart.withoutGateDeferral(now);
            schedulePending(released, released.earliestElapsedMs);
        }
    }

    /**
     * A pruned pending start is rescheduled unless it is background maintenance that must stay
     * parked. A restore is marked restoreAfterStop before pruning, so a maintenance-only restore
     * becomes a functional recovery instead of disappearing.
     */
    private void reconcilePendingMaintenance(long now) {
        if (pendingStart != null
                && (pendingStart.includesNoResult
                || pendingStart.includesSessionRefresh)) {
            PendingStart reconciled = prunePendingByCurrentPolicy(pendingStart, now);
            if (reconciled == null) {
                cancelPendingStart();
            } else {
                pendingStart = reconciled;
                if (!isMaintenance(reconciled.reason) || foreground
                        || config.isBackgroundMaintenanceEnabled()) {
                    schedulePending(reconciled, reconciled.earliestElapsedMs);
                }
            }
        }
        if (restartAfterStop != null
                && (restartAfterStop.includesNoResult
                || restartAfterStop.includesSessionRefresh)) {
            restartAfterStop = prunePendingByCurrentPolicy(
                    restartAfterStop.asRestoreAfterStop(), now);
        }
    }

    /**
     * Does nothing while an attempt holds the barrier. An existing start becomes ERROR_RECOVERY
     * and runs now, unless it is still gate-deferred under an enforced gate; with no start, a new
     * one is created.
     */
    private void releaseCircuitBlockedStart(long now) {
        if (!hasDemand || hasPhysicalBarrier()) {
            return;
        }
        PendingStart start = pendingStart;
        if (start == null) {
            desiredGeneration++;
            start = new PendingStart(desiredGeneration, desiredScanLevel,
                    ScanStartReason.ERROR_RECOVERY, now, false,
                    -1L);
        } else {
            PendingStart functional = start.withReason(ScanStartReason.ERROR_RECOVERY);
            start = functional.gateDeferred && config.isGateEnforced()
                    ? functional
                    : functional.withEarliest(now);
        }
        schedulePending(start, start.earliestElapsedMs);
    }

    /**
     * An existing pending start is kept and only rescheduled no earlier than the probe's ready
     * time. A ready time of Long.MAX_VALUE leaves everything untouched.
     */
    private void enforceShadowOpen(long now) {
        if (!hasDemand || hasPhysicalBarrier()) {
            return;
        }
        ScanRegistrationCircuit.ProbeDecision decision =
                circuit.inspectProbe(now, true);
        long ready = decision.isAllowed()
                ? now : decision.getNextAllowedElapsedMs();
        if (ready == Long.MAX_VALUE) {
            return;
        }
        PendingStart start = pendingStart;
        if (start == null) {
            desiredGeneration++;
            start = new PendingStart(desiredGeneration, desiredScanLevel,
                    ScanStartReason.HALF_OPEN_COOLDOWN, ready, false,
                    -1L);
        }
        schedulePending(start, ready);
    }

    /**
     * Waits until no physical barrier remains. Then it discards the queued start, restore and stop
     * retry, marks shutdown complete, and runs the completion exactly once.
     */
    private void maybeCompleteShutdown() {
        if (!shutdownRequested || shutdownCompleted || hasPhysicalBarrier()) {
            return;
        }
        cancelPendingStart();
        restartAfterStop = null;
        cancelStopRetry();
        shutdownCompleted = true;
        Runnable completion = shutdownCompletion;
        shutdownCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }

    private void resetErrorRetryCounters() {
        alreadyStartedFailures = 0;
        internalErrorFailures = 0;
        runtimeFailures = 0;
        rateLimitFailures = 0;
        startRefusalFailures = 0;
    }

    /**
     * The delay comes from the backoff's current step, with jitter when a source exists.
     */
    private void resetNoResultDue(long anchorElapsedMs) {
        noResultDueAt = anchorElapsedMs + noResultBackoff.currentDelayMs(jitterSource);
    }

    private static boolean isMaintenance(ScanStartReason reason) {
        return reason == ScanStartReason.NO_RESULT
                || reason == ScanStartReason.SESSION_REFRESH;
    }

    /**
     * The reason with the higher priority wins, and on a tie the first one wins. Times take the
     * minimum, except that a confirmation's time is a floor. Level and generation take the
     * maximum, and flags are ORed. For example, NO_RESULT at 5000 merged with INITIAL at 2000
     * gives INITIAL at 2000 carrying includesNoResult; if the NO_RESULT start were a confirmation,
     * the result would run at 5000.
     */
    private static PendingStart merge(@Nullable PendingStart first,
            @NonNull PendingStart second) {
        if (first == null) {
            return second;
        }
        int winnerPriority = priority(first.reason);
        PendingStart winner = priority(second.reason) > winnerPriority ? second : first;
        long earliest = Math.min(first.earliestElapsedMs, second.earliestElapsedMs);
        if (first.confirmation) {
            earliest = Math.max(earliest, first.earliestElapsedMs);
        }
        if (second.confirmation) {
            earliest = Math.max(earliest, second.earliestElapsedMs);
        }
        int scanLevel = Math.max(first.scanLevel, second.scanLevel);
        boolean confirmation = first.confirmation || second.confirmation;
        long token = second.confirmation
                ? second.confirmationToken : first.confirmationToken;
        boolean gateDeferred = first.gateDeferred || second.gateDeferred;
        long ungatedEarliest = Math.min(
                first.gateDeferred ? first.ungatedEarliestElapsedMs
                        : first.earliestElapsedMs,
                second.gateDeferred ? second.ungatedEarliestElapsedMs
                        : second.earliestElapsedMs);
        if (first.confirmation) {
            ungatedEarliest = Math.max(ungatedEarliest,
                    first.gateDeferred ? first.ungatedEarliestElapsedMs
                            : first.earliestElapsedMs);
        }
        if (second.confirmation) {
            ungatedEarliest = Math.max(ungatedEarliest,
                    second.gateDeferred ? second.ungatedEarliestElapsedMs
                            : second.earliestElapsedMs);
        }
        if (!gateDeferred) {
            ungatedEarliest = earliest;
        }
        boolean budgetDeferred = first.budgetDeferred || second.budgetDeferred;
        long unbudgetedEarliest = Math.min(
                first.budgetDeferred ? first.unbudgetedEarliestElapsedMs
                        : first.earliestElapsedMs,
                second.budgetDeferred ? second.unbudgetedEarliestElapsedMs
                        : second.earliestElapsedMs);
        if (first.confirmation) {
            unbudgetedEarliest = Math.max(unbudgetedEarliest,
                    first.budgetDeferred ? first.unbudgetedEarliestElapsedMs
                            : first.earliestElapsedMs);
        }
        if (second.confirmation) {
            unbudgetedEarliest = Math.max(unbudgetedEarliest,
                    second.budgetDeferred ? second.unbudgetedEarliestElapsedMs
                            : second.earliestElapsedMs);
        }
        if (!budgetDeferred) {
            unbudgetedEarliest = earliest;
        }
        boolean restoreAfterStop = first.restoreAfterStop || second.restoreAfterStop;
        long generation = Math.max(first.generation, second.generation);
        return new PendingStart(generation, scanLevel, winner.reason, earliest,
                confirmation, token, first.includesNoResult || second.includesNoResult,
                first.includesSessionRefresh || second.includesSessionRefresh,
                gateDeferred, ungatedEarliest, budgetDeferred,
                unbudgetedEarliest, restoreAfterStop);
    }

    /**
     * User-driven starts rank 3, maintenance ranks 1, and every recovery or probe reason ranks 2.
     */
    private static int priority(ScanStartReason reason) {
        if (reason == ScanStartReason.INITIAL
                || reason == ScanStartReason.LEVEL_UPGRADE
                || reason == ScanStartReason.PERMISSION_CHANGED) {
            return 3;
        }
        if (reason == ScanStartReason.NO_RESULT
                || reason == ScanStartReason.SESSION_REFRESH) {
            return 1;
        }
        return 2;
    }

    // Codes: 1 already started, 2 registration failed, 3 internal error, 6 scanning too frequently.
    private long errorDelay(int code, ScanTimingBucket bucket, long now) {
        // Returns an absolute time, defaulting to the timeout delay. It is reached only for
        // runtime scan-manager errors, so code 4 never gets here.
        long delay = config.getTimeoutRetryDelayMs();
        if (code == 1) {
            delay = config.getStopRetryDelayMs();
        } else if (code == 3) {
            delay = config.getInternalErrorRetryDelayMs();
        } else if (code == 6) {
            delay = config.getCallbackGateWindowMs();
        } else if (code == 2
                && bucket == ScanTimingBucket.FAST_REJECT_LIKE) {
            delay = jittered(config.getFastRetryDelayMs(),
                    config.getFastRetryJitterRatio());
        }
        return now + delay;
    }

    /**
     * The unit value is clamped to [-1, 1] and the result to at least 0. For example, base 1000,
     * ratio 0.2 and unit 0.5 give scale 1.1 and 1100. A ratio of exactly 0 or no source returns
     * the base.
     */
    private long jittered(long baseMs, double ratio) {
        if (jitterSource == null || ratio == 0d) {
            return baseMs;
        }
        double scale = 1d + ratio * Math.max(-1d, Math.min(1d,
                jitterSource.nextUnit()));
        return Math.max(0L, Math.round(baseMs * scale));
    }

    /**
     * A pending config is applied here only when no restore is queued, because
     * canApplyStructuralConfig also requires restartAfterStop to be null at this point. A
     * current-generation restore runs no earlier than the restart settle delay; for example,
     * earliest 1000, now 5000 and settle 300 give 5300.
     */
    private void onStopBarrierReleased() {
        long now = clock.elapsedRealtime();
        applyPendingConfigIfSafe(now);
        PendingStart restore = restartAfterStop;
        restartAfterStop = null;
        if (hasDemand && restore != null && restore.generation == desiredGeneration) {
            enqueueStart(restore.asRestoreAfterStop()
                    .withEarliest(Math.max(restore.earliestElapsedMs,
                            now + config.getRestartSettleMs())));
        }
        maybeCompleteShutdown();
    }

    /**
     * Clears every attempt and barrier field in one step, so a later start begins from IDLE with
     * no stop retry pending.
     */
    private void releasePhysicalAttempt() {
        cancelStopRetry();
        startCommandInFlight = false;
        stopCommandInFlight = false;
        stopFailedBarrier = false;
        stopRequestedBeforeOwnership = false;
        knownLiveWrapperCount = 0;
        physicalLifecycle = ScanLifecycle.IDLE;
        activeAttemptId = -1L;
        activeGeneration = -1L;
        activeCommandId = -1L;
        activeScanLevel = Integer.MIN_VALUE;
        commandScanLevel = Integer.MIN_VALUE;
        stopFailureBackoff.reset();
    }

    /**
     * Any in-flight command, failed stop, live wrapper or non-idle lifecycle blocks a new start
     * and the rebuilding of policies.
     */
    private boolean hasPhysicalBarrier() {
        return startCommandInFlight || stopCommandInFlight || stopFailedBarrier
                || knownLiveWrapperCount > 0
                || physicalLifecycle == ScanLifecycle.STARTING
                || physicalLifecycle == ScanLifecycle.ACTIVE_ASSUMED
                || physicalLifecycle == ScanLifecycle.ACTIVE_CONFIRMED
                || physicalLifecycle == ScanLifecycle.STOPPING
                || physicalLifecycle == ScanLifecycle.STOP_FAILED;
    }

    /**
     * True only once stopping has begun or failed, which decides whether new demand must wait for
     * the stop instead of cancelling it.
     */
    private boolean isStopCommittedOrFailed() {
        return stopCommandInFlight || stopFailedBarrier
                || physicalLifecycle == ScanLifecycle.STOPPING
                || physicalLifecycle == ScanLifecycle.STOP_FAILED;
    }

    /**
     * ATTEMPT_STALE_CALLBACK passes this filter but matches no case in handleAttemptEvent's
     * switch.
     */
    private static boolean isAttemptEvent(@NonNull ScanEventType type) {
        switch (type) {
            case ATTEMPT_STARTING:
            case ATTEMPT_START_RETURNED:
            case ATTEMPT_PROVISIONAL:
            case ATTEMPT_CONFIRMED:
            case ATTEMPT_FAILED:
            case ATTEMPT_START_BLOCKED:
            case ATTEMPT_STOPPED:
            case ATTEMPT_STOP_FAILED:
            case INVARIANT_VIOLATION:
            case ATTEMPT_CLEARED_BY_BLUETOOTH_OFF:
            case ATTEMPT_STALE_CALLBACK:
                return true;
            default:
                return false;
        }
    }

    private void dispatchPolicyEvent(@NonNull ScanEventType type,
            @NonNull ScanStartReason startReason, long nextAllowedElapsedMs,
            @NonNull ScanFailureReason failureReason) {
        dispatchPolicyEvent(type, startReason, nextAllowedElapsedMs,
                failureReason, ScanConfidence.NONE);
    }

    /**
     * Each event snapshots the arbiter's current state. The generation reported is
     * desiredGeneration, not the attempt's, and legacy scan statistics are read from the
     * BleBizDelegateManager singleton on every dispatch.
     */
    private void dispatchPolicyEvent(@NonNull ScanEventType type,
            @NonNull ScanStartReason startReason, long nextAllowedElapsedMs,
            @NonNull ScanFailureReason failureReason,
            @NonNull ScanConfidence confidence) {
        ScanState legacy = BleBizDelegateManager.getInstance().getScanState();
        eventPublisher.dispatch(ScanHealthEvent.builder(type, ScanChannel.CALLBACK_MAIN)
                .legacyScanStats(legacy.count, legacy.getCurrentScanDuration())
                .generation(desiredGeneration)
                .attemptId(activeAttemptId)
                .lifecycle(physicalLifecycle)
                .circuitState(circuit.getState(clock.elapsedRealtime()))
                .confidence(confidence)
                .failureReason(failureReason)
                .suggestedAction(suggestedAction(failureReason))
                .startReason(startReason)
                .eventElapsedMs(clock.elapsedRealtime())
                .nextAllowedElapsedMs(nextAllowedElapsedMs)
                .knownLiveWrapperCount(knownLiveWrapperCount)
                .foreground(foregroundKnown, foreground)
                .probePermitPending(circuit.isProbePermitPending())
                .build());
    }

    /**
     * Only a functional-recovery permit maps to PERMISSION_CHANGED; every other kind is reported
     * as a Bluetooth-on permit.
     */
    private static ScanStartReason permitEventReason(
            ScanRegistrationCircuit.ProbePermitKind kind) {
        return kind == ScanRegistrationCircuit.ProbePermitKind.FUNCTIONAL_RECOVERY
                ? ScanStartReason.PERMISSION_CHANGED
                : ScanStartReason.HALF_OPEN_BLUETOOTH_ON;
    }

    private static ScanStartReason normalizeFunctionalReason(
            @NonNull ScanStartReason reason) {
        return reason == ScanStartReason.LEVEL_UPGRADE
                || reason == ScanStartReason.PERMISSION_CHANGED
                ? reason : ScanStartReason.ERROR_RECOVERY;
    }

    /**
     * Checked in order: a functional-recovery permit, then a Bluetooth-on permit, then the
     * cooldown default.
     */
    private static ScanStartReason probeStartReason(
            @NonNull ScanRegistrationCircuit.ProbeDecision decision) {
        if (decision.isFunctionalRecoveryPermit()) {
            return ScanStartReason.PERMISSION_CHANGED;
        }
        return decision.isBluetoothOnPermit()
                ? ScanStartReason.HALF_OPEN_BLUETOOTH_ON
                : ScanStartReason.HALF_OPEN_COOLDOWN;
    }

    /**
     * The runtime bucket overrides the code. For code 2, the bucket separates rejection from
     * timeout, and any other bucket maps to UNKNOWN.
     */
    private static ScanFailureReason mapFailureReason(int code,
            ScanTimingBucket bucket) {
        if (bucket == ScanTimingBucket.RUNTIME_SCAN_MANAGER_ERROR) {
            return ScanFailureReason.RUNTIME_SCAN_MANAGER_ERROR;
        }
        switch (code) {
            case 1:
                return ScanFailureReason.ALREADY_STARTED;
            case 2:
                if (bucket == ScanTimingBucket.FAST_REJECT_LIKE) {
                    return ScanFailureReason.REGISTRATION_REJECTED;
                }
                return bucket == ScanTimingBucket.TIMEOUT_LIKE
                        ? ScanFailureReason.REGISTRATION_TIMEOUT
                        : ScanFailureReason.UNKNOWN;
            case 4:
                return ScanFailureReason.FEATURE_UNSUPPORTED;
            case 3:
                return ScanFailureReason.INTERNAL_ERROR;
            case 5:
                return ScanFailureReason.RESOURCE_EXHAUSTED;
            case 6:
                return ScanFailureReason.RATE_LIMITED;
            default:
                return ScanFailureReason.UNKNOWN;
        }
    }

    /**
     * Only the failure kinds listed get a suggested action; everything else, including NONE, gets
     * NONE.
     */
    @NonNull
    private static ScanSuggestedAction suggestedAction(
            @NonNull ScanFailureReason reason) {
        if (reason == ScanFailureReason.REGISTRATION_REJECTED
                || reason == ScanFailureReason.RESOURCE_EXHAUSTED) {
            return ScanSuggestedAction.RESTART_BLUETOOTH;
        }
        if (reason == ScanFailureReason.REGISTRATION_TIMEOUT
                || reason == ScanFailureReason.UNKNOWN) {
            return ScanSuggestedAction.CHECK_PERMISSION_OR_SETTINGS;
        }
        if (reason == ScanFailureReason.RATE_LIMITED) {
            return ScanSuggestedAction.RETRY_LATER;
        }
        return ScanSuggestedAction.NONE;
    }

    /**
     * Unlike evaluateMaintenance, this ignores foreground state; it is false before the attempt
     * has started or when the interval is zero or less.
     */
    private boolean isSessionDue(long now) {
        long interval = config.getSessionVariant().getIntervalMs();
        return interval > 0L && activeStartedAt >= 0L
                && now - activeStartedAt >= interval;
    }

    /**
     * Two null decisions allow the start, and one allowing decision is enough. The start is
     * disabled only when every present decision is disabled. nextAllowedAt is the smallest time
     * among the non-disabled decisions; for example, 8000 and a disabled one give 8000, and two
     * disabled give Long.MAX_VALUE.
     */
    private static BudgetDecision combineBudgetDecisions(
            @Nullable MaintenanceBudget.Decision first,
            @Nullable MaintenanceBudget.Decision second) {
        if (first == null && second == null) {
            return BudgetDecision.allowed();
        }
        boolean allowed = first != null && first.isAllowed()
                || second != null && second.isAllowed();
        if (allowed) {
            return BudgetDecision.allowed();
        }
        boolean disabled = (first == null || first.isDisabled())
                && (second == null || second.isDisabled());
        long nextAllowedAt = Long.MAX_VALUE;
        if (first != null && !first.isDisabled()) {
            nextAllowedAt = Math.min(nextAllowedAt, first.getNextAllowedElapsedMs());
        }
        if (second != null && !second.isDisabled()) {
            nextAllowedAt = Math.min(nextAllowedAt, second.getNextAllowedElapsedMs());
        }
        return new BudgetDecision(false, disabled, nextAllowedAt);
    }

    /**
     * Non-maintenance starts and starts for an unenforced budget pass. A session refresh whose
     * variant no longer matches the budget passes too. Otherwise, each merged maintenance reason
     * is checked against its own budget without consuming it.
     */
    @NonNull
    private BudgetDecision inspectBudget(@NonNull PendingStart start, long now) {
        if (!config.isMaintenanceBudgetEnforced()
                || !isMaintenance(start.reason)) {
            return BudgetDecision.allowed();
        }
        if (start.includesSessionRefresh
                && maintenanceBudgetSessionVariant != config.getSessionVariant()) {
            return BudgetDecision.allowed();
        }
        MaintenanceBudget.Decision noResult = start.includesNoResult
                ? maintenanceBudget.inspect(ScanStartReason.NO_RESULT, now) : null;
        MaintenanceBudget.Decision session = start.includesSessionRefresh
                ? maintenanceBudget.inspect(ScanStartReason.SESSION_REFRESH, now) : null;
        return combineBudgetDecisions(noResult, session);
    }

    /**
     * Same rules as inspectBudget, but it consumes a slot for each merged reason that is checked.
     */
    @NonNull
    private BudgetDecision consumeBudget(@NonNull PendingStart start, long now) {
        if (!config.isMaintenanceBudgetEnforced()
                || !isMaintenance(start.reason)) {
            return BudgetDecision.allowed();
        }
        if (start.includesSessionRefresh
                && maintenanceBudgetSessionVariant != config.getSessionVariant()) {
            return BudgetDecision.allowed();
        }
        MaintenanceBudget.Decision noResult = start.includesNoResult
                ? maintenanceBudget.tryAcquire(ScanStartReason.NO_RESULT, now) : null;
        MaintenanceBudget.Decision session = start.includesSessionRefresh
                ? maintenanceBudget.tryAcquire(ScanStartReason.SESSION_REFRESH, now) : null;
        return combineBudgetDecisions(noResult, session);
    }

    private void cancelStopRetry() {
        if (stopRetryTask != null) {
            stopRetryTask.cancel();
            stopRetryTask = null;
        }
    }

    /**
     * Clears the pending config before rebuilding, so the rebuild happens once per pending config.
     */
    private void applyPendingConfigIfSafe(long now) {
        if (canApplyStructuralConfig(now)) {
            ScanReliabilityConfig next = pendingStructuralConfig;
            pendingStructuralConfig = null;
            rebuildPolicies(next);
        }
    }

    /**
     * Rebuilding replaces all policy state, so it waits until there is no attempt, no queued or
     * restoring start, a CLOSED circuit, an empty gate window and no budget usage.
     */
    private boolean canApplyStructuralConfig(long now) {
        return pendingStructuralConfig != null
                && !hasPhysicalBarrier()
                && pendingStart == null && restartAfterStop == null
                && circuit.getState(now) == ScanCircuitState.CLOSED
                && startGate.size(now) == 0
                && maintenanceBudget.generalUsage(now) == 0
                && maintenanceBudget.sessionUsage(now) == 0;
    }

    /**
     * Every policy object starts fresh, including all circuit history and gate usage. The
     * no-result deadline stays at Long.MAX_VALUE until the next reset anchors it.
     */
    private void rebuildPolicies(@NonNull ScanReliabilityConfig next) {
        startGate = new CallbackStartGate(next.getCallbackGateMaxStarts(),
                next.getCallbackGateWindowMs());
        maintenanceBudget = new MaintenanceBudget(next);
        maintenanceBudgetSessionVariant = next.getSessionVariant();
        noResultBackoff = new NoResultBackoff(next.getNoResultDelaysMs(),
                next.getNoResultJitterRatio());
        circuit = new ScanRegistrationCircuit(next.getCircuitEvidenceWindowMs(),
                next.getProbeDelaysMs());
        noResultDueAt = Long.MAX_VALUE;
    }

    /**
     * With maintenance disabled, a maintenance-labelled start is dropped, or becomes a functional
     * recovery if it is a restore, and other starts lose their maintenance flags. A no-result
     * reason is removed when no-result maintenance is off, and a session reason is removed when
     * the session is not yet due. A start left with only the removed reason is dropped or turned
     * into a recovery in the same way.
     */
    private PendingStart prunePendingByCurrentPolicy(
            @NonNull PendingStart start, long now) {
        PendingStart result = start;
        if (!config.isMaintenanceEnabled()) {
            if (isMaintenance(result.reason)) {
                return result.restoreAfterStop
                        ? result.asFunctionalRecovery(now) : null;
            }
            return result.includesNoResult || result.includesSessionRefresh
                    ? result.withoutMaintenanceReasons() : result;
        }
        if (!config.isNoResultMaintenanceEnabled()
                && result.includesNoResult) {
            if (result.reason == ScanStartReason.NO_RESULT
                    && !result.includesSessionRefresh) {
                return result.restoreAfterStop
                        ? result.asFunctionalRecovery(now) : null;
            }
            result = result.withoutNoResultReason();
        }
        if (result.includesSessionRefresh && !isSessionDue(now)) {
            if (result.reason == ScanStartReason.SESSION_REFRESH
                    && !result.includesNoResult) {
                return result.restoreAfterStop
                        ? result.asFunctionalRecovery(now) : null;
            }
            result = result.withoutSessionRefreshReason();
        }
        return result;
    }

    /**
     * Guards the getters, which read state without hopping threads.
     */
    private void assertOwnerThread() {
        if (!scheduler.isOwnerThread()) {
            throw new IllegalStateException("scan arbiter state is owner-thread-only");
        }
    }

    /**
     * Work runs inline on the owner thread, so calls made from it take effect before they return;
     * from other threads the work is queued on the scheduler.
     */
    private void runOnOwner(@NonNull Runnable runnable) {
        if (scheduler.isOwnerThread()) {
            runnable.run();
        } else {
            scheduler.execute(runnable);
        }
    }

    /**
     * The retry is bound to the attempt generation, so it does nothing once the attempt is
     * released or replaced. It clears the in-flight flag before asking again, and each retry's
     * delay comes from stopFailureBackoff, which is reset only on release.
     */
    private void scheduleStopRetry() {
        cancelStopRetry();
        final long boundGeneration = activeGeneration;
        long delay = stopFailureBackoff.nextDelayMs();
        stopRetryTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                stopRetryTask = null;
                if (stopFailedBarrier && activeGeneration == boundGeneration) {
                    stopCommandInFlight = false;
                    requestStopOnOwner();
                }
            }
        }, delay);
    }
}
