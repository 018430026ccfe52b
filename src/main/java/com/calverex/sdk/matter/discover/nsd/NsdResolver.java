/*
 * Resolves DNS-SD service instances for the CHIP stack's resolve() calls, trying shortcuts first:
 * a recently added shared-device location, a pending device report, then a result cached within
 * the reuse window. Otherwise a task is registered in pendingTasks. Below API 34 the task's name
 * is queued for a single consumer loop that dispatches to a bound resolve service over Binder and
 * also schedules a supplementary mDNS lookup. On API 34+ an NsdManager ServiceInfoCallback races a
 * direct mDNS lookup that shares a completion counter. Each attempt carries a dispatch id that
 * callbacks and the 4 s main-thread timeout compare against the task, so superseded attempts are
 * ignored and failures retry until the task's retries run out. Delivered results feed the caches,
 * the per-name record of used addresses, the failed-address marks and the peer table that later
 * resolves read, while multicast locks taken for direct lookups are released by their attempt
 * token, a delayed task, or clear().
 */
package com.calverex.sdk.matter.discover.nsd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import chip.devicecontroller.NetworkLocation;
import chip.platform.ChipMdnsCallback;
import chip.platform.ServiceResolver;

import com.calverex.sdk.matter.discover.bean.SharedDeviceLocation;
import com.calverex.sdk.matter.nsd.INsdResolveService;
import com.calverex.sdk.matter.nsd.IResolveListener;
import com.calverex.sdk.matterlib.AddressFilter;
import com.calverex.sdk.matterlib.DeviceReportBean;
import com.calverex.sdk.matterlib.DeviceReportRegistry;
import com.calverex.sdk.matterlib.MatterNetworkUtils;
import com.calverex.sdk.matterlib.MdnsResolveCallback;
import com.calverex.sdk.matterlib.ServiceInstanceUtils;
import net.posick.mDNS.Lookup;
import net.posick.mDNS.MulticastDNSService;
import net.posick.mDNS.ServiceInstance;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.ThingSmartNetWork;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 服务解析
 */
public class NsdResolver implements ServiceResolver {

    public static final String logTag = "onlineManager NsdResolver";
    /**
     * Sentinel put into resolveQueue to wake a consumer blocked in take(); the loop skips it and
     * then re-checks serviceStopped and serviceConnected, so queuing it ends the loop once either
     * flag says so.
     */
    public static final String stopCommand = "StopResolve";
    /**
     * The same action and category go on the start/bind intent and on the stop intent, so
     * startNsdService and onDestroy address the same service.
     */
    public static final String intentAction = "thing.intent.action.nsd";
    public static final String intentCategory = "thing";

    /**
     * A cached result counts as recent for 90 s in isRecentlyResolved; the first check after that
     * removes the entry.
     */
    public static final long resolvedReuseWindowMs = 90_000L;
    /**
     * Used by createResolveTask: addresses delivered for the same name and type within the last 60
     * s are excluded from a new task, and older records are dropped instead.
     */
    public static final long sharedDeviceWindowMs = 60_000L;
    /**
     * Delay before MSG_RESOLVE_TIMEOUT fires for an attempt; also the base of the delayed
     * multicast-lock release, which waits 4 000 + 6 000 = 10 000 ms.
     */
    public static final long resolveTimeoutMs = 4_000L;
    /**
     * Addresses marked failed by markAddressesFailed are returned by recentFailedAddresses, and so
     * excluded from new Matter tasks, for 120 s.
     */
    public static final long negativeCacheMs = 120_000L;
    /**
     * Passed to selectFilteredAddresses in deliverResolved; what the window filters is decided by
     * that helper.
     */
    public static final long deliveryDedupeWindowMs = 10_000L;
    /**
     * scheduleMdnsSupplement skips a lookup once this many are already waiting in mdnsExecutor's
     * queue; lookups that are running do not count.
     */
    public static final int maxMdnsQueueSize = 8;
    /**
     * Written into the DNS library option mdns_resolve_wait by configureMdnsResolveWait.
     */
    public static final int mdnsResolveWaitMs = 150;

    /**
     * TXT attributes from the last stored resolve of each service name, decoded as UTF-8 strings;
     * applyDefaultAttributes reads them when building results for shared devices and device
     * reports.
     */
    public final Map<String, Map<String, String>> resolvedAttributes = new ConcurrentHashMap<>();

    /**
     * Single thread, so at most one consumer loop runs at a time; a submission queued behind a
     * running loop starts only after that loop has exited.
     */
    public final ExecutorService resolveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs direct mDNS lookups on API 34+ and supplementary lookups below it; both threads may
     * time out after 60 s idle because core timeout is enabled.
     */
    public final ThreadPoolExecutor mdnsExecutor = newResolveExecutor();
    /**
     * Daemon thread for deliverAsync, so shortcut results reach the callback off the caller's
     * thread, one at a time in submission order.
     */
    public final ExecutorService deliveryExecutor = Executors.newSingleThreadExecutor(
            r -> {
                Thread thread = new Thread(r, "ThingMatterNsdDelivery");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * True while a consumer loop is running; startNsdService reads it to restart a loop that has
     * ended while the service is still connected.
     */
    public final AtomicBoolean consumerRunning = new AtomicBoolean(false);

    /**
     * Binder proxy to the bound resolve service; set in onServiceConnected and cleared on
     * disconnect and in onDestroy.
     */
    public volatile INsdResolveService nsdResolveService;
    /**
     * The consumer loop continues only while serviceConnected is true and serviceStopped is false;
     * either flag flipping ends it after its next take().
     */
    public volatile boolean serviceConnected = false;
    public volatile boolean serviceStopped = false;
    /**
     * Obtained lazily in resolveViaServiceInfoCallback; unregisterServiceInfoCallback does nothing
     * while it is still null.
     */
    public android.net.nsd.NsdManager nsdManager;
    /**
     * Shared mDNS client created once in lookupMdns under double-checked locking on this instance,
     * and closed and cleared in onDestroy.
     */
    public volatile net.posick.mDNS.MulticastDNSService mdnsService;
    /**
     * Last result of findMulticastInterface, reused while the interface reports up; reset to null
     * when it goes down.
     */
    public volatile java.net.NetworkInterface multicastInterface;

    /**
     * Service names waiting for the below-34 consumer loop, mixed with the stop sentinel; every
     * path that queues a name removes it first, so these paths never leave the same name queued
     * twice.
     */
    public final LinkedBlockingDeque<String> resolveQueue = new LinkedBlockingDeque<>();
    /**
     * Live task per instance name; a newer resolve for the same name replaces the entry, after
     * which isCurrentAttempt reports the older task's callbacks as stale.
     */
    public final Map<String, AddressFilter> pendingTasks = new ConcurrentHashMap<>();
    /**
     * Last delivered result per scoped name/type key with its store time; tryCachedResolve reuses
     * it and storeResolved merges into it.
     */
    public final Map<String, CachedService> resolvedCache = new ConcurrentHashMap<>();
    /**
     * Per scoped Matter name/type key, the single best address most recently delivered and the
     * task that delivered it.
     */
    public final Map<String, ResolvedRecord> resolvedRecords = new ConcurrentHashMap<>();
    /**
     * Address string mapped to the elapsedRealtime at which invalidateResolved marked it failed.
     */
    public final Map<String, Long> failedAddressTimes = new ConcurrentHashMap<>();
    /**
     * Best-scored peer address per upper-cased instance name, expiring after peerAddressTtlMs.
     */
    public final Map<String, PeerAddress> peerAddresses = new ConcurrentHashMap<>();
    /**
     * API 34+ ServiceInfoCallbacks still registered, keyed by the attempt that registered them.
     */
    private final Map<ResolveAttemptToken, NsdManager.ServiceInfoCallback> serviceInfoCallbacks =
            new ConcurrentHashMap<>();

    /**
     * Two fixed threads over an unbounded queue; scheduleMdnsSupplement bounds submissions itself
     * by checking this queue's size against maxMdnsQueueSize.
     */
    public static ThreadPoolExecutor newResolveExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Peer entries older than 5 minutes are dropped by getPeerAddress and, in updatePeerAddress,
     * are overwritten without comparing scores.
     */
    public static final long peerAddressTtlMs = 5 * 60_000L;

    /**
     * Best-scored address of one instance; owner is the task that stored it, which
     * updatePeerAddress compares to tell an update from the same round apart from one by a new
     * task.
     */
    public static final class PeerAddress {
        public final String host;
        public final int port;
        public final int score;
        public final Object owner;
        public final long timestamp;

        public PeerAddress(String host, int port, int score, Object owner, long timestamp) {
            this.host = host;
            this.port = port;
            this.score = score;
            this.owner = owner;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "PeerAddress{" + host + ":" + port + "}";
        }
    }

    /**
     * Set after the first attempt in configureMdnsResolveWait whether the reflection worked or
     * not, so it runs once per instance.
     */
    public volatile boolean mdnsWaitConfigured = false;

    /**
     * Callback for prewarmResolve that only logs; the prewarm's lasting effect is the cache entry
     * and records that storeResolved and deliverResolved write.
     */
    public final MdnsResolveCallback prewarmCallback = new MdnsResolveCallback() {
        @Override
        public void onResolveFailed(String serviceName, String serviceType) {
            L.w(logTag, "prewarm resolve failed: " + serviceName);
        }

        @Override
        public void handleServiceResolve(String serviceName, String serviceType,
                                         String hostName, String addr, int port,
                                         Map<String, byte[]> attr, long providerHandle, long maxTimeoutMs) {
            L.i(logTag, "prewarm resolve success: " + serviceName + " -> " + addr);
        }

        @Override
        public void handleServiceBrowse(String[] serviceNames, String serviceType,
                                        long responders, long maxTimeoutMs) {
            L.d(logTag, "prewarm resolve browse callback ignored.");
        }
    };

    /**
     * Message what-code of the per-attempt timeout; removal matches this code together with the
     * attempt token object, so one attempt's timeout can be cancelled without touching others.
     */
    public static final int MSG_RESOLVE_TIMEOUT = 233;
    /**
     * Fallback TXT values used by applyDefaultAttributes when no non-empty cached attribute exists
     * for the name.
     */
    public static final String defaultSii = "2000";
    public static final String defaultSai = "2000";
    public static final String defaultSat = "30000";
    public static final int defaultTxtValue = 1;

    /**
     * Runs on the main looper and also carries the delayed multicast-lock releases, so clear()'s
     * removeCallbacksAndMessages cancels both timeouts and pending releases.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ResolveAttemptToken attemptToken = (ResolveAttemptToken) msg.obj;
            // A timeout message sent without a token cannot be matched to a task, so it is only
            // logged.
            if (attemptToken == null) {
                L.i(logTag, "handle resolve timeout, attemptToken is empty.");

                return;
            }
            String serviceName = attemptToken.serviceName;
            AddressFilter resolveTaskBean = pendingTasks.get(serviceName);
            L.i(logTag, "handle resolve timeout: attemptToken = " + attemptToken + " resolveTaskBean=" + resolveTaskBean);
            // The lock and any API 34+ callback are released before the staleness check, so even a
            // superseded attempt frees them on timeout.
            attemptToken.releaseLock();
            unregisterServiceInfoCallback(attemptToken);
            // resolveTaskBean is null after clear() or a give-up, or a different task after a
            // newer resolve; both fail the check and nothing retries.
            if (!isCurrentAttempt(serviceName, resolveTaskBean, attemptToken.dispatchId)) {
                L.i(logTag, "handle resolve timeout ignored: stale attempt.");
                return;
            }
            // Each retry uses up one of the task's remaining retries; when none remain
            // retryResolve drops the task and reports onResolveFailed to MdnsResolveCallback
            // callers.
            retryResolve(resolveTaskBean, attemptToken.dispatchId, "timeout");
        }
    };

    /**
     * Wraps one acquired Wi-Fi multicast lock so it is released exactly once, whichever of the
     * attempt token, the delayed task or releaseMulticastLocks gets there first.
     */
    public final class MulticastLockHolder {
        public final WifiManager.MulticastLock lock;
        public final Object monitor = new Object();
        public boolean released;
        public Runnable releaseTask;

        public MulticastLockHolder(WifiManager.MulticastLock lock) {
            this.lock = lock;
        }

        public void release() {
            Runnable pendingRelease;
            synchronized (monitor) {
                // The released flag is tested and set under monitor, so concurrent callers race
                // only once; the pending timer is taken out in the same block and then cancelled.
                if (released) {
                    return;
                }
                released = true;
                pendingRelease = releaseTask;
                releaseTask = null;
            }
            if (pendingRelease != null) {
                timeoutHandler.removeCallbacks(pendingRelease);
            }
            // The platform release runs outside monitor; a RuntimeException from it is logged, and
            // the holder still leaves activeMulticastLocks in finally.
            try {
                lock.release();
            } catch (RuntimeException e) {
                L.w(logTag, "releaseMulticastLock failed", e);
            } finally {
                activeMulticastLocks.remove(this);
            }
        }

        /**
         * Arms a single release 10 s later, a fallback for attempts whose other side never
         * completes; it returns at once when already released or already armed.
         */
        public void scheduleRelease() {
            Runnable task;
            synchronized (monitor) {
                if (released || releaseTask != null) {
                    return;
                }
                task = new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                };
                releaseTask = task;
            }
            // Posted to the main-thread handler, so release() can cancel it with removeCallbacks
            // and clear() cancels it with everything else.
            timeoutHandler.postDelayed(task, resolveTimeoutMs + 6000L);
        }
    }

    /**
     * Pairs the NsdServiceInfo built from an mDNS instance with the raw addresses that instance
     * carried, which collectAddresses later merges with the host fields.
     */
    public static class DirectResolveResult {
        public NsdServiceInfo info;
        public InetAddress[] addresses;
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                L.i(logTag, "NsdResolver Service started.");
                // If asInterface throws, nsdResolveService keeps its previous value;
                // startResolverLoop below returns without starting when that value is null.
                nsdResolveService = INsdResolveService.Stub.asInterface(iBinder);
            } catch (Throwable e) {
                L.w(logTag, "onServiceConnected", e);
            }
            // Set before starting the loop because the loop's while condition reads it on entry.
            serviceConnected = true;
            startResolverLoop(nsdResolveService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            L.i(logTag, "NsdResolver Service disconnected.");
            serviceConnected = false;
            try {
                // Pushed to the front so a loop blocked in take() wakes at once, finds
                // serviceConnected false, and exits.
                resolveQueue.addFirst(stopCommand);
            } catch (Throwable e) {
                L.e(logTag, "onServiceDisconnected", e);
            }
            nsdResolveService = null;
            // Below API 34 each pending name moves to the front so the loop started after
            // reconnecting retries them before new work; API 34+ tasks never use the queue.
            if (Build.VERSION.SDK_INT < 34) {
                for (String serviceName : pendingTasks.keySet()) {
                    resolveQueue.remove(serviceName);
                    resolveQueue.addFirst(serviceName);
                }
            }
            // Rebinds automatically unless onDestroy has set serviceStopped.
            if (!serviceStopped) {
                startNsdService(ThingSmartNetWork.getAppContext());
            } else {
                L.i(logTag, "service be stop, should not restart.");
            }
        }
    };

    /**
     * Operational name to a location from addSharedDevice and the time it was added;
     * trySharedDeviceMatch uses an entry for 600 000 ms (10 minutes).
     */
    public ConcurrentHashMap<String, SharedDeviceLocation> sharedDevices =
            new ConcurrentHashMap<>();

    /**
     * The instance is created when SingletonHolder is first initialized, which happens on the
     * first call here.
     */
    public static NsdResolver getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Guards acquire-and-track in acquireMulticastLock against the snapshot-and-clear in
     * releaseMulticastLocks.
     */
    public final Object lockMonitor = new Object();
    public final Set<MulticastLockHolder> activeMulticastLocks =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public void publish(String instanceName, String serviceName, String regType, int port,
                        String[] keys, byte[][] values, String[] subTypes) {
        // Publishing is not supported; the call only logs.
        L.w(logTag, "Not support yet.");
    }

    @Override
    public void resolve(String instanceName, String serviceName, long providerId, long maxTimeoutMs,
                        ChipMdnsCallback callback) {
        L.i(logTag, "Starting dns-sd resolve for '" + instanceName + "'");
        // Shortcuts are tried in this order; each that matches hands its result to
        // deliveryExecutor and returns true, so no pending task, timeout or retry is created for
        // it.
        if (trySharedDeviceMatch(instanceName, serviceName, providerId, maxTimeoutMs, callback)) {
            L.i(logTag, "match shared device.");
            return;
        }
        if (tryDeviceReport(instanceName, serviceName, providerId, maxTimeoutMs, callback)) {
            L.i(logTag, "match thing wifi device.");
            return;
        }
        if (tryCachedResolve(instanceName, serviceName, providerId, maxTimeoutMs, callback)) {
            L.i(logTag, "The service has been resolved recently, ignore it.");
            return;
        }
        // The service is started or bound here on every API level, including API 34+ where the
        // queue is not used.
        startNsdService(ThingSmartNetWork.getAppContext());
        L.d(logTag, "thing_matter Starting resolve '" + instanceName + "'");

        // For Matter types the new task already excludes addresses delivered within 60 s and those
        // marked failed within 120 s.
        AddressFilter resolveTask = createResolveTask(
                instanceName, serviceName, providerId, maxTimeoutMs, callback);
        resolveTask.markStarted();
        // Putting the task replaces any earlier task for the same name; the earlier task's later
        // callbacks then fail isCurrentAttempt.
        pendingTasks.put(instanceName, resolveTask);
        if (Build.VERSION.SDK_INT >= 34) {
            resolveViaServiceInfoCallback(resolveTask);
            return;
        }
        // The name is removed and re-added so it is queued once; a non-zero providerId goes to the
        // front, e.g. a call with providerId 7 is taken before earlier prewarm entries, which pass
        // 0 and go to the back.
        resolveQueue.remove(instanceName);
        if (providerId != 0) {
            resolveQueue.addFirst(instanceName);
        } else {
            resolveQueue.addLast(instanceName);
        }
    }

    /**
     * Starts a background resolve with providerId 0 and timeout 0 whose callback only logs; it is
     * skipped for empty input, a fresh cache entry, or an already pending task for the name.
     */
    public void prewarmResolve(String instanceName, String serviceName) {
        if (TextUtils.isEmpty(instanceName) || TextUtils.isEmpty(serviceName)) {
            L.w(logTag, "prewarmResolve ignored: instanceName or serviceType is empty.");
            return;
        }
        if (isRecentlyResolved(instanceName, serviceName)) {
            L.i(logTag, "prewarmResolve skip, cache hit: " + instanceName);
            return;
        }
        if (pendingTasks.containsKey(instanceName)) {
            L.i(logTag, "prewarmResolve skip, task already running: " + instanceName);
            return;
        }
        resolve(instanceName, serviceName, 0L, 0L, prewarmCallback);
    }

    @Override
    public void removeServices() {
        L.w(logTag, "Not support yet.");
    }

    public void clearSharedDevices() {
        this.sharedDevices.clear();
    }

    /**
     * The stored timestamp lets trySharedDeviceMatch expire the entry; a null name or location is
     * only logged and nothing is stored.
     */
    public void addSharedDevice(String operationalDeviceName, NetworkLocation networkLocation) {
        if (operationalDeviceName != null && networkLocation != null) {
            L.i(
                    logTag,
                    "addSharedDevice operationalDeviceName = "
                            + operationalDeviceName
                            + " networkLocation = "
                            + networkLocation);
            this.sharedDevices.put(
                    operationalDeviceName,
                    new SharedDeviceLocation(networkLocation, SystemClock.elapsedRealtime()));
            return;
        }
        L.w(logTag, "addSharedDevice operationalDeviceName or networkLocation is null");
    }

    /**
     * The loop is submitted to resolveExecutor and guarded by consumerRunning; it blocks in take()
     * between items and keeps running while serviceStopped is false and serviceConnected is true.
     */
    public void startResolverLoop(INsdResolveService nsdService) {
        L.i(logTag, "startResolver() called.");
        if (nsdService == null) {
            L.w(logTag, "startResolver ignored: nsdService is null.");
            return;
        }
        resolveExecutor.execute(
                () -> {
                    // A submission that finds another loop holding the flag returns without
                    // looping.
                    if (!consumerRunning.compareAndSet(false, true)) {
                        L.d(logTag, "resolver loop already running, skip duplicate start.");
                        return;
                    }
                    try {
                        // The flags are only re-read after take() returns, so stopping a blocked
                        // loop relies on a stop sentinel being queued.
                        while (!serviceStopped && serviceConnected) {
                            try {
                                L.d(logTag, "waiting data...");
                                String s = resolveQueue.take();
                                L.d(logTag, "take data, serviceName = " + s);
                                if (TextUtils.equals(stopCommand, s)) {
                                    L.i(logTag, "receive stop command.");
                                    continue;
                                }
                                // A name whose task was removed, by a give-up, a single-use
                                // delivery or clear(), is skipped.
                                AddressFilter resolveTaskBean = pendingTasks.get(s);
                                if (resolveTaskBean == null) {
                                    L.w(
                                            logTag,
                                            "The task is empty, seems to be cleared by destroy.");
                                    continue;
                                }
                                // Any exception, including a RemoteException from the service, is
                                // caught below and logged, and the loop continues with the next
                                // item.
                                dispatchToService(nsdService, resolveTaskBean);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                L.w(logTag, "startResolver", e);
                            }
                        }
                        L.i(
                                logTag,
                                "Stop resolver success. serviceStopFlag: "
                                        + serviceStopped
                                        + " serviceRunning: "
                                        + serviceConnected);
                    } finally {
                        // Cleared in finally so startNsdService can restart the loop after it
                        // exits for any reason.
                        consumerRunning.set(false);
                    }
                });
    }

    /**
     * Builds a task and, for Matter types, excludes the address last delivered for the same name
     * and type if stored within 60 s, plus every address marked failed within 120 s. Example: a
     * record stored 30 s ago with fe80::1 excludes fe80::1; one stored 70 s ago is removed and
     * excludes nothing.
     */
    public final AddressFilter createResolveTask(
            String serviceName,
            String serviceType,
            long providerId,
            long maxTimeoutMs,
            ChipMdnsCallback callback) {
        AddressFilter resolveTaskBean =
                new AddressFilter(serviceName, serviceType, providerId, maxTimeoutMs, callback);
        if (MatterNetworkUtils.isMatterServiceType(serviceType)) {
            Set<String> excluded = new HashSet<>();
            String recordKey = MatterNetworkUtils.buildScopedKey(serviceName, serviceType);
            ResolvedRecord previousRecord = resolvedRecords.get(recordKey);
            if (previousRecord != null) {
                if (SystemClock.elapsedRealtime() - previousRecord.timestamp
                        <= sharedDeviceWindowMs) {
                    excluded.addAll(previousRecord.addressKeys);
                } else {
                    // remove(key, value) deletes only if the record was not replaced in the
                    // meantime.
                    resolvedRecords.remove(recordKey, previousRecord);
                }
            }
            excluded.addAll(recentFailedAddresses());
            if (!excluded.isEmpty()) {
                resolveTaskBean.excludeAddresses(excluded);
            }
        }
        return resolveTaskBean;
    }

    /**
     * Starts one attempt below API 34: a new dispatchId makes earlier attempts of the task stale,
     * the 4 s timeout is armed, the service is asked to resolve, and a supplementary mDNS lookup
     * is scheduled for the same attempt.
     */
    public final void dispatchToService(INsdResolveService nsdService, AddressFilter task)
            throws RemoteException {
        final int dispatchId = task.nextDispatchId();
        final ResolveAttemptToken attemptToken =
                new ResolveAttemptToken(task.serviceName, dispatchId);
        final NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(task.serviceName);
        nsdServiceInfo.setServiceType(task.serviceType);
        Message timeoutMessage =
                timeoutHandler.obtainMessage(MSG_RESOLVE_TIMEOUT, attemptToken);
        // Armed before the Binder call so a callback that arrives quickly can still remove it;
        // armed afterwards, a missed removal would fire a timeout retry for an attempt that
        // already ended.
        timeoutHandler.sendMessageDelayed(timeoutMessage, resolveTimeoutMs);
        nsdService.resolve(
                nsdServiceInfo,
                new IResolveListener.Stub() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        // Removal matches the token object, so only this attempt's timeout is
                        // cancelled and other attempts keep theirs.
                        timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, attemptToken);
                        // The failure path also requires pendingTasks to still map the name to
                        // this task, so a replaced or removed task does not retry.
                        if (!isCurrentAttempt(task.serviceName, task, dispatchId)) {
                            L.i(
                                    logTag,
                                    "resolve failed ignored: stale attempt "
                                            + attemptToken);
                            return;
                        }
                        L.w(
                                logTag,
                                "resolve failed: "
                                        + info
                                        + " attemptToken: "
                                        + attemptToken);
                        retryResolve(task, dispatchId, "binder_failed");
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                        timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, attemptToken);
                        // Success checks only the dispatch id, so the result is handled even when
                        // pendingTasks no longer maps the name to this task.
                        if (!task.isDispatchCurrent(dispatchId)) {
                            L.i(
                                    logTag,
                                    "resolve success ignored: stale attempt "
                                            + attemptToken);
                            return;
                        }
                        handleNsdResolved(task, nsdServiceInfo, dispatchId);
                    }
                });
        // Scheduled after the service call; its result shares this dispatchId and never triggers a
        // retry on a bad result.
        scheduleMdnsSupplement(task, dispatchId);
    }

    /**
     * Best-effort direct mDNS lookup for Matter types under a multicast lock; a result goes
     * through handleResolveSuccess with retryOnInvalidResult false, and nothing found or an
     * exception is only logged.
     */
    public final void scheduleMdnsSupplement(AddressFilter task, int dispatchId) {
        if (!MatterNetworkUtils.isMatterServiceType(task.serviceType)) {
            return;
        }
        if (mdnsExecutor.getQueue().size() >= maxMdnsQueueSize) {
            L.i(logTag, "skip mdns supplement for "
                    + task.serviceName + ": queue is full.");
            return;
        }
        final Context appContext = ThingSmartNetWork.getAppContext();
        mdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // May return null when the lock cannot be taken; the lookup still runs without it.
                MulticastLockHolder multicastLock = acquireMulticastLock(appContext);
                try {
                    DirectResolveResult mdnsResult = lookupMdns(
                            task.serviceName, task.serviceType);
                    if (mdnsResult == null) {
                        L.i(logTag,
                                "supplement mdns lookup got nothing for " + task.serviceName);
                        return;
                    }
                    handleResolveSuccess(task, mdnsResult.info, mdnsResult.addresses,
                            dispatchId, "mdns", false);
                } catch (Throwable e) {
                    L.w(logTag,
                            "supplement mdns lookup failed for " + task.serviceName, e);
                } finally {
                    // Released in finally so every exit path, including exceptions, frees the
                    // lock.
                    if (multicastLock != null) {
                        multicastLock.release();
                    }
                }
            }
        });
    }

    /**
     * API 34+ path: registers a ServiceInfoCallback and submits a direct mDNS lookup for the same
     * attempt. The two sides share a completion counter, so the first current success delivers,
     * and failures retry only after both sides have completed without a delivery.
     */
    public final void resolveViaServiceInfoCallback(AddressFilter task) {
        Context appContext = ThingSmartNetWork.getAppContext();
        if (nsdManager == null) {
            nsdManager =
                    (android.net.nsd.NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        }
        // The lock belongs to the attempt token and is freed by the token, the timeout handler, or
        // the delayed release that the first success schedules.
        MulticastLockHolder multicastLock = acquireMulticastLock(appContext);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(task.serviceName);
        info.setServiceType(task.serviceType);
        int dispatchId = task.nextDispatchId();
        final ResolveAttemptToken attemptToken =
                new ResolveAttemptToken(task.serviceName, dispatchId, multicastLock);
        Message timeoutMessage =
                timeoutHandler.obtainMessage(MSG_RESOLVE_TIMEOUT, attemptToken);
        // Armed before registering; on expiry the handler releases the lock, unregisters the
        // callback and retries if the attempt is still current.
        timeoutHandler.sendMessageDelayed(timeoutMessage, resolveTimeoutMs);
        final AtomicInteger completions = new AtomicInteger(0);
        android.net.nsd.NsdManager.ServiceInfoCallback callback =
                new android.net.nsd.NsdManager.ServiceInfoCallback() {
                    @Override
                    public void onServiceInfoCallbackRegistrationFailed(int i) {
                        // Registration failure counts as the NSD side's one completion; the
                        // callback is already gone, so it is only dropped from the map.
                        serviceInfoCallbacks.remove(attemptToken);
                        onDirectResolveFailed("nsd", task, completions, dispatchId, attemptToken);
                    }

                    @Override
                    public void onServiceUpdated(NsdServiceInfo nsdServiceInfo) {
                        // The callback is unregistered at its first update so the platform stops
                        // reporting for this attempt; the result then goes through the shared
                        // completion logic.
                        unregisterServiceInfoCallback(attemptToken);
                        onDirectResolveSuccess("nsd", nsdServiceInfo, null, task, completions,
                                dispatchId, attemptToken);
                    }

                    @Override
                    public void onServiceLost() {
                        unregisterServiceInfoCallback(attemptToken);
                        onDirectResolveFailed("nsd", task, completions, dispatchId, attemptToken);
                    }

                    @Override
                    public void onServiceInfoCallbackUnregistered() {}
                };
        try {
            // Stored before registering so a callback that fires during registration can already
            // find and remove its entry.
            serviceInfoCallbacks.put(attemptToken, callback);
            // Runnable::run executes each callback directly on the thread NsdManager uses to
            // dispatch it.
            nsdManager.registerServiceInfoCallback(info, Runnable::run, callback);
        } catch (Throwable t) {
            L.w(logTag, "registerServiceInfoCallback failed", t);
            serviceInfoCallbacks.remove(attemptToken);
            // A registration that throws is treated like a registration failure so the counter can
            // still reach two.
            onDirectResolveFailed("nsd", task, completions, dispatchId, attemptToken);
        }
        try {
            // If the executor rejects the lookup, the mDNS side is reported as failed so the
            // counter can still reach two.
            mdnsExecutor.execute(
                    () -> directMdnsResolve(info, task, completions, dispatchId, attemptToken));
        } catch (Throwable t) {
            L.w(logTag, "submit direct mDNS resolve failed", t);
            onDirectResolveFailed("mdns", task, completions, dispatchId, attemptToken);
        }
    }

    /**
     * mDNS side of an API 34+ attempt; a null result or any exception counts as a failed
     * completion of this side.
     */
    public final void directMdnsResolve(
            NsdServiceInfo info,
            AddressFilter task,
            AtomicInteger completions,
            int dispatchId,
            ResolveAttemptToken attemptToken) {
        try {
            DirectResolveResult result = lookupMdns(info.getServiceName(), info.getServiceType());
            if (result == null) {
                onDirectResolveFailed("mdns", task, completions, dispatchId, attemptToken);
                return;
            }
            onDirectResolveSuccess(
                    "mdns", result.info, result.addresses, task, completions, dispatchId, attemptToken);
        } catch (Throwable t) {
            L.w(logTag, "directMdnsResolve failed", t);
            onDirectResolveFailed("mdns", task, completions, dispatchId, attemptToken);
        }
    }

    /**
     * Queries the full instance name with the shared client and converts the instance whose name
     * matches; null on empty input, no match, or a failed conversion. Example: instance ABC and
     * type _matter._tcp give the query name ABC._matter._tcp.local.
     */
    public final DirectResolveResult lookupMdns(String instanceName, String serviceName)
            throws IOException {
        if (TextUtils.isEmpty(instanceName) || TextUtils.isEmpty(serviceName)) {
            return null;
        }
        // Called before the client is created so the wait option is set before the first lookup
        // uses the library.
        configureMdnsResolveWait();
        if (mdnsService == null) {
            synchronized (this) {
                if (mdnsService == null) {
                    mdnsService = new MulticastDNSService();
                }
            }
        }
        // A trailing dot is added only when missing, so _matter._tcp and _matter._tcp. produce the
        // same query name.
        String type = serviceName.endsWith(".") ? serviceName : (serviceName + ".");
        Lookup lookup = new Lookup(instanceName + "." + type + "local.", 255, 1);
        lookup.setQuerier(mdnsService.getQuerier());
        ServiceInstance match =
                ServiceInstanceUtils.findInstanceByName(lookup.lookupServices(), instanceName);
        if (match == null) {
            return null;
        }
        NsdServiceInfo nsdServiceInfo = ServiceInstanceUtils.toNsdServiceInfo(match);
        if (nsdServiceInfo == null) {
            return null;
        }
        DirectResolveResult result = new DirectResolveResult();
        result.info = nsdServiceInfo;
        // Addresses come straight from the matched instance; collectAddresses later merges them
        // with the host fields of the converted info.
        result.addresses = match.getAddresses();
        return result;
    }

    /**
     * A stale result frees the lock and is dropped. Otherwise the first completion schedules the
     * lock release 10 s later and unregisters the NSD callback, while a second completion releases
     * the lock at once; either way the result goes through handleResolvedInfo, which retries on a
     * bad result.
     */
    public final void onDirectResolveSuccess(
            String source,
            NsdServiceInfo nsdServiceInfo,
            InetAddress[] addresses,
            AddressFilter task,
            AtomicInteger completions,
            int dispatchId,
            ResolveAttemptToken attemptToken) {
        if (!task.isDispatchCurrent(dispatchId)) {
            L.i(logTag, "directResolveSuccess ignored: stale attempt " + attemptToken);
            attemptToken.releaseLock();
            return;
        }
        L.i(
                logTag,
                "directResolveSuccess from: " + source + " serviceName: " + task.serviceName);
        int count = completions.incrementAndGet();
        // Cancelled on any current success, so a later failure of the other side cannot set off
        // the timeout retry.
        timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, attemptToken);
        // A count of 2 means the other side has already finished, so nothing else of this attempt
        // needs the lock.
        if (count >= 2) {
            attemptToken.releaseLock();
        } else {
            MulticastLockHolder multicastLock = attemptToken.lock;
            if (multicastLock != null) {
                multicastLock.scheduleRelease();
            }
            unregisterServiceInfoCallback(attemptToken);
        }
        handleResolvedInfo(task, nsdServiceInfo, addresses, dispatchId, source);
    }

    /**
     * A single failure waits for the other side or the timeout; only the second completion acts.
     * Example: NSD lost makes 1, an mDNS null makes 2, and with nothing delivered the timeout is
     * cancelled, the lock freed and a retry tagged direct_failed_mdns started.
     */
    public final void onDirectResolveFailed(
            String source,
            AddressFilter task,
            AtomicInteger completions,
            int dispatchId,
            ResolveAttemptToken attemptToken) {
        if (!isCurrentAttempt(task.serviceName, task, dispatchId)) {
            L.i(logTag, "directResolveFailed ignored: stale attempt " + attemptToken);
            attemptToken.releaseLock();
            return;
        }
        L.w(logTag, "directResolveFailed from: " + source + " serviceName: " + task.serviceName);
        int count = completions.incrementAndGet();
        // Counts other than 2 return, so a first failure and any completions beyond the second
        // never retry.
        if (count != 2) {
            return;
        }
        // When the other side already delivered, the attempt succeeded and only the lock is freed.
        if (task.hasDelivered()) {
            attemptToken.releaseLock();
            return;
        }
        timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, attemptToken);
        attemptToken.releaseLock();
        retryResolve(task, dispatchId, "direct_failed_" + source);
    }

    /**
     * Current means the task is non-null, is still the one mapped to the name, and its latest
     * dispatch id equals the given one.
     */
    public final boolean isCurrentAttempt(String serviceName, AddressFilter task, int dispatchId) {
        return task != null
                && pendingTasks.get(serviceName) == task
                && task.isDispatchCurrent(dispatchId);
    }

    /**
     * Removing from the map first means a second call for the same token finds nothing and
     * returns; the platform's IllegalArgumentException for an unknown callback is only logged.
     */
    private void unregisterServiceInfoCallback(ResolveAttemptToken attemptToken) {
        NsdManager.ServiceInfoCallback callback = serviceInfoCallbacks.remove(attemptToken);
        if (callback == null || nsdManager == null) {
            return;
        }
        try {
            nsdManager.unregisterServiceInfoCallback(callback);
        } catch (IllegalArgumentException e) {
            L.w(logTag, "unregisterServiceInfoCallback: " + e.getMessage());
        }
    }

    /**
     * Retries a current attempt through the same path as the first attempt for the API level while
     * retries remain; with none left the task is dropped and MdnsResolveCallback callers get
     * onResolveFailed.
     */
    public final void retryResolve(AddressFilter task, int dispatchId, String source) {
        if (!isCurrentAttempt(task.serviceName, task, dispatchId)) {
            L.i(logTag, "retryResolve ignored: stale task " + task.serviceName
                    + " reason: " + source);
            return;
        }
        int remainingBeforeUse = task.remainingRetries();
        if (remainingBeforeUse < 1) {
            L.i(
                    logTag,
                    "retryResolve give up: "
                            + task.serviceName
                            + " reason: "
                            + source);
            // remove(name, task) succeeds only for the task still mapped to the name, so a
            // replaced task never reports failure; callbacks of other types get no failure call.
            if (pendingTasks.remove(task.serviceName, task)
                    && task.callback instanceof MdnsResolveCallback) {
                ((MdnsResolveCallback) task.callback)
                        .onResolveFailed(task.serviceName, task.serviceType);
            }
            return;
        }
        L.i(
                logTag,
                "retryResolve retry "
                        + remainingBeforeUse
                        + " for "
                        + task.serviceName
                        + " reason: "
                        + source);
        if (Build.VERSION.SDK_INT >= 34) {
            resolveViaServiceInfoCallback(task);
            return;
        }
        // Below API 34 a connected service gets the new attempt right away; a RemoteException or
        // no connection falls through to queueing the name at the front, after starting the
        // service when not connected.
        if (serviceConnected && nsdResolveService != null) {
            try {
                dispatchToService(nsdResolveService, task);
                return;
            } catch (RemoteException e) {
                L.w(logTag, "retryResolve dispatch failed", e);
            }
        } else {
            startNsdService(ThingSmartNetWork.getAppContext());
        }
        resolveQueue.remove(task.serviceName);
        resolveQueue.addFirst(task.serviceName);
    }

    /**
     * Consumes a pending device report whose serviceName matches: its primary and fallback IPs,
     * sorted by priority, become the result, which is cached for reuse and delivered
     * asynchronously. When neither IP parses, false lets normal resolution continue.
     */
    public final boolean tryDeviceReport(
            String serviceName,
            String matchServiceType,
            long providerId,
            long maxTimeoutMs,
            ChipMdnsCallback callback) {
        DeviceReportBean deviceReportBean = DeviceReportRegistry.getInstance().pendingReport;
        if (deviceReportBean == null || !TextUtils.equals(serviceName, deviceReportBean.serviceName)) {
            return false;
        }
        List<InetAddress> usableAddresses = new ArrayList<>();
        addIpLiteral(usableAddresses, deviceReportBean.ipAddress);
        addIpLiteral(usableAddresses, deviceReportBean.fallbackIpAddress);
        int devicePort = deviceReportBean.port;
        // Cleared once read and before the empty check, so a report serves at most one resolve
        // even when its addresses are unusable.
        DeviceReportRegistry.getInstance().pendingReport = null;
        List<InetAddress> sortedAddresses = MatterNetworkUtils.sortByPriority(usableAddresses);
        if (sortedAddresses.isEmpty()) {
            return false;
        }
        L.i(logTag, "use device ip '" + sortedAddresses + "' directly.");
        NsdServiceInfo nsdServiceInfo1 = new NsdServiceInfo();
        nsdServiceInfo1.setServiceName(serviceName);
        nsdServiceInfo1.setServiceType(matchServiceType);
        nsdServiceInfo1.setPort(devicePort);
        // TXT attributes come from the last stored resolve of this name, else from the defaults.
        applyDefaultAttributes(nsdServiceInfo1, serviceName);
        // The host field takes the highest-priority address; the full sorted list still goes to
        // the cache and to delivery.
        nsdServiceInfo1.setHost(sortedAddresses.get(0));
        // This task is never put into pendingTasks, so no timeout or retry exists for it.
        AddressFilter resolveTaskBean1 = createResolveTask(
                serviceName, matchServiceType, providerId, maxTimeoutMs, callback);
        resolvedCache.put(
                MatterNetworkUtils.buildScopedKey(serviceName, matchServiceType),
                new CachedService(nsdServiceInfo1, sortedAddresses, SystemClock.elapsedRealtime()));
        deliverAsync(resolveTaskBean1, nsdServiceInfo1, sortedAddresses, "device-report");
        return true;
    }

    /**
     * Uses a location added through addSharedDevice less than 600 000 ms ago. The IP string goes
     * through InetAddress.getByName and collectAddresses, which rescopes and sorts it; an
     * unparsable IP or an empty list returns false so the normal resolve runs.
     */
    public final boolean trySharedDeviceMatch(
            String serviceName,
            String matchServiceType,
            long providerId,
            long maxTimeoutMs,
            ChipMdnsCallback callback) {
        SharedDeviceLocation sharedDeviceLocation = sharedDevices.get(serviceName);
        if (sharedDeviceLocation == null
                || SystemClock.elapsedRealtime() - sharedDeviceLocation.timestamp
                >= 600000L) {
            return false;
        }
        L.i(
                logTag,
                "match shared device, use device ip '"
                        + sharedDeviceLocation.networkLocation.getIpAddress()
                        + "' directly.");
        NsdServiceInfo nsdServiceInfo1 = new NsdServiceInfo();
        nsdServiceInfo1.setServiceName(serviceName);
        nsdServiceInfo1.setServiceType(matchServiceType);
        try {
            nsdServiceInfo1.setPort(sharedDeviceLocation.networkLocation.getPort());
            applyDefaultAttributes(nsdServiceInfo1, serviceName);
            InetAddress hostAddress = InetAddress.getByName(sharedDeviceLocation.networkLocation.getIpAddress());
            nsdServiceInfo1.setHost(hostAddress);

            // An empty list here means the location yields no usable address, and the normal
            // resolve takes over.
            List<InetAddress> sortedAddresses = collectAddresses(nsdServiceInfo1, null);
            if (sortedAddresses.isEmpty()) {
                L.w(logTag, "shared device ip unusable, continue resolve");
                return false;
            }

            AddressFilter resolveTaskBean1 = createResolveTask(
                    serviceName, matchServiceType, providerId, maxTimeoutMs, callback);
            resolvedCache.put(
                    MatterNetworkUtils.buildScopedKey(serviceName, matchServiceType),
                    new CachedService(nsdServiceInfo1, sortedAddresses, SystemClock.elapsedRealtime()));
            deliverAsync(resolveTaskBean1, nsdServiceInfo1, sortedAddresses, "shared-device");
        } catch (UnknownHostException e) {
            L.w(logTag, "setHost error, continue resolve");
            return false;
        }
        return true;
    }

    /**
     * Reuses a result cached within 90 s, only for types where isNotCommissionerService is true;
     * other types always resolve afresh. An empty cached list is removed, and an alias-type entry
     * is removed on use, so it serves one reuse.
     */
    public final boolean tryCachedResolve(
            String serviceName,
            String matchServiceType,
            long providerId,
            long maxTimeoutMs,
            ChipMdnsCallback callback) {
        if (!MatterNetworkUtils.isNotCommissionerService(matchServiceType)) {
            L.i(logTag, "The service is matter udp, should resolve every time.");
            return false;
        }
        String cacheKey = MatterNetworkUtils.buildScopedKey(serviceName, matchServiceType);
        CachedService cachedService = resolvedCache.get(cacheKey);
        // isRecentlyResolved also removes an expired entry, e.g. one stored 100 s ago.
        if (cachedService == null || !isRecentlyResolved(serviceName, matchServiceType)) {
            return false;
        }
        List<InetAddress> cachedAddresses = cachedService.addresses;
        if (cachedAddresses.isEmpty()) {
            resolvedCache.remove(cacheKey);
            return false;
        }
        // Removed before delivery, so the next resolve for this alias type goes to the network.
        if (MatterNetworkUtils.isMatterServiceAlias(matchServiceType)) {
            resolvedCache.remove(cacheKey);
        }
        AddressFilter cacheTask = createResolveTask(
                serviceName, matchServiceType, providerId, maxTimeoutMs, callback);
        deliverAsync(cacheTask, cachedService.info, cachedAddresses, "cache");
        return true;
    }

    /**
     * Recent means under 90 000 ms since storing: at 89 999 ms the entry is kept and true
     * returned, at 90 000 ms it is removed and false returned.
     */
    public final boolean isRecentlyResolved(String serviceName, String serviceType) {
        String cacheKey = MatterNetworkUtils.buildScopedKey(serviceName, serviceType);
        CachedService cache = resolvedCache.get(cacheKey);
        if (cache == null) {
            return false;
        }
        long deltaTime = SystemClock.elapsedRealtime() - cache.timestamp;
        if (deltaTime < resolvedReuseWindowMs) {
            return true;
        }
        L.i(
                logTag,
                "The service has been resolved more than "
                        + (resolvedReuseWindowMs / 1000L)
                        + " seconds, remove it.");
        resolvedCache.remove(cacheKey);
        return false;
    }

    /**
     * Queues deliverResolved on the single delivery thread; used by the shortcut paths, whose
     * tasks have no dispatch to check.
     */
    public final void deliverAsync(
            AddressFilter task, NsdServiceInfo entity, List<InetAddress> addresses,
            String source) {
        deliveryExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        deliverResolved(task, entity, addresses, source);
                    }
                });
    }

    /**
     * Idempotent through serviceStopped. The mDNS client is closed and the bound service is
     * unbound and stopped. A later startNsdService() clears serviceStopped again.
     */
    public void onDestroy() {
        if (serviceStopped) {
            L.i(logTag, "onDestroy() already stop.");
            return;
        }
        L.i(logTag, "onDestroy() called.");
        serviceStopped = true;
        // Caches and failure marks go first; clear() then cancels timers, callbacks and locks and
        // drops queued names, tasks, peers and shared devices.
        resolvedCache.clear();
        resolvedRecords.clear();
        failedAddressTimes.clear();

        clear();
        // Closing errors are ignored; the field is nulled so the next lookupMdns creates a new
        // client.
        if (mdnsService != null) {
            try {
                mdnsService.close();
            } catch (IOException ignored) {
            }
            mdnsService = null;
        }
        try {
            // clear() has already emptied the queue, so the sentinel is the next item a blocked
            // loop takes, after which it sees serviceStopped and exits.
            resolveQueue.offer(stopCommand);
        } catch (Throwable e) {
            L.w(logTag, "onDestroy queue wakeup", e);
        }

        Context context = ThingSmartNetWork.getAppContext();
        try {
            // unbindService throws IllegalArgumentException when not bound; that is logged and
            // shutdown continues.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            L.w(logTag, "unbindService: " + e.getMessage());
        }
        // Reset by hand because an explicit unbind does not invoke onServiceDisconnected.
        serviceConnected = false;
        nsdResolveService = null;
        Intent serviceIntent = new Intent(context, NsdResolveService.class);
        serviceIntent.setAction(intentAction);
        serviceIntent.addCategory(intentCategory);
        try {
            context.stopService(serviceIntent);
        } catch (Throwable e) {
            L.w(logTag, "stopService", e);
        }
    }

    /**
     * Cancels every pending timeout and delayed lock release on the handler, unregisters all API
     * 34+ callbacks, releases held multicast locks, and drops queued names, pending tasks, peer
     * addresses and shared devices; the result caches are left to onDestroy.
     */
    public void clear() {
        L.i(logTag, "clear() called.");
        timeoutHandler.removeCallbacksAndMessages(null);
        // Iterating the key set while unregisterServiceInfoCallback removes entries is allowed for
        // a ConcurrentHashMap.
        for (ResolveAttemptToken attemptToken : serviceInfoCallbacks.keySet()) {
            unregisterServiceInfoCallback(attemptToken);
        }
        releaseMulticastLocks();
        resolveQueue.clear();
        pendingTasks.clear();
        peerAddresses.clear();
        clearSharedDevices();
    }

    /**
     * Forgets a service after a failure: cache entries whose key equals or is prefixed by the name
     * are removed, the last delivered _matter._tcp address is marked failed for 120 s, that record
     * is removed, and a pending report for the name is discarded.
     */
    public void invalidateResolved(String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {
            return;
        }
        boolean removed = false;
        Iterator<Map.Entry<String, CachedService>> iterator = resolvedCache.entrySet().iterator();
        while (iterator.hasNext()) {
            if (MatterNetworkUtils.isSameOrPrefixedBy(iterator.next().getKey(), serviceName)) {
                iterator.remove();
                removed = true;
            }
        }
        // Must run before the record is removed, because markAddressesFailed reads the address
        // from that record.
        markAddressesFailed(serviceName);
        resolvedRecords.remove(
                MatterNetworkUtils.buildScopedKey(serviceName, "_matter._tcp"));
        DeviceReportBean report = DeviceReportRegistry.getInstance().pendingReport;
        if (report != null && TextUtils.equals(serviceName, report.serviceName)) {
            DeviceReportRegistry.getInstance().pendingReport = null;
        }
        L.i(logTag, "invalidateResolved '" + serviceName + "', cacheRemoved=" + removed);
    }

    public final void handleNsdResolved(
            AddressFilter task, NsdServiceInfo serviceInfo, int dispatchId) {
        // Results from the bound service carry no extra addresses and retry on a name mismatch or
        // an empty address list.
        handleResolveSuccess(task, serviceInfo, null, dispatchId, "nsd", true);
    }

    public final void handleResolvedInfo(
            AddressFilter task, NsdServiceInfo info, InetAddress[] addresses, int dispatchId,
            String source) {
        handleResolveSuccess(task, info, addresses, dispatchId, source, true);
    }

    /**
     * Validates a result for the current attempt: a name mismatch or no address retries when
     * allowed and nothing was delivered yet. Otherwise it delivers synchronously on the calling
     * thread and then stores the result.
     */
    public final void handleResolveSuccess(
            AddressFilter task,
            NsdServiceInfo info,
            InetAddress[] addresses,
            int dispatchId,
            String source,
            boolean retryOnInvalidResult) {
        if (task == null || info == null) {
            return;
        }
        if (!task.isDispatchCurrent(dispatchId)) {
            L.i(logTag, "handleResolveSuccess ignored: stale attempt serviceName = "
                    + task.serviceName + ", dispatchId = " + dispatchId
                    + ", from = " + source);
            return;
        }
        String resolvedServiceName = info.getServiceName();
        // The comparison ignores case and also accepts a blank resolved name.
        if (!MatterNetworkUtils.matchesIgnoreCaseOrBlank(task.serviceName, resolvedServiceName)) {
            L.w(
                    logTag,
                    "resolve result mismatch, discard: requested = "
                            + task.serviceName
                            + ", resolved = "
                            + resolvedServiceName
                            + ", from = "
                            + source);
            if (retryOnInvalidResult && !task.hasDelivered()) {
                retryResolve(task, dispatchId, "name_mismatch_" + source);
            }
            return;
        }
        List<InetAddress> addresses1 = collectAddresses(info, addresses);
        if (addresses1.isEmpty()) {
            L.e(logTag, "thing_matter Resolved, host is empty. from = " + source);
            if (retryOnInvalidResult && !task.hasDelivered()) {
                retryResolve(task, dispatchId, "host_empty_" + source);
            }
            return;
        }
        // Captured before this delivery, so merging happens only when an earlier result of the
        // task was already delivered, e.g. the NSD answer arriving after the mDNS supplement.
        boolean mergeCachedAddresses = task.hasDelivered();
        // A single-use task leaves pendingTasks before delivery, so later timeouts and failures of
        // it count as stale.
        if (task.isSingleUse()) {
            pendingTasks.remove(task.serviceName, task);
        }
        deliverResolved(task, info, addresses1, source);
        storeResolved(task, info, addresses1, mergeCachedAddresses);
    }

    /**
     * Merges API 34+ host addresses, the single host and any extra addresses in that order,
     * rescopes unscoped link-local IPv6 entries, and returns the priority-sorted result; this
     * method itself does no duplicate check.
     */
    public final List<InetAddress> collectAddresses(
            NsdServiceInfo info, InetAddress[] extraAddresses) {
        List<InetAddress> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 34) {
            List<InetAddress> hostAddresses = info.getHostAddresses();
            if (hostAddresses != null) {
                out.addAll(hostAddresses);
            }
        }
        InetAddress host = info.getHost();
        if (host != null) {
            out.add(host);
        }
        if (extraAddresses != null) {
            out.addAll(Arrays.asList(extraAddresses));
        }
        List<InetAddress> scoped = new ArrayList<>(out.size());
        for (InetAddress address : out) {
            scoped.add(rescopeLinkLocal(address));
        }
        return MatterNetworkUtils.sortByPriority(scoped);
    }

    /**
     * 仅当只有一条可用多播网卡时提升作用域，避免多网卡时选错接口。
     */
    public final InetAddress rescopeLinkLocal(InetAddress address) {
        if (!(address instanceof Inet6Address)) {
            return address;
        }
        Inet6Address v6 = (Inet6Address) address;
        // Only an IPv6 link-local address without scope id or interface needs rescoping;
        // everything else is returned unchanged.
        if (!v6.isLinkLocalAddress()
                || v6.getScopeId() != 0
                || v6.getScopedInterface() != null) {
            return address;
        }
        NetworkInterface ni = findMulticastInterface();
        if (ni == null) {
            return address;
        }
        try {
            // Rebuilds the same address bytes bound to the chosen interface; a null host name is
            // allowed, and any failure returns the original address.
            return Inet6Address.getByAddress(null, v6.getAddress(), ni);
        } catch (java.net.UnknownHostException e) {
            L.w(logTag, "rescopeLinkLocal failed for " + address, e);
            return address;
        }
    }

    /**
     * Returns the only interface that is up, not loopback, supports multicast and has a
     * non-link-local IPv4 address, skipping names starting with rmnet or dummy. With two or more
     * candidates it returns null and caches nothing; with exactly one it caches it.
     */
    public final NetworkInterface findMulticastInterface() {
        NetworkInterface cached = multicastInterface;
        if (cached != null) {
            try {
                if (cached.isUp()) {
                    return cached;
                }
            } catch (SocketException ignored) {
            }
            multicastInterface = null;
        }
        try {
            NetworkInterface multicastIf = null;
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                String name = ni.getName();
                if (name == null
                        || name.startsWith("rmnet")
                        || name.startsWith("dummy")
                        || !ni.isUp()
                        || ni.isLoopback()
                        || !ni.supportsMulticast()
                        || !hasIpv4Address(ni)) {
                    continue;
                }
                if (multicastIf != null) {
                    L.i(logTag, "multiple multicast interfaces ("
                            + multicastIf.getName() + ", " + name
                            + "), skip link-local rescope.");
                    return null;
                }
                multicastIf = ni;
            }
            multicastInterface = multicastIf;
            return multicastIf;
        } catch (SocketException e) {
            L.w(logTag, "findUniqueMulticastInterface failed", e);
            return null;
        }
    }

    /**
     * True for any IPv4 address that is neither loopback nor link-local, so an interface holding
     * only a 169.254.x.x address does not count.
     */
    public final boolean hasIpv4Address(NetworkInterface ni) {
        for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements(); ) {
            InetAddress address = addresses.nextElement();
            if (address instanceof Inet4Address
                    && !address.isLoopbackAddress()
                    && !address.isLinkLocalAddress()) {
                return true;
            }
        }
        return false;
    }

    /** dnsjava 默认 500ms 超出 CHIP 的 200ms lookup 窗口，通过反射调小 mdns_resolve_wait。 */
    public final void configureMdnsResolveWait() {
        if (mdnsWaitConfigured) {
            return;
        }
        try {
            Class<?> options = Class.forName("org.xbill.DNS.Options");
            Method set = options.getMethod("set", String.class, String.class);
            set.setAccessible(true);
            set.invoke(null, "mdns_resolve_wait", String.valueOf(mdnsResolveWaitMs));
            // Marked only after invoke returns, so a failure goes through the catch instead.
            mdnsWaitConfigured = true;
            L.i(logTag, "mdns_resolve_wait 设为 " + mdnsResolveWaitMs + "ms（要挤进 CHIP 的 200ms lookup 窗口）");
        } catch (Throwable t) {
            L.w(logTag, "设置 mdns_resolve_wait 失败，沿用默认 500ms", t);
            // Also set on failure, so the reflective attempt is not repeated on every lookup.
            mdnsWaitConfigured = true;
        }
    }

    /**
     * Drops addresses the task excludes, lets selectFilteredAddresses choose candidates, and calls
     * handleServiceResolve once per remaining candidate. When none remain nothing is called and
     * neither record nor peer table changes.
     */
    public final void deliverResolved(
            AddressFilter task, NsdServiceInfo result, List<InetAddress> addresses,
            String source) {
        String host = resolvedHostName(result, addresses);
        int port = result.getPort();
        Map<String, byte[]> attrs = result.getAttributes();
        List<InetAddress> preferredAddresses =
                MatterNetworkUtils.excludeHosts(addresses, task.excludedAddresses());
        // A size difference means some addresses were excluded; it only triggers a log.
        if (preferredAddresses.size() != addresses.size()) {
            L.i(
                    logTag,
                    "skip previously used address for "
                            + task.serviceName
                            + ": all = "
                            + addresses
                            + ", preferred = "
                            + preferredAddresses);
        }
        List<InetAddress> deliveryCandidates = MatterNetworkUtils.selectFilteredAddresses(task.serviceType, preferredAddresses, task, deliveryDedupeWindowMs);
        if (deliveryCandidates.isEmpty()) {
            L.i(
                    logTag,
                    "nothing new to deliver for "
                            + task.serviceName
                            + " from "
                            + source
                            + ", candidates = "
                            + addresses);
            return;
        }
        // The record keeps the best candidate, while the peer score is computed over all resolved
        // addresses, excluded ones included.
        updateResolvedRecord(task, deliveryCandidates);
        updatePeerAddress(task, addresses, port);
        for (InetAddress address : deliveryCandidates) {
            String addrStr = address.getHostAddress();
            L.i(
                    logTag,
                    "thing_matter Resolved service success \ud83d\ude04'"
                            + task.serviceName
                            + "' to "
                            + addrStr
                            + " (from "
                            + source
                            + ", score "
                            + MatterNetworkUtils.getAddressPriority(address)
                            + ")");
            // Each candidate gets its own callback with the same host name, port and raw attribute
            // bytes.
            task.callback.handleServiceResolve(
                    task.serviceName,
                    task.serviceType,
                    host,
                    addrStr,
                    port,
                    attrs,
                    task.priority,
                    task.ttl);
        }
    }

    /**
     * Prefers the host's name, which getHostName may obtain by a reverse lookup; without a host it
     * uses the first address literal, or an empty string when the list is empty.
     */
    public final String resolvedHostName(NsdServiceInfo result, List<InetAddress> addresses) {
        InetAddress host = result.getHost();
        if (host != null) {
            return host.getHostName();
        }
        if (addresses.isEmpty()) {
            return "";
        }
        return addresses.get(0).getHostAddress();
    }

    /**
     * Caches the delivered addresses under the scoped key with a fresh timestamp; when merging,
     * new and old lists are combined and re-sorted, e.g. a new [A] over a cached [B] stores
     * sortByPriority([A, B]).
     */
    public final void storeResolved(
            AddressFilter task, NsdServiceInfo info, List<InetAddress> addresses,
            boolean mergeCachedAddresses) {
        String key = MatterNetworkUtils.buildScopedKey(task.serviceName, task.serviceType);
        List<InetAddress> cachedAddresses = addresses;
        if (mergeCachedAddresses) {
            CachedService old = resolvedCache.get(key);
            if (old != null && !old.addresses.isEmpty()) {
                List<InetAddress> combined = new ArrayList<>(cachedAddresses);
                combined.addAll(old.addresses);
                cachedAddresses = MatterNetworkUtils.sortByPriority(combined);
            }
        }
        resolvedCache.put(
                key,
                new CachedService(info, cachedAddresses, SystemClock.elapsedRealtime()));
        // Attributes are cached by service name alone, so later synthetic results for the name
        // reuse them whatever the type.
        cacheAttributes(task.serviceName, info);
    }

    /**
     * Keeps string copies of the TXT attributes; a null value becomes an empty string, which
     * attributeOrDefault later replaces with its default. Empty or missing attributes leave the
     * previous copy in place.
     */
    public final void cacheAttributes(String serviceName, NsdServiceInfo info) {
        if (TextUtils.isEmpty(serviceName) || info == null) {
            return;
        }
        Map<String, byte[]> rawAttrs = info.getAttributes();
        if (rawAttrs == null || rawAttrs.isEmpty()) {
            return;
        }
        Map<String, String> stringAttrs = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : rawAttrs.entrySet()) {
            byte[] value = entry.getValue();
            stringAttrs.put(
                    entry.getKey(),
                    value == null ? "" : new String(value, StandardCharsets.UTF_8));
        }
        resolvedAttributes.put(serviceName, stringAttrs);
    }

    /**
     * Sets the four keys SII, SAI, SAT and T, taking cached non-empty values first. Example: with
     * nothing cached, SII and SAI become 2000, SAT 30000 and T 1.
     */
    public final void applyDefaultAttributes(NsdServiceInfo info, String serviceName) {
        Map<String, String> attrs = resolvedAttributes.get(serviceName);
        info.setAttribute("SII", attributeOrDefault(attrs, "SII", defaultSii));
        info.setAttribute("SAI", attributeOrDefault(attrs, "SAI", defaultSai));
        info.setAttribute("SAT", attributeOrDefault(attrs, "SAT", defaultSat));
        info.setAttribute("T", attributeOrDefault(attrs, "T", String.valueOf(defaultTxtValue)));
    }

    public final String attributeOrDefault(
            Map<String, String> attrs, String key, String defaultValue) {
        if (attrs != null) {
            String value = attrs.get(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Adds the parsed address; empty input is skipped and an unresolvable string only logged.
     * getByName also accepts host names, which it would look up.
     */
    public final void addIpLiteral(List<InetAddress> out, String ip) {
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        try {
            out.add(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            L.w(logTag, "ignore unusable ip literal: " + ip);
        }
    }

    /**
     * Creates a new reference-counted lock per call, acquires it and tracks its holder; any
     * failure returns null, which every caller here handles.
     */
    public final MulticastLockHolder acquireMulticastLock(Context context) {
        try {
            WifiManager wifiManager = (WifiManager)
                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                L.w(logTag, "acquireMulticastLock failed: WifiManager is null");
                return null;
            }
            WifiManager.MulticastLock lock =
                    wifiManager.createMulticastLock("NsdResolverMulticastLock");
            lock.setReferenceCounted(true);
            MulticastLockHolder holder = new MulticastLockHolder(lock);
            // Acquire and tracking happen together under lockMonitor, so releaseMulticastLocks
            // cannot snapshot between them and miss this lock.
            synchronized (lockMonitor) {
                lock.acquire();
                activeMulticastLocks.add(holder);
            }
            return holder;
        } catch (Throwable t) {
            L.w(logTag, "acquireMulticastLock failed", t);
            return null;
        }
    }

    /**
     * Snapshot and clear under lockMonitor, then release outside it; each holder also removes
     * itself from the set, which has no effect after the clear.
     */
    public final void releaseMulticastLocks() {
        List<MulticastLockHolder> locks;
        synchronized (lockMonitor) {
            locks = new ArrayList<>(activeMulticastLocks);
            activeMulticastLocks.clear();
        }
        for (MulticastLockHolder holder : locks) {
            holder.release();
        }
    }

    /**
     * Marks each address of this name's _matter._tcp record as failed now; createResolveTask then
     * excludes them for 120 s. Nothing happens without a record or with an empty one.
     */
    public void markAddressesFailed(String instanceName) {
        if (TextUtils.isEmpty(instanceName)) {
            return;
        }
        String recordKey = MatterNetworkUtils.buildScopedKey(
                instanceName, "_matter._tcp");
        ResolvedRecord record = resolvedRecords.get(recordKey);
        if (record == null || record.addressKeys.isEmpty()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (String address : record.addressKeys) {
            failedAddressTimes.put(address, now);
            L.i(logTag, "标记地址失败（" + (negativeCacheMs / 1000) + "s 内降级）: "
                    + address + " for " + instanceName);
        }
    }

    /**
     * Addresses marked within negativeCacheMs of now, as selected by collectFreshKeys.
     */
    public final Set<String> recentFailedAddresses() {
        return MatterNetworkUtils.collectFreshKeys(
                failedAddressTimes, SystemClock.elapsedRealtime(), negativeCacheMs);
    }

    /**
     * Picks the address with the highest type-match score against the multicast interface's
     * addresses and stores it without a zone suffix; a fresh entry is replaced only when
     * isAllowedOrBetter permits, given whether the same task stored it. Example: fe80::1%wlan0 is
     * stored as fe80::1.
     */
    public final void updatePeerAddress(
            AddressFilter task, List<InetAddress> addresses, int port) {
        if (!MatterNetworkUtils.isMatterService(task.serviceType)
                || addresses == null || addresses.isEmpty()) {
            return;
        }
        List<InetAddress> localIps = localAddresses();
        int best = 0;
        InetAddress bestInet = null;
        for (InetAddress addr : addresses) {
            int score = MatterNetworkUtils.getAddressTypeMatched(addr, localIps);
            // Strictly greater, so the first of equal scores wins and an address scoring 0 never
            // qualifies.
            if (score > best) {
                best = score;
                bestInet = addr;
            }
        }
        if (bestInet == null) {
            return;
        }
        String host = bestInet.getHostAddress();
        if (host == null) {
            return;
        }
        int localScope = host.indexOf('%');
        if (localScope > 0) {
            host = host.substring(0, localScope);
        }
        long now = SystemClock.elapsedRealtime();
        // Read, compare and write happen under a lock on the map, so two deliveries for the same
        // name cannot interleave.
        synchronized (peerAddresses) {
            PeerAddress current = peerAddresses.get(normalizeKey(task.serviceName));
            if (current != null && now - current.timestamp <= peerAddressTtlMs) {
                boolean sameRound = current.owner == task;
                if (!MatterNetworkUtils.isAllowedOrBetter(
                        sameRound, current.score, best)) {
                    L.i(logTag, "peer usable address for " + task.serviceName
                            + " keeps " + current.host
                            + " (score " + current.score
                            + "), ignoring " + host + " (score " + best + ")");
                    return;
                }
            }
            peerAddresses.put(
                    normalizeKey(task.serviceName), new PeerAddress(host, port, best, task, now));
        }
        L.i(logTag, "peer usable address for " + task.serviceName
                + ": " + host + ":" + port + " (score " + best + ")");
    }

    /**
     * Case-insensitive lookup; an expired entry is removed with remove(key, value), which leaves a
     * newer entry stored concurrently in place.
     */
    public com.calverex.sdk.matter.discover.nsd.NsdResolver.PeerAddress getPeerAddress(
            String instanceName) {
        if (instanceName == null) {
            return null;
        }
        String key = normalizeKey(instanceName);
        PeerAddress peer = peerAddresses.get(key);
        if (peer == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() - peer.timestamp > peerAddressTtlMs) {
            peerAddresses.remove(key, peer);
            return null;
        }
        return peer;
    }

    /**
     * Upper-cased with Locale.US so keys do not depend on the device locale; null maps to the
     * empty key.
     */
    public static String normalizeKey(String value) {
        return value == null ? "" : value.toUpperCase(Locale.US);
    }

    /**
     * Addresses of the single multicast interface, or an empty list when there is none or reading
     * fails; the scoring then works with that empty list.
     */
    public final List<InetAddress> localAddresses() {
        try {
            NetworkInterface ni = findMulticastInterface();
            if (ni == null) {
                return Collections.emptyList();
            }
            return Collections.list(ni.getInetAddresses());
        } catch (Throwable t) {
            L.w(logTag, "localAddressesForPrefixMatch failed", t);
            return Collections.emptyList();
        }
    }

    /**
     * Keeps one best address per Matter name and type. A new task takes over the record; the same
     * task passes its earlier address to getAddressUnlessExcluded, and a null answer leaves the
     * record unchanged. The timestamp drives the 60 s exclusion in createResolveTask.
     */
    public final void updateResolvedRecord(AddressFilter task, List<InetAddress> addresses) {
        if (!MatterNetworkUtils.isMatterServiceType(task.serviceType) || addresses.isEmpty()) {
            return;
        }
        String recordKey = MatterNetworkUtils.buildScopedKey(task.serviceName, task.serviceType);
        // Synchronized on the map so get-or-create and the update are atomic against other
        // deliveries.
        synchronized (resolvedRecords) {
            ResolvedRecord record = resolvedRecords.get(recordKey);
            if (record == null) {
                record = new ResolvedRecord();
                resolvedRecords.put(recordKey, record);
            }
            InetAddress best = MatterNetworkUtils.getBestAddress(addresses);
            if (record.owner == task) {
                best = MatterNetworkUtils.getAddressUnlessExcluded(record.addressKeys, best);
            } else {
                record.owner = task;
            }
            if (best == null) {
                return;
            }
            String addressKey = best.getHostAddress();
            if (addressKey == null) {
                return;
            }
            record.addressKeys = Collections.singleton(addressKey);
            record.timestamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Identifies one dispatch by object identity, since equals is not overridden: it is the
     * timeout message payload and the callback map key, and carries the attempt's multicast lock
     * if any.
     */
    public static class ResolveAttemptToken {
        public final String serviceName;
        public final int dispatchId;
        public final MulticastLockHolder lock;

        public ResolveAttemptToken(String serviceName, int dispatchId) {
            this(serviceName, dispatchId, null);
        }

        public ResolveAttemptToken(String serviceName, int dispatchId, MulticastLockHolder lock) {
            this.serviceName = serviceName;
            this.dispatchId = dispatchId;
            this.lock = lock;
        }

        /**
         * Can be called on every exit path; the holder ignores all calls after its first release.
         */
        public void releaseLock() {
            MulticastLockHolder multicastLock = this.lock;
            if (multicastLock != null) {
                multicastLock.release();
            }
        }

        @Override
        public String toString() {
            return "ResolveAttemptToken{"
                    + "serviceName='"
                    + serviceName
                    + '\''
                    + ", dispatchId="
                    + dispatchId
                    + '}';
        }
    }

    /**
     * A null address list is stored as an empty list, which tryCachedResolve treats as unusable
     * and removes.
     */
    public static class CachedService {
        public NsdServiceInfo info;
        public List<InetAddress> addresses;
        public long timestamp;

        public CachedService(NsdServiceInfo info, List<InetAddress> addresses, long timestamp) {
            this.info = info;
            this.addresses = addresses == null ? Collections.emptyList() : addresses;
            this.timestamp = timestamp;
        }
    }

    /**
     * Fields are volatile so createResolveTask and markAddressesFailed can read them without the
     * lock that updateResolvedRecord takes for writes.
     */
    public static class ResolvedRecord {
        public volatile Object owner;
        public volatile Set<String> addressKeys = Collections.emptySet();
        public volatile long timestamp;
    }

    /**
     * Clears serviceStopped, starts and binds the service when not connected, and restarts the
     * consumer loop if it has ended while connected; errors are logged, not thrown.
     */
    public void startNsdService(Context context) {
        L.d(logTag, "try to start nsd service");
        // Cleared first so the loop started after reconnecting does not exit at once after an
        // earlier onDestroy.
        serviceStopped = false;
        try {
            if (!serviceConnected) {
                L.d(logTag, "serviceConnected: " + serviceConnected + " " + "NsdResolveService");
                Intent intent = new Intent(context, NsdResolveService.class);
                intent.setAction(intentAction);
                intent.addCategory(intentCategory);
                L.d(logTag, "startService in foreground");
                context.startService(intent);
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then starts
                // the consumer loop.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                L.d(logTag, "service started");
            }
            // Covers a loop that exited while the binding stayed connected, for example one
            // started while serviceStopped was still true.
            if (serviceConnected && nsdResolveService != null && !consumerRunning.get()) {
                L.i(logTag, "ensure resolver worker: restart consumer loop.");
                startResolverLoop(nsdResolveService);
            }
        } catch (Throwable t) {
            L.e(logTag, "Start service failed: ", t);
        }
    }

    public static class SingletonHolder {
        public static NsdResolver instance = new NsdResolver();
    }
}
