/*
 * Keeps one process-wide current config plus a revision counter, and pushes each change to
 * registered listeners. update() swaps the config and queues an entry with the listeners as of
 * that moment, all under the class lock. The caller that finds no delivery running then drains the
 * queue in order outside the lock. A listener that calls update() reentrantly, or another thread
 * updating meanwhile, only adds to the queue, and the running drain delivers it next. get() reads
 * the volatile field without locking.
 */
package com.calverex.sdk.blescan.reliability;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ScanReliabilityConfigProvider {
    /**
     * Goes up by one on every update, starting at 0 before the first update.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Deque<ConfigUpdate> PENDING_UPDATES = new ArrayDeque<>();
    private static volatile ScanReliabilityConfig config = ScanReliabilityConfig.defaults();
    /**
     * Guarded by the class lock; it is true while some caller is draining PENDING_UPDATES.
     */
    private static boolean notifyingUpdates;

    private ScanReliabilityConfigProvider() {
    }

    public static ScanReliabilityConfig get() {
        return config;
    }

    public static void update(ScanReliabilityConfig value) {
        if (value == null) {
            throw new IllegalArgumentException("config == null");
        }
        synchronized (ScanReliabilityConfigProvider.class) {
            config = value;
            long version = REVISION.incrementAndGet();
            // The listener array is captured now. A listener registered after this point is not
            // called for this revision, and one unregistered later is still called.
            PENDING_UPDATES.addLast(new ConfigUpdate(value, version, LISTENERS.toArray(new Listener[0])));
            // Another caller, possibly an outer frame on this same thread, is already draining and
            // will deliver this entry.
            if (notifyingUpdates) {
                return;
            }
            notifyingUpdates = true;
        }
        // Runs without the lock held, so listeners run while other threads can still call get(),
        // update() or register.
        drainUpdates();
    }

    public static void resetToDefaults() {
        update(ScanReliabilityConfig.defaults());
    }

    private static void drainUpdates() {
        while (true) {
            ConfigUpdate update;
            synchronized (ScanReliabilityConfigProvider.class) {
                update = PENDING_UPDATES.pollFirst();
                if (update == null) {
                    notifyingUpdates = false;
                    return;
                }
            }
            // Listeners run outside the lock, and each queued revision is fully delivered before
            // the next entry is taken.
            for (Listener listener : update.listeners) {
                try {
                    listener.onScanReliabilityConfigChanged(update.config, update.revision);
                } catch (RuntimeException ignored) {
                    // Configuration broadcasts must not prevent later listeners from applying the update.
                }
            }
        }
    }

    public static long getRevision() {
        return REVISION.get();
    }

    /**
     * Null is ignored, and registering the same listener twice has no extra effect.
     */
    public static void registerListener(Listener listener) {
        if (listener != null) {
            LISTENERS.addIfAbsent(listener);
        }
    }

    /**
     * Holds the same lock as update(), so the snapshot's config and revision match. Every update
     * after this call includes the listener, and none that was already queued does.
     */
    public static synchronized Snapshot registerListenerAndGetSnapshot(Listener listener) {
        if (listener != null) {
            LISTENERS.addIfAbsent(listener);
        }
        return new Snapshot(config, REVISION.get());
    }

    public static void unregisterListener(Listener listener) {
        if (listener != null) {
            LISTENERS.remove(listener);
        }
    }

    public interface Listener {
        void onScanReliabilityConfigChanged(ScanReliabilityConfig config, long revision);
    }

    public static final class Snapshot {
        private final ScanReliabilityConfig config;
        private final long revision;

        private Snapshot(ScanReliabilityConfig config, long revision) {
            this.config = config;
            this.revision = revision;
        }

        public ScanReliabilityConfig getConfig() {
            return config;
        }

        public long getRevision() {
            return revision;
        }
    }

    /**
     * One queued delivery: a config, its revision and the listeners captured when it was enqueued.
     */
    public static final class ConfigUpdate {
        private final ScanReliabilityConfig config;
        private final long revision;
        private final Listener[] listeners;

        private ConfigUpdate(ScanReliabilityConfig config, long revision, Listener[] listeners) {
            this.config = config;
            this.revision = revision;
            this.listeners = listeners;
        }
    }
}
