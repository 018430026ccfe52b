package com.calverex.sdk.bluetooth;

import java.util.ArrayDeque;

/**
 * Runs tasks one after another on the thread that enqueues them. A task enqueued while another
 * runs waits for it, so tasks never nest.
 */
public final class SerialTaskQueue {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean draining;

    public void enqueue(Runnable task) {
        tasks.add(task);
        if (draining) {
            return;
        }
        draining = true;
        try {
            Runnable next;
            while ((next = tasks.poll()) != null) {
                next.run();
            }
        } finally {
            draining = false;
        }
    }

    public void clear() {
        tasks.clear();
    }
}
