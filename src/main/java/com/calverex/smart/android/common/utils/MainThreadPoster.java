package com.calverex.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread. */
public enum MainThreadPoster {
    INSTANCE;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
