/*
 * Forwards scan-health events from the shared dispatcher to registered public listeners, gated by
 * the observation setting from the reliability config provider. init starts a new generation in
 * the GenerationGuard and registers one dispatcher listener and one config listener bound to that
 * generation. Their callbacks hop to the main thread and then into mainQueue, and recheck the
 * generation at each step so work from a destroyed lifecycle is dropped. Config changes are
 * recorded in publicationRequest on the callback thread, then applied to the ScanHealthTracker on
 * main; externalPublicationEnabled results from both. onDestroy ends the generation, unregisters
 * both listeners and resets tracker state on main.
 */
package com.calverex.smart.ble.bs.scanhealth;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calverex.sdk.blelib.search.reliability.ScanChannel;
import com.calverex.sdk.blelib.search.reliability.ScanHealthDispatcher;
import com.calverex.sdk.blelib.search.reliability.ScanHealthEvent;
import com.calverex.sdk.blescan.reliability.ScanReliabilityConfig;
import com.calverex.sdk.blescan.reliability.ScanReliabilityConfigProvider;
import com.calverex.sdk.bluetooth.PublicationRequestState;
import com.calverex.sdk.bluetooth.SerialTaskQueue;
import com.calverex.sdk.core.AbstractComponentService;
import com.calverex.smart.bluet.api.scanhealth.IThingBleScanHealthService;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanAvailability;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanChannel;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanConfidence;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthEvent;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthEventType;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthListener;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthReason;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthSnapshot;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanRecommendedAction;
import com.calverex.smart.components.annotation.ThingComponentsService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

@ThingComponentsService(IThingBleScanHealthService.class)
public final class ThingBleScanHealthService extends AbstractComponentService implements IThingBleScanHealthService {
    /**
     * Used by runOnMain to post work from background threads onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set lets notifyListenersNow iterate while unregisterListener removes entries
     * from another thread; iteration sees a snapshot, hence the contains recheck during broadcast.
     */
    final CopyOnWriteArraySet<ThingBleScanHealthListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Within this class it is updated and reset only from main-thread tasks, while getCurrentState
     * reads snapshots from the caller's thread.
     */
    private final ScanHealthTracker observationState = new ScanHealthTracker(SystemClock.elapsedRealtime());
    /**
     * Written from config callback threads through record, and marked applied on main. Publication
     * needs both halves to agree.
     */
    private final PublicationRequestState publicationRequest = new PublicationRequestState();
    /**
     * Serializes main-thread work so config application, event translation and listener
     * notification run in the order they were queued. onDestroy clears it to drop pending tasks.
     */
    final SerialTaskQueue mainQueue = new SerialTaskQueue();
    /**
     * Issues one generation per init and one ticket per listener registration. It is also the
     * monitor that makes onDestroy and unregisterListener exclusive.
     */
    final GenerationGuard<ThingBleScanHealthListener> listenerRegistrationLifecycle =
            new GenerationGuard<>();
    /**
     * Serializes init and onDestroy so registration and teardown of the two external listeners
     * never interleave.
     */
    private final Object lifecycleLock = new Object();
    private final AtomicBoolean dispatcherRegistered = new AtomicBoolean(false);
    private ScanHealthDispatcher.Listener registeredDispatcherListener;
    private ScanReliabilityConfigProvider.Listener registeredConfigListener;
    /**
     * Highest generation applied to the tracker on main. It starts at Long.MIN_VALUE so the first
     * generation seen is never treated as stale.
     */
    private long observationLifecycleGeneration = Long.MIN_VALUE;
    /**
     * Volatile because it is read by getCurrentState and by queued tasks, and cleared from config
     * callback threads.
     */
    private volatile boolean externalPublicationEnabled;

    @Override
    public void dependencies() {
    }

    @Override
    public void init(Application application) {
        synchronized (lifecycleLock) {
            // A second init while registered is a no-op.
            if (dispatcherRegistered.get()) {
                return;
            }
            // The generation is taken before the anonymous listeners are built so each callback
            // captures it. Callbacks from an earlier lifecycle then fail isCurrentLifecycle.
            final long lifecycleGeneration = listenerRegistrationLifecycle.beginGeneration();
            dispatcherRegistered.set(true);
            // Publication starts disabled and stays so until the main thread has applied a config.
            resetPublicationRequest();
            externalPublicationEnabled = false;

            final ScanHealthDispatcher dispatcher = ScanHealthDispatcher.getInstance();
            ScanHealthDispatcher.Listener dispatcherListener = new ScanHealthDispatcher.Listener() {
                @Override
                public void onScanHealthEvent(ScanHealthEvent event) {
                    onScanHealthEventForLifecycle(event, lifecycleGeneration);
                }
            };
            ScanReliabilityConfigProvider.Listener configListener =
                    new ScanReliabilityConfigProvider.Listener() {
                        @Override
                        public void onScanReliabilityConfigChanged(
                                ScanReliabilityConfig config,
                                long revision
                        ) {
                            onScanReliabilityConfigChangedForLifecycle(
                                    config,
                                    revision,
                                    lifecycleGeneration
                            );
                        }
                    };
            registeredDispatcherListener = dispatcherListener;
            registeredConfigListener = configListener;
            // The snapshot seeds publicationRequest, so later callbacks are compared against that
            // revision by record.
            final ScanReliabilityConfigProvider.Snapshot snapshot =
                    ScanReliabilityConfigProvider.registerListenerAndGetSnapshot(configListener);
            initializePublicationRequest(
                    snapshot.getConfig().isObservationEnabled(),
                    snapshot.getRevision()
            );
            // Events that arrive before the config is applied on main are dropped by
            // handleEventOnMain, because externalPublicationEnabled is still false.
            dispatcher.registerListener(dispatcherListener);

            // The initial config goes through the same main-then-queue path as later updates, so
            // it is ordered ahead of any events queued after it.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrentLifecycle(lifecycleGeneration)) {
                        return;
                    }
                    mainQueue.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLifecycle(lifecycleGeneration)) {
                                return;
                            }
                            applyObservationConfigOnMain(
                                    snapshot.getConfig().isObservationEnabled(),
                                    snapshot.getRevision(),
                                    true,
                                    lifecycleGeneration
                            );
                        }
                    });
                }
            });
        }
    }

    public void onDestroy() {
        synchronized (lifecycleLock) {
            final long lifecycleGeneration;
            final boolean wasRegistered;
            // Deactivating the generation, clearing the flags and emptying listeners under the
            // guard monitor means no registration ticket or unregister can land between these
            // steps.
            synchronized (listenerRegistrationLifecycle) {
                lifecycleGeneration = listenerRegistrationLifecycle.deactivate();
                wasRegistered = dispatcherRegistered.getAndSet(false);
                externalPublicationEnabled = false;
                publicationRequest.reset();
                listeners.clear();
            }
            // External unregistration happens only if init actually registered.
            if (wasRegistered) {
                if (registeredDispatcherListener != null) {
                    ScanHealthDispatcher.getInstance().unregisterListener(
                            registeredDispatcherListener
                    );
                }
                if (registeredConfigListener != null) {
                    ScanReliabilityConfigProvider.unregisterListener(registeredConfigListener);
                }
            }
            registeredDispatcherListener = null;
            registeredConfigListener = null;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Cleanup is skipped if init ran again or the generation moved on before this
                    // task ran, so a newer lifecycle's queue and tracker are left intact.
                    if (dispatcherRegistered.get()
                            || listenerRegistrationLifecycle.getGeneration()
                            != lifecycleGeneration) {
                        return;
                    }
                    mainQueue.clear();
                    resetObservationLifecycleOnMain(lifecycleGeneration);
                }
            });
        }
    }

    @Override
    public void registerListener(ThingBleScanHealthListener listener) {
        if (listener == null) {
            return;
        }
        // No ticket means the guard refused the registration, and the listener is silently not
        // added.
        final GenerationGuard.Ticket<ThingBleScanHealthListener> ticket =
                listenerRegistrationLifecycle.issueTicket(listener);
        if (ticket == null) {
            return;
        }
        final ThingBleScanHealthListener registeredListener = listener;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mainQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        // The add runs only if the ticket is still current when the queued task
                        // executes. An unregister or destroy in between therefore cancels it.
                        listenerRegistrationLifecycle.runIfCurrent(ticket, new Runnable() {
                            @Override
                            public void run() {
                                // add returns false for a duplicate, so registering the same
                                // listener twice does not replay the catch-up event.
                                if (listeners.add(registeredListener)) {
                                    enqueueCurrentUnavailable(registeredListener, ticket);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void unregisterListener(ThingBleScanHealthListener listener) {
        if (listener == null) {
            return;
        }
        // Uses the same monitor as onDestroy so removal cannot interleave with teardown.
        synchronized (listenerRegistrationLifecycle) {
            listenerRegistrationLifecycle.removeToken(listener);
            listeners.remove(listener);
        }
    }

    @Override
    public ThingBleScanHealthSnapshot getCurrentState(ThingBleScanChannel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel == null");
        }
        // While publication is off or the tracker is inactive, callers get a neutral UNKNOWN
        // snapshot instead of tracker data.
        if (!externalPublicationEnabled || !observationState.isActive()) {
            return observationDisabledSnapshot(channel);
        }
        return observationState.snapshotFor(channel, SystemClock.elapsedRealtime());
    }

    private void onScanHealthEventForLifecycle(
            final ScanHealthEvent event,
            final long lifecycleGeneration
    ) {
        if (event == null || !isCurrentLifecycle(lifecycleGeneration)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentLifecycle(lifecycleGeneration)) {
                    return;
                }
                mainQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentLifecycle(lifecycleGeneration)) {
                            return;
                        }
                        handleEventOnMain(event, lifecycleGeneration);
                    }
                });
            }
        });
    }

    private void onScanReliabilityConfigChangedForLifecycle(
            final ScanReliabilityConfig config,
            final long revision,
            final long lifecycleGeneration
    ) {
        // When record rejects the update, nothing is queued. A disable is reflected in
        // externalPublicationEnabled right away by recordPublicationRequest, before the main
        // thread applies it.
        if (!isCurrentLifecycle(lifecycleGeneration)
                || !recordPublicationRequest(config.isObservationEnabled(), revision)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentLifecycle(lifecycleGeneration)) {
                    return;
                }
                mainQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentLifecycle(lifecycleGeneration)) {
                            return;
                        }
                        applyObservationConfigOnMain(
                                config.isObservationEnabled(),
                                revision,
                                true,
                                lifecycleGeneration
                        );
                    }
                });
            }
        });
    }

    final void applyObservationConfigOnMain(
            boolean enabled,
            long revision,
            boolean isExternalPublication,
            long lifecycleGeneration
    ) {
        // Stale generations are rejected here, and a newer one resets the tracker before its first
        // update.
        if (!prepareObservationLifecycleOnMain(lifecycleGeneration)) {
            return;
        }
        // The tracker also receives the dispatcher's latest CALLBACK_MAIN events, so it can derive
        // state from events that arrived before this update.
        ScanHealthTracker.UpdateResult result = observationState.applyUpdate(
                enabled,
                revision,
                ScanHealthDispatcher.getInstance().getLatestEvents(
                        ScanChannel.CALLBACK_MAIN
                ),
                SystemClock.elapsedRealtime()
        );
        // A rejected update leaves externalPublicationEnabled and publicationRequest unchanged.
        if (!result.isAccepted()) {
            return;
        }

        boolean publicationReady = publicationRequest.markApplied(
                enabled,
                revision
        );
        // Publication needs an active tracker, a revision that publicationRequest accepts as
        // applied, and a publishable request. Any false value also stops queued broadcasts, since
        // they recheck this flag.
        externalPublicationEnabled = result.isActive()
                && publicationReady && publicationRequest.isPublishable();
        // Events returned by the update are broadcast only when publication ends up enabled.
        if (isExternalPublication && externalPublicationEnabled) {
            enqueueBroadcasts(result.getEvents(), lifecycleGeneration);
        }
    }

    private void enqueueBroadcasts(
            List<ThingBleScanHealthEvent> events,
            long lifecycleGeneration
    ) {
        for (ThingBleScanHealthEvent event : events) {
            enqueueBroadcast(event, lifecycleGeneration);
        }
    }

    final void enqueueCurrentUnavailable(
            final ThingBleScanHealthListener listener,
            final GenerationGuard.Ticket<ThingBleScanHealthListener> ticket
    ) {
        // A new listener gets a catch-up event only while publication is on and the main callback
        // channel reads TEMPORARILY_UNAVAILABLE.
        if (!externalPublicationEnabled) {
            return;
        }
        ThingBleScanHealthSnapshot snapshot = observationState.snapshotFor(
                ThingBleScanChannel.CALLBACK_MAIN,
                SystemClock.elapsedRealtime()
        );
        if (snapshot.getAvailability() != ThingBleScanAvailability.TEMPORARILY_UNAVAILABLE) {
            return;
        }
        final ThingBleScanHealthEvent event = new ThingBleScanHealthEvent(
                ThingBleScanHealthEventType.UNAVAILABLE,
                ThingBleScanChannel.CALLBACK_MAIN,
                snapshot,
                -1L,
                snapshot.getPlatformErrorCode(),
                -1L,
                SystemClock.elapsedRealtime()
        );
        mainQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Publication, ticket validity and membership are all rechecked when the task
                // runs, since any of them may change while it waits in the queue.
                if (!externalPublicationEnabled
                        || !listenerRegistrationLifecycle.isValid(ticket)
                        || !listeners.contains(listener)) {
                    return;
                }
                // Only the new listener is notified, not the whole set.
                notifyListenerNow(listener, event);
            }
        });
    }

    private void enqueueBroadcast(
            final ThingBleScanHealthEvent event,
            final long lifecycleGeneration
    ) {
        mainQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Rechecked when dequeued, because a destroy or a disable may happen between
                // enqueue and execution.
                if (!isCurrentLifecycle(lifecycleGeneration)
                        || !externalPublicationEnabled) {
                    return;
                }
                notifyListenersNow(event);
            }
        });
    }

    final void handleEventOnMain(
            ScanHealthEvent event,
            long lifecycleGeneration
    ) {
        if (!isCurrentLifecycle(lifecycleGeneration) || !externalPublicationEnabled) {
            return;
        }
        // A null result means the raw event produced no public event, and nothing is broadcast.
        ThingBleScanHealthEvent publicEvent = observationState.translateEvent(
                event,
                SystemClock.elapsedRealtime()
        );
        if (publicEvent != null) {
            enqueueBroadcast(publicEvent, lifecycleGeneration);
        }
    }

    private void notifyListenersNow(ThingBleScanHealthEvent event) {
        for (ThingBleScanHealthListener listener : listeners) {
            // Stops mid-broadcast once publication is turned off, even for listeners not yet
            // reached.
            if (!externalPublicationEnabled) {
                break;
            }
            // The loop walks a snapshot, so this skips listeners removed after iteration began.
            if (listeners.contains(listener)) {
                notifyListenerNow(listener, event);
            }
        }
    }

    private static void notifyListenerNow(
            ThingBleScanHealthListener listener,
            ThingBleScanHealthEvent event
    ) {
        // A runtime exception from one listener is swallowed, so the remaining listeners and the
        // rest of mainQueue still run.
        try {
            listener.onScanHealthChanged(event);
        } catch (RuntimeException ignored) {
        }
    }

    private static ThingBleScanHealthSnapshot observationDisabledSnapshot(
            ThingBleScanChannel channel
    ) {
        // Fixed values: UNKNOWN availability, NONE for confidence, reason and action, false, -1,
        // and the current elapsed time.
        return new ThingBleScanHealthSnapshot(
                channel,
                ThingBleScanAvailability.UNKNOWN,
                ThingBleScanConfidence.NONE,
                ThingBleScanHealthReason.NONE,
                ThingBleScanRecommendedAction.NONE,
                false,
                -1,
                SystemClock.elapsedRealtime()
        );
    }

    final boolean isCurrentLifecycle(long lifecycleGeneration) {
        // Both conditions are required. After onDestroy the flag is false even if the generation
        // number were somehow reused.
        return dispatcherRegistered.get()
                && listenerRegistrationLifecycle.isGeneration(lifecycleGeneration);
    }

    private void initializePublicationRequest(boolean enabled, long revision) {
        publicationRequest.initialize(enabled, revision);
    }

    private boolean recordPublicationRequest(boolean enabled, long revision) {
        if (!publicationRequest.record(enabled, revision)) {
            return false;
        }
        // Only a disable clears the flag here. An enable must wait for
        // applyObservationConfigOnMain to confirm it.
        if (!enabled) {
            externalPublicationEnabled = false;
        }
        return true;
    }

    private void resetPublicationRequest() {
        publicationRequest.reset();
    }

    private boolean prepareObservationLifecycleOnMain(long lifecycleGeneration) {
        // Example: the tracker holds generation 3. A task from generation 2 returns false, one
        // from 3 proceeds with no reset, and one from 4 resets and records 4.
        if (lifecycleGeneration < observationLifecycleGeneration) {
            return false;
        }
        if (lifecycleGeneration > observationLifecycleGeneration) {
            observationLifecycleGeneration = lifecycleGeneration;
            observationState.reset(SystemClock.elapsedRealtime());
        }
        return true;
    }

    private void resetObservationLifecycleOnMain(long lifecycleGeneration) {
        // Unlike prepareObservationLifecycleOnMain, an equal generation is reset here too, since
        // this runs for the generation being destroyed.
        if (lifecycleGeneration < observationLifecycleGeneration) {
            return;
        }
        observationLifecycleGeneration = lifecycleGeneration;
        observationState.reset(SystemClock.elapsedRealtime());
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline instead of being posted, so it executes
        // before any already-posted handler messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
