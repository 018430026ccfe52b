package com.calverex.smart.android.common.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared worker pool. When it is full, the caller runs the task itself.
 */
public final class ThingExecutor {
    private static final ThingExecutor INSTANCE = new ThingExecutor();

    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(64), new ThreadPoolExecutor.CallerRunsPolicy());

    public static ThingExecutor getInstance() {
        return INSTANCE;
    }

    public void submitCallerRunsPolicy(Runnable task) {
        pool.execute(task);
    }

    /** The same as submitCallerRunsPolicy, under the name the Matter and AI stream code call. */
    public void excutorCallerRunsPolicy(Runnable task) {
        submitCallerRunsPolicy(task);
    }
}
