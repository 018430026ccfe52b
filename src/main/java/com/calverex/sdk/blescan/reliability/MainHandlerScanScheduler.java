/*
 * Runs scan reliability work on a Handler's looper, the main looper by default: execute runs
 * inline when already on that looper and posts otherwise, and schedule posts a delayed wrapper
 * that its returned Task removes.
 */
package com.calverex.sdk.blescan.reliability;

import android.os.Handler;
import android.os.Looper;

/**
 * Scheduler adapter backed by a Handler.
 */
public final class MainHandlerScanScheduler implements ScanReliabilityScheduler {
    private final Handler handler;

    public MainHandlerScanScheduler() {
        this(new Handler(Looper.getMainLooper()));
    }

    public MainHandlerScanScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isOwnerThread() {
        return Looper.myLooper() == handler.getLooper();
    }

    @Override
    public void execute(Runnable runnable) {
        if (isOwnerThread()) {
            runnable.run();
            return;
        }
        handler.post(runnable);
    }

    @Override
    public Task schedule(final Runnable runnable, long delayMs) {
        // A fresh wrapper gives removeCallbacks a unique token, so cancelling one task cannot
        // remove another post of the same runnable.
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        // Negative delays are clamped to zero.
        handler.postDelayed(guarded, Math.max(0L, delayMs));
        return new Task() {
            @Override
            public void cancel() {
                handler.removeCallbacks(guarded);
            }
        };
    }
}
