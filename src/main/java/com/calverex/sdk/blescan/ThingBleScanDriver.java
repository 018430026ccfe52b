/*
 * Runs each start command as one BluetoothLeScanner attempt and reports its course as health
 * events. startAttempt puts an Attempt, which serves both as the command's record and as Android's
 * ScanCallback, into the stop barrier and starts the scan. stopActiveAttempt, onBluetoothOff and
 * onScanFailed each release it through the barrier and end it. The attempt field marks the current
 * attempt, and callbacks and the provisional timer drop work for any other. The first result
 * confirms the attempt, and every accepted result goes to ThingBleScanner.
 */
package com.calverex.sdk.blescan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calverex.sdk.blelib.BleBizDelegateManager;
import com.calverex.sdk.blelib.search.le.ScanState;
import com.calverex.sdk.blelib.search.reliability.ScanAttemptCommand;
import com.calverex.sdk.blelib.search.reliability.ScanChannel;
import com.calverex.sdk.blelib.search.reliability.ScanConfidence;
import com.calverex.sdk.blelib.search.reliability.ScanEventType;
import com.calverex.sdk.blelib.search.reliability.ScanFailureClassifier;
import com.calverex.sdk.blelib.search.reliability.ScanFailureReason;
import com.calverex.sdk.blelib.search.reliability.ScanHealthDispatcher;
import com.calverex.sdk.blelib.search.reliability.ScanHealthEvent;
import com.calverex.sdk.blelib.search.reliability.ScanLifecycle;
import com.calverex.sdk.blelib.search.reliability.ScanOperationLedger;
import com.calverex.sdk.blelib.search.reliability.ScanStopBarrier;
import com.calverex.sdk.blescan.reliability.ScanRestartArbiter;

import java.util.Collections;
import java.util.List;

/**
 * The physical side of ScanRestartArbiter: each start command becomes one attempt on Android's
 * BluetoothLeScanner, owned through a ScanStopBarrier, and what happens to it is reported as attempt
 * events carrying the command id, through ScanHealthDispatcher. Events are posted, so the arbiter
 * receives them after the command call has returned. Runs on the main thread.
 */
final class ThingBleScanDriver implements ScanRestartArbiter.Driver {
    /**
     * The barrier calls this with the entry's scanner and callback to end a registered scan; it
     * holds no state, so one instance serves every driver.
     */
    private static final ScanStopBarrier.StopOperation<BluetoothLeScanner, ScanCallback> STOP =
            new ScanStopBarrier.StopOperation<BluetoothLeScanner, ScanCallback>() {
                @Override
                public void stop(BluetoothLeScanner scanner, ScanCallback callback) {
                    scanner.stopScan(callback);
                }
            };

    private final Context context;
    private final ThingBleScanner results;
    /**
     * Results, failures, the provisional timer and every event pass through this main-looper
     * handler, so attempt and confirmed change in a single order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScanStopBarrier<BluetoothLeScanner, ScanCallback> barrier = new ScanStopBarrier<>();
    private final ScanFailureClassifier classifier = new ScanFailureClassifier();
    /** Command ids are unique in the process, so no arbiter takes another scanner's events. */
    private static long lastCommandId;
    /**
     * The attempt last started and not yet ended, compared against by posted callbacks and the
     * provisional timer.
     */
    private Attempt attempt;

    ThingBleScanDriver(Context context, ThingBleScanner results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public long startAttempt(ScanAttemptCommand command) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // With Bluetooth off or absent there is no scanner, so -1 is returned before any id is
        // taken or any event is sent.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return -1L;
        }
        long commandId = ++lastCommandId;
        final Attempt started = new Attempt(command.withCommandId(commandId),
                ScanOperationLedger.getInstance().nextOperationId());
        // If the barrier refuses the entry, nothing is started or reported and -1 is returned,
        // leaving the id just taken unused.
        if (!barrier.tryAcquire(started.attemptId, commandId, scanner, started)) {
            return -1L;
        }
        attempt = started;
        // STARTING is reported before the platform call, so a start that throws shows up as
        // STARTING followed by START_BLOCKED.
        dispatch(started, ScanEventType.ATTEMPT_STARTING, null, ScanHealthEvent.NO_PLATFORM_ERROR);
        BleBizDelegateManager.getInstance().getScanState().onScanStart();
        try {
            // The arbiter's scan level is the scan mode: low power, balanced or low latency.
            int mode = Math.max(ScanSettings.SCAN_MODE_LOW_POWER,
                    Math.min(ScanSettings.SCAN_MODE_LOW_LATENCY, command.getScanLevel()));
            // An empty filter list passes every advertisement on. The clamp above keeps the mode
            // in 0..2, so level -1, which Android calls opportunistic, becomes low power, and
            // level 5 becomes low latency.
            scanner.startScan(Collections.<ScanFilter>emptyList(),
                    new ScanSettings.Builder().setScanMode(mode).build(), started);
        } catch (RuntimeException exception) {
            // Nothing was registered, so the entry is released without a stop call.
            barrier.clearByBluetoothOff();
            attempt = null;
            // Set to IDLE because no scan ran; the terminal blocked event carries it.
            started.lifecycle = ScanLifecycle.IDLE;
            ScanOperationLedger.getInstance().recordStartRejected(ScanChannel.CALLBACK_MAIN, started.attemptId);
            dispatch(started, ScanEventType.ATTEMPT_START_BLOCKED, null, ScanHealthEvent.NO_PLATFORM_ERROR);
            // The id is still returned, and the failure reaches the arbiter as the posted
            // START_BLOCKED event carrying that id.
            return commandId;
        }
        ScanOperationLedger.getInstance().recordStart(ScanChannel.CALLBACK_MAIN, started.attemptId);
        dispatch(started, ScanEventType.ATTEMPT_START_RETURNED, null, ScanHealthEvent.NO_PLATFORM_ERROR);
        // Android reports no successful registration: a start that has not failed within the
        // registration window is assumed to run, and its first result confirms it.
        handler.postDelayed(started.provisional, ScanFailureClassifier.DEFAULT_TIMEOUT_LOWER_BOUND_MS);
        return commandId;
    }

    @Override
    public void stopActiveAttempt(long commandId) {
        // Kept for the default branch, which reports an unexpected stop status against the attempt
        // that was current at the call.
        Attempt current = attempt;
        ScanStopBarrier.StopResult<BluetoothLeScanner, ScanCallback> result = barrier.stop(commandId, STOP);
        switch (result.getStatus()) {
            // The barrier ran STOP; its entry's callback is the Attempt registered in
            // startAttempt, which is ended and reported as a terminal stop.
            case STOPPED:
                Attempt stopped = (Attempt) result.getEntry().getCallback();
                end(stopped);
                stopped.lifecycle = ScanLifecycle.STOPPED;
                dispatch(stopped, ScanEventType.ATTEMPT_STOPPED, null, ScanHealthEvent.NO_PLATFORM_ERROR);
                return;
            // stopScan threw, and end() is not called. The attempt stays current, its provisional
            // timer stays pending, the ledger records no stop, and the event is not terminal.
            case STOP_FAILED:
                Attempt failed = (Attempt) result.getEntry().getCallback();
                failed.lifecycle = ScanLifecycle.STOP_FAILED;
                dispatch(failed, ScanEventType.ATTEMPT_STOP_FAILED, ScanFailureReason.STOP_EXCEPTION,
                        ScanHealthEvent.NO_PLATFORM_ERROR);
                return;
            case NO_ACTIVE:
                // The attempt already ended (a failed start holds nothing): nothing is live.
                post(ScanHealthEvent.builder(ScanEventType.ATTEMPT_STOPPED, ScanChannel.CALLBACK_MAIN)
                        .commandId(commandId).lifecycle(ScanLifecycle.STOPPED)
                        .eventElapsedMs(SystemClock.elapsedRealtime()).terminal(true).build());
                return;
            // Any other status becomes a non-terminal INVARIANT_VIOLATION for the current attempt,
            // or no event when there is none.
            default:
                if (current != null) {
                    dispatch(current, ScanEventType.INVARIANT_VIOLATION, ScanFailureReason.STOP_EXCEPTION,
                            ScanHealthEvent.NO_PLATFORM_ERROR);
                }
        }
    }

    /** Bluetooth turned off: Android dropped the scan, so the entry is cleared without a stop. */
    void onBluetoothOff() {
        ScanStopBarrier.Entry<BluetoothLeScanner, ScanCallback> entry = barrier.clearByBluetoothOff();
        if (entry == null) {
            return;
        }
        Attempt cleared = (Attempt) entry.getCallback();
        end(cleared);
        cleared.lifecycle = ScanLifecycle.STOPPED;
        dispatch(cleared, ScanEventType.ATTEMPT_CLEARED_BY_BLUETOOTH_OFF, ScanFailureReason.BLUETOOTH_OFF,
                ScanHealthEvent.NO_PLATFORM_ERROR);
    }

    /**
     * Shared teardown: cancels a pending provisional event and records the stop in the ledger.
     * attempt is cleared only if it is still this one, so a newer attempt stays current. The
     * barrier is left alone, so each caller releases the entry first.
     */
    private void end(Attempt ended) {
        handler.removeCallbacks(ended.provisional);
        if (attempt == ended) {
            attempt = null;
        }
        ScanOperationLedger.getInstance().recordStop(ScanChannel.CALLBACK_MAIN, ended.attemptId);
    }

    /**
     * Builds the event from the command and the attempt's state at this moment. The failure reason
     * is set in steps, each overriding the last: START_BLOCKED gets START_EXCEPTION, a passed
     * reason replaces that, and for ATTEMPT_FAILED the classifier's reason replaces both.
     */
    private void dispatch(Attempt source, ScanEventType type, ScanFailureReason reason, int platformErrorCode) {
        ScanAttemptCommand command = source.command;
        ScanHealthEvent.Builder event = ScanHealthEvent.builder(type, ScanChannel.CALLBACK_MAIN)
                .commandId(command.getCommandId())
                .attemptId(source.attemptId)
                .generation(command.getGeneration())
                .confirmation(command.isConfirmationAttempt(), command.getConfirmationToken())
                .lifecycle(source.lifecycle)
                .circuitState(command.getCircuitState())
                .startReason(command.getStartReason())
                .foreground(command.isForegroundKnown(), command.isForeground())
                .platformErrorCode(platformErrorCode)
                .eventElapsedMs(SystemClock.elapsedRealtime())
                .attemptStartElapsedMs(source.startedAt)
                .knownLiveWrapperCount(barrier.getKnownLiveWrapperCount())
                .terminal(type == ScanEventType.ATTEMPT_FAILED || type == ScanEventType.ATTEMPT_START_BLOCKED
                        || type == ScanEventType.ATTEMPT_STOPPED
                        || type == ScanEventType.ATTEMPT_CLEARED_BY_BLUETOOTH_OFF);
        if (type == ScanEventType.ATTEMPT_CONFIRMED) {
            event.confidence(ScanConfidence.CONFIRMED);
        } else if (type == ScanEventType.ATTEMPT_PROVISIONAL) {
            event.confidence(ScanConfidence.PROVISIONAL);
        } else if (type == ScanEventType.ATTEMPT_START_BLOCKED) {
            event.failureReason(ScanFailureReason.START_EXCEPTION);
        }
        if (reason != null) {
            event.failureReason(reason);
        }
        if (type == ScanEventType.ATTEMPT_FAILED) {
            // Elapsed time counts from the Attempt's creation just before startScan. The lifecycle
            // passed is the stage the attempt had reached, since onScanFailed leaves it unchanged.
            ScanFailureClassifier.Classification failure = classifier.classify(platformErrorCode,
                    source.lifecycle, SystemClock.elapsedRealtime() - source.startedAt);
            event.failureReason(failure.getFailureReason())
                    .timingBucket(failure.getTimingBucket())
                    .suggestedAction(failure.getSuggestedAction());
        }
        post(event.build());
    }

    /**
     * Every event goes through this one handler, so the dispatcher receives events in the order
     * they were built.
     */
    private void post(final ScanHealthEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ScanHealthDispatcher.getInstance().dispatch(event);
            }
        });
    }

    /** One physical attempt: its command, and the callback Android reports it to. */
    private final class Attempt extends ScanCallback {
        final ScanAttemptCommand command;
        final long attemptId;
        final long startedAt = SystemClock.elapsedRealtime();
        ScanLifecycle lifecycle = ScanLifecycle.STARTING;
        /**
         * Set by the first result; it keeps the provisional event from firing afterwards and keeps
         * the confirmation from repeating.
         */
        boolean confirmed;
        final Runnable provisional = new Runnable() {
            @Override
            public void run() {
                // Runs once, DEFAULT_TIMEOUT_LOWER_BOUND_MS after a start that returned, and only
                // for the current, unconfirmed attempt. A later first result still upgrades
                // ACTIVE_ASSUMED to ACTIVE_CONFIRMED.
                if (attempt == Attempt.this && !confirmed) {
                    lifecycle = ScanLifecycle.ACTIVE_ASSUMED;
                    dispatch(Attempt.this, ScanEventType.ATTEMPT_PROVISIONAL, null, ScanHealthEvent.NO_PLATFORM_ERROR);
                }
            }
        };

        Attempt(ScanAttemptCommand command, long attemptId) {
            this.command = command;
            this.attemptId = attemptId;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Queued behind main-looper work already posted, such as a stop, so a result that
            // lands after its attempt ended is found stale.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Results of an attempt that ended are stale and dropped.
                    if (attempt != Attempt.this || result == null) {
                        return;
                    }
                    if (!confirmed) {
                        confirmed = true;
                        lifecycle = ScanLifecycle.ACTIVE_CONFIRMED;
                        handler.removeCallbacks(provisional);
                        ScanState legacy = BleBizDelegateManager.getInstance().getScanState();
                        // When a retry was pending, an attempt's first result counts as recovery
                        // in the legacy statistics.
                        if (legacy.hasRetry()) {
                            legacy.onRecoveredAfterRetry();
                        }
                        dispatch(Attempt.this, ScanEventType.ATTEMPT_CONFIRMED, null, ScanHealthEvent.NO_PLATFORM_ERROR);
                    }
                    results.onResult(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> batch) {
            // Each batch entry takes the single-result path, so each one is posted and checked on
            // its own.
            for (ScanResult result : batch) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (attempt != Attempt.this) {
                        return;
                    }
                    // A failed scan holds no registration; the stop clears the barrier's entry.
                    barrier.stop(command.getCommandId(), STOP);
                    // The attempt is ended before the failure is reported. The platform error code
                    // goes both to the legacy statistics and into the event for classification.
                    end(Attempt.this);
                    BleBizDelegateManager.getInstance().getScanState().onScanFailed(errorCode);
                    dispatch(Attempt.this, ScanEventType.ATTEMPT_FAILED, null, errorCode);
                }
            });
        }
    }
}
