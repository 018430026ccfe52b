/*
 * Keeps event handling from recursing: an offer made while the consumer is handling an event only
 * enqueues it, and the outermost offer drains every event in FIFO order.
 */
package com.calverex.sdk.blelib.search.reliability;

import java.util.ArrayDeque;
import java.util.Deque;

final class NonReentrantEventQueue<T> {

    public interface Consumer<T> {
        void accept(T event);
    }

    private final Deque<T> queue = new ArrayDeque<>();
    private boolean draining;

    public void offer(T event, Consumer<T> consumer) {
        if (event == null || consumer == null) {
            return;
        }

        queue.addLast(event);
        if (draining) {
            return;
        }

        draining = true;
        try {
            while (!queue.isEmpty()) {
                consumer.accept(queue.removeFirst());
            }
        } finally {
            draining = false;
        }
    }
}
