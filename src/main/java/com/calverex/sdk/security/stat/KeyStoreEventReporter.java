/*
 * Collects keystore diagnostic events into a bounded in-memory queue and sends them through a log
 * plugin from a single daemon scheduler thread. report builds each event from common fields
 * (sequence, attempt id, per-thread recovery id, thread, clocks, process and device state), the
 * caller's payload and build fields, queues it and schedules a flush. A failed flush backs off
 * through RETRY_DELAYS_MS and stops after MAX_RETRY_TIMES consecutive failures until a new event
 * arrives. Events whose type is in PERSIST_TYPES mark the queue dirty, so a short-delayed task
 * writes them to SharedPreferences, and the first flush or persist task in a process first replays
 * what an earlier process left there. The queue, retry counters and persist flags are only touched
 * under the sPending monitor, and init must supply a Context before persistence, replay and the
 * process and device fields work.
 */
package com.calverex.sdk.security.stat;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.network.ProcessUtils;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.log.IThingLogPlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keystore 维测事件上报。事件先入内存队列，经日志插件异步发出；失败按退避重试，关键事件落盘以便下次启动重放。
 * <p>
 * 全程不抛异常。
 */
public final class KeyStoreEventReporter {

    private static final String TAG = "KeyStoreEventReporter";

    /**
     * 事件码，经日志插件上报。
     */
    private static final String EVENT_ID = "5b14a1633fc6157e925dbe762aa7df53";

    /**
     * Written into every event as schemaVersion by putCommonFields.
     */
    private static final int SCHEMA_VERSION = 2;

    /**
     * Cap on queued events; when full, report and replayPersisted drop the oldest entry before
     * appending, so a 33rd event evicts the first one.
     */
    private static final int MAX_PENDING = 32;

    /**
     * Indexed by min(sRetryTimes, 3): retries 0 to 3 wait 5 s, 30 s, 2 min and 10 min, and every
     * later retry waits 10 min.
     */
    private static final long[] RETRY_DELAYS_MS = {5_000L, 30_000L, 120_000L, 600_000L};
    /**
     * After 12 consecutive failed flushes scheduleFlush stops; report and replayPersisted lower
     * the count to 11, which allows exactly one more attempt before stopping again.
     */
    private static final int MAX_RETRY_TIMES = 12;

    private static final long BLOCK_WAIT_REPORT_THRESHOLD_MS = 500L;
    private static final long INIT_COST_REPORT_THRESHOLD_MS = 2000L;
    /**
     * Share of fast successful init events that are kept; 1 / 0.01 rounds to 100, sent as
     * sampleRate.
     */
    private static final double FAST_SUCCESS_SAMPLE_RATE = 0.01;

    /**
     * Per-process counter; incrementAndGet makes the first event seq 1, so a missing seq means an
     * event was lost before delivery, for example evicted from a full queue.
     */
    private static final AtomicLong sSequence = new AtomicLong();

    /**
     * FIFO of events waiting to be sent; its monitor also guards sRetryScheduled, sRetryTimes,
     * sPersistDirty and sPersistScheduled.
     */
    private static final ArrayDeque<Map<String, Object>> sPending = new ArrayDeque<>();
    /**
     * True while a flush task is scheduled or running, so only one flush chain exists at a time.
     */
    private static boolean sRetryScheduled = false;
    /**
     * Consecutive failed flushes; tryFlush resets it to 0 once the queue is drained.
     */
    private static int sRetryTimes = 0;

    /**
     * 当前 attempt 的标识；未调用 {@link #beginAttempt()} 时为 {@code null}，字段缺省。
     */
    private static volatile String sAttemptId;

    /**
     * 当前线程的 recovery 链标识（ThreadLocal）。{@link #beginRecoveryChain()} 开链后，
     * {@link #putCommonFields(Map)} 在本线程写入 {@code recoveryId}；未开链时字段缺省。
     */
    private static final ThreadLocal<String> sRecoveryChainId = new ThreadLocal<>();

    private KeyStoreEventReporter() {}

    /**
     * 记录应用级 Context，供落盘与公共字段使用。
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        // Prefers the application context so the reporter does not hold a shorter-lived context; a
        // null context is ignored and leaves any earlier value in place.
        Context applicationContext = context.getApplicationContext();
        sAppContext = applicationContext != null ? applicationContext : context;
    }

    /**
     * 生成新的 {@code attemptId}，此后上报的事件均带此 id。
     */
    public static void beginAttempt() {
        // Keeps the first 8 characters of a random UUID in a volatile static, so events from every
        // thread after this call carry it until the next call replaces it.
        sAttemptId = UUID.randomUUID().toString().substring(0, 8);
    }

    public static String currentAttemptId() {
        return sAttemptId;
    }

    /**
     * 开启 recovery 链——生成新 {@code recoveryId} 并绑定到当前线程，直至 {@link #endRecoveryChain()}。
     */
    public static void beginRecoveryChain() {
        // Same 8-character form, but stored per thread, so events reported from other threads get
        // no recoveryId.
        sRecoveryChainId.set(UUID.randomUUID().toString().substring(0, 8));
    }

    /**
     * 调用栈中第一个非 {@code com.calverex.sdk.security}/框架帧的调用方（简单类名#方法）。
     */
    public static String callerEntry() {
        // Walks frames from the top; the stack-walk's own frames and this package's frames are
        // removed by the prefix checks below.
        try {
            for (StackTraceElement f : Thread.currentThread().getStackTrace()) {
                String c = f.getClassName();
                if (c.startsWith("com.calverex.sdk.security") || c.startsWith("java.")
                        || c.startsWith("android.") || c.startsWith("dalvik.")
                        || c.startsWith("com.android.")) {
                    continue;
                }
                // For a frame of class a.b.Foo and method bar this returns "Foo#bar"; a class name
                // without a dot has lastIndexOf -1 and is kept whole.
                return c.substring(c.lastIndexOf('.') + 1) + "#" + f.getMethodName();
            }
        } catch (Throwable ignore) { // NOPMD
            // 遍历栈帧失败时降级为 unknown。
        }
        // Also returned when every frame matches a skipped prefix.
        return "unknown";
    }

    /**
     * 关闭 recovery 链，清除当前线程的绑定。
     */
    public static void endRecoveryChain() {
        // remove clears the thread's entry, so a reused pooled thread does not carry the id into
        // unrelated events.
        sRecoveryChainId.remove();
    }

    /**
     * Kept for older callers; it always reports success with a ready store, so it goes through the
     * same sampling as reportInitFinished.
     */
    @Deprecated
    public static void reportInitCost(long costMs, boolean async) {
        // 兼容旧调用点：默认按"成功、store 已就绪"上报。
        reportInitFinished(costMs, async, true, true);
    }

    /**
     * 初始化完成事件（{@code ks_init_cost}）。成功且耗时低于 {@link #INIT_COST_REPORT_THRESHOLD_MS} 的按
     * {@link #FAST_SUCCESS_SAMPLE_RATE} 采样；其余一律上报。
     */
    public static void reportInitFinished(long costMs,
                                          boolean async,
                                          boolean success,
                                          boolean storeReady) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("costMs", costMs);
        payload.put("async", async);
        payload.put("outcome", success ? "ok" : "failed");
        payload.put("storeReady", storeReady);
        // Only successful inits under 2000 ms are sampled; a failure, or a 2500 ms success, is
        // always reported.
        if (success && costMs < INIT_COST_REPORT_THRESHOLD_MS) {
            // Math.random is below 0.01 about once in 100 calls; a dropped event never reaches
            // report, so it consumes no seq.
            if (Math.random() >= FAST_SUCCESS_SAMPLE_RATE) {
                return;
            }
            payload.put("sampled", true);
            // 采样倒数：每条代表的事件数。
            payload.put("sampleRate", (int) Math.round(1.0 / FAST_SUCCESS_SAMPLE_RATE));
        }
        // ks_init_cost is in PERSIST_TYPES, so this event is also written to disk.
        report("ks_init_cost", payload);
    }

    /**
     * 锁等待事件（{@code ks_lock_wait}）。
     */
    public static void reportLockWait(String lockName, boolean main, long waitMs, boolean acquired) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("lock", lockName);
        // Payload keys are applied after the common fields, so this caller-supplied main replaces
        // the computed main-thread flag.
        payload.put("main", main);
        payload.put("waitedMs", waitMs);
        payload.put("acquired", acquired);
        // ks_lock_wait is not in PERSIST_TYPES, so it lives only in memory.
        report("ks_lock_wait", payload);
    }

    /**
     * 恢复事件（{@code recovery_fired}），附异常类名与根因类名；{@code recoveryIndex} 小于 0 时缺省。
     */
    public static void reportRecoveryFired(String stage, Exception e, boolean recovered, int salvagedCount,
                                           int recoveryIndex) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("stage", stage);
        payload.put("recovered", recovered);
        payload.put("salvagedCount", salvagedCount);
        // A negative index, such as the -1 passed by the four-argument overload, leaves
        // recoveryIndex out.
        if (recoveryIndex >= 0) {
            payload.put("recoveryIndex", recoveryIndex);
        }
        // With a null exception no exClass or exCauseClass is added.
        putCause(payload, e);
        report("recovery_fired", payload);
    }

    /**
     * 恢复事件（{@code recovery_fired}），不带 recoveryIndex。
     */
    public static void reportRecoveryFired(String stage, Exception e, boolean recovered, int salvagedCount) {
        reportRecoveryFired(stage, e, recovered, salvagedCount, -1);
    }

    /**
     * 抢救事件（{@code recovery_salvaged}）。
     */
    public static void reportRecoverySalvaged(String stage, int salvaged, int verified, boolean committed,
                                              int failed) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("stage", stage);
        payload.put("salvaged", salvaged);
        payload.put("verified", verified);
        payload.put("committed", committed);
        payload.put("failed", failed);
        report("recovery_salvaged", payload);
    }

    /**
     * 恢复被抑制事件（{@code recovery_suppressed}）。
     */
    public static void reportRecoverySuppressed(String stage, String reason, int recoveryCount) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("stage", stage);
        payload.put("reason", reason);
        payload.put("recoveryCount", recoveryCount);
        report("recovery_suppressed", payload);
    }

    /**
     * wipe 事件（{@code recovery_wiped}）。cleared=清除条目数；preserved=保留的条目数。
     */
    public static void reportRecoveryWiped(int cleared, int preserved, boolean committed) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("cleared", cleared);
        payload.put("preserved", preserved);
        payload.put("committed", committed);
        report("recovery_wiped", payload);
    }

    /**
     * 兼容回落事件（{@code compat16_fallback}），附异常类名与根因类名。
     */
    public static void reportCompatFallback(Exception e) {
        Map<String, Object> payload = new HashMap<>();
        putCause(payload, e);
        // With a null exception the event carries only common fields, type and build fields.
        report("compat16_fallback", payload);
    }

    public static void reportBlockWait(String site, long waitMs) {
        // A null entry leaves the entry key out of the payload.
        reportBlockWait(site, waitMs, null);
    }

    /**
     * 阻塞等待事件（{@code ks_block_wait}）；waitMs 低于 {@link #BLOCK_WAIT_REPORT_THRESHOLD_MS} 时不上报。
     */
    public static void reportBlockWait(String site, long waitMs, String entry) {
        // With the 500 ms threshold, 499 ms is dropped and 500 ms is reported; the check comes
        // before any payload or seq is created.
        if (waitMs < BLOCK_WAIT_REPORT_THRESHOLD_MS) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("where", site);
        payload.put("waitMs", waitMs);
        if (entry != null) {
            payload.put("entry", entry);
        }
        report("ks_block_wait", payload);
    }

    /**
     * 写入丢弃事件（{@code write_dropped}）。
     */
    public static void reportWriteDropped(String recordKind) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("kind", recordKind);
        // write_dropped is not in PERSIST_TYPES, so it is not written to disk.
        report("write_dropped", payload);
    }

    /**
     * 重建失败事件（{@code stale_rebuild_failed}）。
     */
    public static void reportRebuildFailed(String recordKind, int rows) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("kind", recordKind);
        payload.put("failed", rows);
        report("stale_rebuild_failed", payload);
    }

    /**
     * 瞬态异常已恢复事件（{@code ks_transient_recovered}），附异常类名与根因类名。
     */
    public static void reportTransientRecovered(String stage, Exception e) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("stage", stage);
        putCause(payload, e);
        report("ks_transient_recovered", payload);
    }

    /**
     * 发出维测事件。不抛异常、尽力送达；事件入队后异步发送，属于 {@link #PERSIST_TYPES} 的事件另行落盘。
     */
    public static void report(String type, Map<String, Object> payload) {
        try {
            // Order matters: common fields first, then the payload, which may override them, then
            // type and build fields, which always win over payload keys.
            Map<String, Object> event = new HashMap<>();
            putCommonFields(event);
            if (payload != null) {
                event.putAll(payload);
            }
            event.put("type", type);
            event.put("manufacturer", android.os.Build.MANUFACTURER);
            event.put("model", android.os.Build.MODEL);
            event.put("osIncremental", android.os.Build.VERSION.INCREMENTAL);
            event.put("sdkInt", android.os.Build.VERSION.SDK_INT);
            synchronized (sPending) {
                // Evicting before appending keeps the queue at most MAX_PENDING long.
                if (sPending.size() >= MAX_PENDING) {
                    sPending.pollFirst();
                }
                sPending.addLast(event);
                // 新事件到来时恢复一次重试机会。
                if (sRetryTimes >= MAX_RETRY_TIMES) {
                    sRetryTimes = MAX_RETRY_TIMES - 1;
                }
                // The dirty flag is set under the same lock that persistCritical takes to consume
                // it, so no critical event is missed between the two.
                if (PERSIST_TYPES.contains(type)) {
                    sPersistDirty = true;
                }
            }
            if (PERSIST_TYPES.contains(type)) {
                schedulePersist();
            }
            // Called after every event; it returns at once when a flush is already pending.
            scheduleFlush();
        } catch (Throwable ignore) { // NOPMD
            // 上报器不影响业务。
        }
    }

    private static void scheduleFlush() {
        long delay;
        synchronized (sPending) {
            // Returns without scheduling when a flush is pending, retries are exhausted or nothing
            // is queued.
            if (sRetryScheduled || sRetryTimes >= MAX_RETRY_TIMES || sPending.isEmpty()) {
                return;
            }
            sRetryScheduled = true;
            // For example, sRetryTimes 5 gives index min(5, 3) = 3 and a 600000 ms delay; even the
            // first flush after a report waits 5 s, which batches nearby events.
            delay = RETRY_DELAYS_MS[Math.min(sRetryTimes, RETRY_DELAYS_MS.length - 1)];
        }
        try {
            scheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    // 先重放持久化的关键事件，无论本次 tryFlush 成败。
                    replayPersisted();
                    // Runs on the scheduler thread, so at most one flush sends at a time.
                    boolean ok = tryFlush();
                    synchronized (sPending) {
                        sRetryScheduled = false;
                        if (!ok) {
                            sRetryTimes++;
                        }
                    }
                    // After a failure this schedules the next back-off step; after a success it
                    // schedules again only if events arrived during the send.
                    scheduleFlush();
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            // If schedule throws, the flag is cleared so a later report can try again.
            synchronized (sPending) {
                sRetryScheduled = false;
            }
        }
    }

    private static boolean tryFlush() {
        IThingLogPlugin plugin;
        try {
            // The plugin is looked up on every flush; a missing plugin counts as a failed flush
            // and feeds the back-off.
            plugin = PluginManager.service(IThingLogPlugin.class);
        } catch (Throwable ignore) {
            plugin = null;
        }
        if (plugin == null) {
            return false;
        }
        while (true) {
            Map<String, Object> event;
            synchronized (sPending) {
                // Events are taken one at a time and sent outside the lock, so reporters are not
                // blocked by the plugin call.
                event = sPending.pollFirst();
                if (event == null) {
                    sRetryTimes = 0;
                }
            }
            if (event == null) {
                // An empty queue means every stored critical event has been sent, so the stored
                // list is removed.
                clearPersisted();
                return true;
            }
            try {
                L.i(TAG, "keystore event: " + event);
                plugin.event(EVENT_ID, event);
            } catch (Throwable ignore) {
                synchronized (sPending) {
                    // A failed event goes back to the head, keeping send order for the next
                    // attempt.
                    sPending.addFirst(event);
                }
                return false;
            }
        }
    }

    private static void putCommonFields(Map<String, Object> event) {
        event.put("schemaVersion", SCHEMA_VERSION);
        // Replayed events keep the id they were stored with, so one event sent again after a
        // restart arrives with the same id.
        event.put("clientEventId", UUID.randomUUID().toString());
        event.put("seq", sSequence.incrementAndGet());
        String attempt = sAttemptId;
        if (attempt != null) {
            event.put("attemptId", attempt);
        }
        String chain = sRecoveryChainId.get();
        if (chain != null) {
            event.put("recoveryId", chain);
        }
        try {
            // True when the calling thread is the main looper's thread.
            event.put("main", android.os.Looper.getMainLooper().getThread() == Thread.currentThread());
        } catch (Throwable ignore) { // NOPMD
            // 取不到主线程 looper 不影响其余字段。
        }
        try {
            event.put("thread", Thread.currentThread().getName());
        } catch (Throwable ignore) { // NOPMD
            // 取不到线程名不影响其余字段。
        }
        try {
            event.put("elapsedMs", android.os.SystemClock.elapsedRealtime());
            event.put("uptimeMs", android.os.SystemClock.uptimeMillis());
        } catch (Throwable ignore) { // NOPMD
            // 时间字段取不到不影响上报。
        }
        // A fixed string, the same in every event.
        event.put("buildId", "260914.1149");
        // The fields below need a Context, so they are absent until init has run.
        Context ctx = sAppContext;
        if (ctx != null) {
            try {
                // Inverts isNotMainProcess so true means the main process.
                event.put("mainProcess", !ProcessUtils.isNotMainProcess(ctx));
            } catch (Throwable ignore) { // NOPMD
                // 进程判定失败不影响上报。
            }
            // Application.getProcessName exists only from API 28.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                try {
                    event.put("processName", android.app.Application.getProcessName());
                } catch (Throwable ignore) { // NOPMD
                    // 取不到进程名不影响其余字段。
                }
            }
            try {
                // The system service is looked up on first use and cached; two racing threads may
                // both look it up, and either result is stored.
                PowerManager pm = sPowerManager;
                if (pm == null) {
                    pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    sPowerManager = pm;
                }
                if (pm != null) {
                    event.put("screenInteractive", pm.isInteractive());
                }
            } catch (Throwable ignore) { // NOPMD
                // 取不到屏幕交互态不影响上报。
            }
            try {
                UserManager um = sUserManager;
                if (um == null) {
                    um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
                    sUserManager = um;
                }
                if (um != null) {
                    event.put("userUnlocked", um.isUserUnlocked());
                }
            } catch (Throwable ignore) { // NOPMD
                // 取不到用户解锁态不影响上报。
            }
        }
    }

    /**
     * Records only class names, the exception and one level of cause, not messages.
     */
    private static void putCause(Map<String, Object> payload, Exception e) {
        if (e == null) {
            return;
        }
        payload.put("exClass", e.getClass().getName());
        Throwable cause = e.getCause();
        if (cause != null) {
            payload.put("exCauseClass", cause.getClass().getName());
        }
    }

    // ---- 关键事件落盘 ----

    private static final long PERSIST_DELAY_MS = 50L;
    private static final String PERSIST_SP_NAME = "thing_ks_stat";
    private static final String PERSIST_KEY = "pending_events";
    /**
     * Cap on stored events; persistCritical keeps the newest 16.
     */
    private static final int MAX_PERSIST = 16;
    /**
     * 需要落盘、以便进程被杀后下次启动重放的事件类型。
     */
    private static final Set<String> PERSIST_TYPES = new HashSet<>(Arrays.asList(
            "recovery_fired", "recovery_salvaged",
            "recovery_wiped", "recovery_suppressed", "recovery_lock_timeout",
            "compat16_fallback",
            "stale_write_unrepaired",
            "ks_init_cost",
            "ks_block_wait",
            "keygen_lock_timeout",
            "mode_self_demoted",
            "ks_init_unfinished"));
    /**
     * Set by init and read on reporting and scheduler threads.
     */
    private static volatile Context sAppContext;
    private static volatile android.os.PowerManager sPowerManager;
    private static volatile android.os.UserManager sUserManager;
    /**
     * Set when a persist-type event is queued; persistCritical clears it when it takes a snapshot.
     */
    private static boolean sPersistDirty = false;
    /**
     * Keeps at most one persist task pending.
     */
    private static boolean sPersistScheduled = false;
    /**
     * Read and written only by replayPersisted, whose callers both run on the single scheduler
     * thread, so one replay runs at a time.
     */
    private static boolean sReplayDone = false;

    private static volatile ScheduledExecutorService sScheduler;

    private static void schedulePersist() {
        // Without a context nothing can be written; sPersistDirty stays true, so a later critical
        // event after init schedules the write.
        if (sAppContext == null) {
            return;
        }
        synchronized (sPending) {
            if (sPersistScheduled || !sPersistDirty) {
                return;
            }
            sPersistScheduled = true;
        }
        try {
            // The 50 ms delay merges a burst of critical events into one write.
            scheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (sPending) {
                        // Cleared before writing, so an event that arrives during the write
                        // schedules another pass.
                        sPersistScheduled = false;
                    }
                    // Replay first merges the previous process's stored events into the queue;
                    // persistCritical would otherwise overwrite them with the new list.
                    replayPersisted();
                    persistCritical();
                }
            }, PERSIST_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            synchronized (sPending) {
                sPersistScheduled = false;
            }
        }
    }

    /**
     * 把队列中属于 {@link #PERSIST_TYPES} 的事件（最多 {@link #MAX_PERSIST} 条，保留最新）写入 SharedPreferences。
     */
    private static void persistCritical() {
        Context ctx = sAppContext;
        if (ctx == null) {
            return;
        }
        List<Map<String, Object>> toPersist;
        synchronized (sPending) {
            if (!sPersistDirty) {
                return;
            }
            sPersistDirty = false;
            toPersist = new ArrayList<>();
            // Walks the queue oldest first and keeps only persist types; events already sent are
            // no longer queued and are not stored.
            for (Map<String, Object> ev : sPending) {
                Object type = ev.get("type");
                if (type != null && PERSIST_TYPES.contains(type.toString())) {
                    toPersist.add(ev);
                }
            }
            // Drops from the front, the oldest; 20 critical events leave the newest 16.
            while (toPersist.size() > MAX_PERSIST) {
                toPersist.remove(0);
            }
        }
        try {
            // The whole list replaces the stored value, an empty list included; commit writes
            // synchronously on the scheduler thread.
            ctx.getSharedPreferences(PERSIST_SP_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PERSIST_KEY, JSON.toJSONString(toPersist)).commit();
        } catch (Throwable ignore) { // NOPMD
            // 落盘失败不影响业务。
        }
    }

    /**
     * 启动重放：把 SharedPreferences 中遗留的事件反序列化回队列，每个进程只做一次。
     */
    private static void replayPersisted() {
        if (sReplayDone) {
            return;
        }
        // Set before the context check, so a first run without a context also counts as this
        // process's only replay.
        sReplayDone = true;
        Context ctx = sAppContext;
        if (ctx == null) {
            return;
        }
        try {
            String raw = ctx.getSharedPreferences(PERSIST_SP_NAME, Context.MODE_PRIVATE)
                    .getString(PERSIST_KEY, null);
            if (raw == null || raw.length() == 0) {
                return;
            }
            // fastjson parses each element as a JSONObject, which is a Map and is copied into a
            // HashMap below.
            List<JSONObject> list = JSON.parseArray(raw, JSONObject.class);
            if (list == null || list.isEmpty()) {
                return;
            }
            synchronized (sPending) {
                for (JSONObject jo : list) {
                    if (jo == null || jo.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> event = new HashMap<>(jo);
                    // Stored fields, seq and clientEventId included, come from the earlier
                    // process; bootReplay marks them as replayed.
                    event.put("bootReplay", true);
                    if (sPending.size() >= MAX_PENDING) {
                        sPending.pollFirst();
                    }
                    sPending.addLast(event);
                }
                // Replayed events also grant one more flush attempt, as report does.
                if (sRetryTimes >= MAX_RETRY_TIMES) {
                    sRetryTimes = MAX_RETRY_TIMES - 1;
                }
            }
        } catch (Throwable ignore) { // NOPMD
            // 重放失败不影响业务。
        }
    }

    private static void clearPersisted() {
        Context ctx = sAppContext;
        if (ctx == null) {
            return;
        }
        try {
            // Runs only when a flush has emptied the queue.
            ctx.getSharedPreferences(PERSIST_SP_NAME, Context.MODE_PRIVATE).edit()
                    .remove(PERSIST_KEY).commit();
        } catch (Throwable ignore) { // NOPMD
            // 清除失败不影响业务。
        }
    }

    private static ScheduledExecutorService scheduler() {
        // Double-checked lazy creation on the volatile field; one thread runs every flush and
        // persist task in order.
        if (sScheduler == null) {
            synchronized (KeyStoreEventReporter.class) {
                if (sScheduler == null) {
                    sScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "thing-ks-stat");
                            // A daemon thread does not keep the process's JVM alive on its own.
                            t.setDaemon(true);
                            return t;
                        }
                    });
                }
            }
        }
        return sScheduler;
    }
}
