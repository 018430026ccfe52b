/*
 * Process-wide dispatcher that delivers scan health events to registered listeners on the main
 * thread, one at a time. dispatch moves to the main looper when needed, then offers the event to a
 * NonReentrantEventQueue, so an event dispatched from inside a listener is delivered only after
 * the current one finishes. Each delivered event is recorded in the per-channel state cache and in
 * ScanTrace before listeners run, and getLatestEvents reads that cache.
 */
package com.calverex.sdk.blelib.search.reliability;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScanHealthDispatcher {

    public interface Listener {
        void onScanHealthEvent(ScanHealthEvent event);
    }

    public static final class Holder {
        private static final ScanHealthDispatcher INSTANCE = new ScanHealthDispatcher();

        private Holder() {
        }
    }

    public static ScanHealthDispatcher getInstance() {
        return Holder.INSTANCE;
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScanHealthStateCache stateCache = new ScanHealthStateCache();
    private final NonReentrantEventQueue<ScanHealthEvent> eventQueue = new NonReentrantEventQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NonReentrantEventQueue.Consumer<ScanHealthEvent> eventConsumer =
            new NonReentrantEventQueue.Consumer<ScanHealthEvent>() {
                @Override
                public void accept(ScanHealthEvent event) {
                    deliverOnMain(event);
                }
            };

    private ScanHealthDispatcher() {
    }

    private void deliverOnMain(ScanHealthEvent event) {
        stateCache.record(event);
        ScanTrace.record(event);
        // The copy-on-write list lets a listener register or unregister during delivery without
        // disturbing this loop, and a throwing listener doesn't stop the ones after it.
        for (Listener listener : listeners) {
            try {
                listener.onScanHealthEvent(event);
            } catch (RuntimeException ignored) {
                // Listener failures are ignored.
            }
        }
    }

    private void enqueueOnMain(ScanHealthEvent event) {
        eventQueue.offer(event, eventConsumer);
    }

    public void dispatch(final ScanHealthEvent event) {
        if (event == null) {
            return;
        }
        // Events raised on the main thread are handled at once, or queued behind the event being
        // delivered; others are posted, so the event queue is only touched on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            enqueueOnMain(event);
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                enqueueOnMain(event);
            }
        });
    }

    public void registerListener(Listener listener) {
        if (listener != null) {
            // addIfAbsent stops a listener being added twice, so it receives each event once.
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the last entry of the channel's cached list, or null when nothing is cached or the
     * channel is null.
     */
    public ScanHealthEvent getLatestEvent(ScanChannel channel) {
        List<ScanHealthEvent> events = getLatestEvents(channel);
        if (events.isEmpty()) {
            return null;
        }
        return events.get(events.size() - 1);
    }

    public List<ScanHealthEvent> getLatestEvents(ScanChannel channel) {
        if (channel == null) {
            return Collections.emptyList();
        }
        return stateCache.snapshot(channel);
    }
}
