/*
 * Tracks, per request slot, how many external calls are in flight and which terminal outcome ended
 * the request, so the terminal is handed out once and only after the last external call returns.
 * beginExternal reserves a call on an active slot, claimOne deactivates the slot, removes it from
 * the active list and records the terminal, and releaseExternal drops a reservation. Whichever of
 * claimOne or releaseExternal finds a terminal set, zero calls pending and no earlier claim gets
 * the Delivery. The static methods take no lock themselves, and getCallbackLock exposes the
 * per-slot monitor to callers.
 */
package com.calverex.sdk.blescan;

import java.util.List;

/**
 * Serializes terminal callback ownership through external request calls.
 */
final class ScanRequestTerminalOwnership {
    private ScanRequestTerminalOwnership() {}

    public static final class Slot<T> {
        private final Object callbackLock = new Object();
        private final long generation;
        private final T request;
        /**
         * Starts true; claimOne is the only place it turns false, and nothing here sets it back.
         */
        private boolean active = true;
        /**
         * Count of beginExternal reservations not yet released; a recorded terminal waits until
         * this reaches zero.
         */
        private int externalCalls;
        private Terminal terminal;
        /**
         * Set once a Delivery is built, so a later release cannot produce a second one.
         */
        private boolean terminalDispatchClaimed;
        /**
         * Set only while the slot is active and never cleared here.
         */
        private boolean physicalStartCommitted;

        public Slot(long generation, T request) {
            this.generation = generation;
            this.request = request;
        }

        public Object getCallbackLock() {
            return callbackLock;
        }

        public long getGeneration() {
            return generation;
        }

        public T getRequest() {
            return request;
        }
    }

    /**
     * Each outcome stores whether delivery uses the stop callback and whether the request closes
     * afterwards; only the two stop kinds use the callback, and the clear and global cancels do
     * not close.
     */
    public enum Terminal {
        TIMEOUT_STOP(true, true),
        FILTER_MATCH_STOP(true, true),
        EXPLICIT_CANCEL(false, true),
        CLEAR_CANCEL(false, false),
        GLOBAL_CANCEL(false, false);

        private final boolean stopCallback;
        private final boolean closeAfterDelivery;

        Terminal(boolean stopCallback, boolean closeAfterDelivery) {
            this.stopCallback = stopCallback;
            this.closeAfterDelivery = closeAfterDelivery;
        }

        public boolean usesStopCallback() {
            return stopCallback;
        }

        public boolean closesAfterDelivery() {
            return closeAfterDelivery;
        }
    }

    public static final class Delivery<T> {
        private final Slot<T> slot;
        private final Terminal terminal;

        public Delivery(Slot<T> slot, Terminal terminal) {
            this.slot = slot;
            this.terminal = terminal;
        }

        public Slot<T> getSlot() {
            return slot;
        }

        public T getRequest() {
            return slot.request;
        }

        public Terminal getTerminal() {
            return terminal;
        }
    }

    public static <T> boolean beginExternal(Slot<T> slot) {
        // Inactive slots refuse new reservations, so no external call can begin after a terminal
        // was claimed.
        if (slot == null || !slot.active) {
            return false;
        }
        slot.externalCalls++;
        return true;
    }

    public static <T> Delivery<T> releaseExternal(Slot<T> slot) {
        // An unmatched release throws instead of driving the count negative.
        if (slot == null || slot.externalCalls <= 0) {
            throw new IllegalStateException("external call was not reserved");
        }
        slot.externalCalls--;
        // If claimOne already recorded a terminal and this was the last pending call, the Delivery
        // comes out here.
        return takeTerminalIfReady(slot);
    }

    public static <T> Delivery<T> claimOne(List<Slot<T>> active, Slot<T> slot, Terminal terminal) {
        // A repeated claim finds the slot inactive and returns null without touching the list; a
        // claim that succeeds while calls are pending also returns null, and the Delivery later
        // comes from releaseExternal.
        if (slot == null || terminal == null || !slot.active || !active.remove(slot)) {
            return null;
        }
        slot.active = false;
        slot.terminal = terminal;
        return takeTerminalIfReady(slot);
    }

    public static <T> boolean isActive(Slot<T> slot) {
        return slot != null && slot.active;
    }

    public static <T> boolean hasExternalCalls(Slot<T> slot) {
        return slot != null && slot.externalCalls > 0;
    }

    public static <T> void markPhysicalStartCommitted(Slot<T> slot) {
        if (slot != null && slot.active) {
            slot.physicalStartCommitted = true;
        }
    }

    public static <T> boolean hasPhysicalStartCommitted(Slot<T> slot) {
        return slot != null && slot.physicalStartCommitted;
    }

    public static <T> Slot<T> findActive(List<Slot<T>> active, T request) {
        for (Slot<T> slot : active) {
            T current = slot.request;
            // Returns the first active slot in list order whose request is the same object or
            // equal; a null request matches only a slot holding null.
            if (slot.active && (current == request || current != null && current.equals(request))) {
                return slot;
            }
        }
        return null;
    }

    public static <T> boolean moveActive(List<Slot<T>> source, List<Slot<T>> destination, Slot<T> slot) {
        // Only an active slot actually present in source is moved, and it is appended at the end
        // of destination.
        if (slot == null || !slot.active || !source.remove(slot)) {
            return false;
        }
        destination.add(slot);
        return true;
    }

    private static <T> Delivery<T> takeTerminalIfReady(Slot<T> slot) {
        Terminal terminal = slot.terminal;
        // A recorded terminal, no pending external calls and no earlier claim must all hold, which
        // keeps delivery to a single Delivery.
        if (terminal == null || slot.externalCalls != 0 || slot.terminalDispatchClaimed) {
            return null;
        }
        slot.terminalDispatchClaimed = true;
        return new Delivery<>(slot, terminal);
    }
}
