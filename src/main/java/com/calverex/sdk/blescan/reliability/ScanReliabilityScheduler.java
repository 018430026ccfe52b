package com.calverex.sdk.blescan.reliability;

/**
 * Runs the arbiter's work on its owner thread, now or after a delay.
 */
public interface ScanReliabilityScheduler {

    boolean isOwnerThread();

    void execute(Runnable runnable);

    Task schedule(Runnable runnable, long delayMs);

    interface Task {
        void cancel();
    }
}
