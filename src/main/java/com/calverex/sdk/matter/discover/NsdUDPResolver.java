/*
 * Finds Matter commissionable devices over mDNS by two routes at once: the net.posick mDNS
 * browser, which reports results through this enum's DNSSDListener callbacks, and Android's
 * NsdManager. Each route ends in resolveSuccess, which parses the TXT attributes and posts the
 * result to the one registered listener on the main thread. start and stop queue their work on one
 * daemon worker thread. Before Android 14, services found by NSD are resolved one at a time
 * through a queue, with a main-thread timeout, a per-attempt sequence number and one retry. A
 * 30-second name map, written by both routes, stops repeat resolves.
 */
package com.calverex.sdk.matter.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calverex.sdk.matter.api.IHostAddressListener;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matterlib.ServiceInstanceUtils;
import net.posick.mDNS.Browse;
import net.posick.mDNS.DNSSDListener;
import net.posick.mDNS.MulticastDNSQuerier;
import net.posick.mDNS.MulticastDNSService;
import net.posick.mDNS.ServiceInstance;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MainThreadPoster;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mdns service
 */
public enum NsdUDPResolver implements DNSSDListener {
    /**
     * Single instance; its constructor runs on first use and reads the application context from
     * ThingSmartSdk to build the multicast lock.
     */
    INSTANCE;

    private static final String TAG = "thing_matter NsdManagerHelper";

    /**
     * Appended to the service type for the library browse, so "_matterc._udp." becomes
     * "_matterc._udp.local.".
     */
    public static final String SERVICE_TYPE_LOCAL_SUFFIX = "local.";
    public static final String SERVICE_TYPE_MATTER_UDP = "_matterc._udp.";

    /**
     * The what code for timeout messages; handleMessage ignores messages with any other code.
     */
    private static final int MSG_RESOLVE_TIMEOUT = 233;
    /**
     * Timings: 4 s before an NSD resolve attempt counts as timed out, 2 s between stop and lock
     * release, and 30 s during which a resolved name is skipped.
     */
    private static final long RESOLVE_TIMEOUT_MS = 4000L;
    private static final long MULTICAST_LOCK_RELEASE_DELAY_MS = 2000L;
    private static final long RESOLVED_NAME_TTL_MS = 30000L;
    /**
     * With a limit of one retry, each queued request gets at most two resolve attempts.
     */
    private static final int MAX_RESOLVE_RETRY = 1;

    /**
     * Read on the main thread when a result is delivered; setListener and unsetListener replace it
     * without locking.
     */
    private IHostAddressListener listener = null;

    private MulticastDNSService mDNSService = null;

    private Browse browse = null;

    /**
     * Handle returned by startServiceDiscovery; stopMdns needs it to stop the library browse.
     */
    private Object serviceDiscoveryInstance = null;

    private NsdManager nsdManager;

    /**
     * Volatile because the worker thread writes it while NSD callbacks may clear it through
     * clearDiscoveryListener.
     */
    private volatile NsdManager.DiscoveryListener nsdDiscoveryListener;

    /**
     * Set to non-reference-counted in the constructor, so one release drops the lock however many
     * times it was acquired.
     */
    private final WifiManager.MulticastLock lock;

    /** 单线程执行器 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // start, stop and their discovery work all run on this one thread, so they never overlap
        // and keep the order in which they were called.
        Thread t = new Thread(r, "matter-nsd-udp");
        t.setDaemon(true);
        return t;
    });

    /** NSD resolve 串行队列：一次只解析一个 ServiceInfo */
    private final LinkedBlockingDeque<ResolveRequest> resolveQueue = new LinkedBlockingDeque<>();
    /**
     * True while a queued NSD resolve is running; pumpResolveQueue starts the next request only
     * when this is false.
     */
    private final AtomicBoolean resolveInFlight = new AtomicBoolean(false);
    /**
     * The request now being resolved; clearResolveQueue uses it to cancel late callbacks.
     */
    private ResolveRequest currentResolve = null;

    /** 短时间去重：避免同一个服务名反复触发 resolve */
    private final Map<String, Long> recentResolvedNames = new ConcurrentHashMap<>();

    /** resolveService 超时兜底 */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Besides timeout messages, this handler also runs releaseLockRunnable, which arrives
            // as a posted callback and not through handleMessage.
            if (message.what != MSG_RESOLVE_TIMEOUT) return;
            ResolveRequest request = (ResolveRequest) message.obj;
            if (request == null) return;
            // arg1 carries the sequence number the attempt had when it was sent. If a resolve
            // callback has already claimed the attempt, the sequence has moved on and the stale
            // timeout is dropped.
            if (!claimAttempt(request, message.arg1)) return;
            L.w(TAG, "NSD resolve timeout: " + request.serviceName);
            retryOrFinish(request, "timeout");
        }
    };

    /**
     * Posted on timeoutHandler by releaseMulticastLockDelayed, and cancelled again if discovery
     * restarts before it runs.
     */
    private final Runnable releaseLockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (lock.isHeld()) {
                    lock.release();
                }
            } catch (Exception e) {
                L.w(TAG, "release multicast lock error", e);
            }
        }
    };

    NsdUDPResolver() {
        Context context = ThingSmartSdk.getApplication().getApplicationContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("multicast-matter");
        // Without this, each start would add a count to the lock and the single release in
        // releaseLockRunnable would not free it.
        lock.setReferenceCounted(false);
    }

    private void acquireMulticastLock() {
        // 取消待释放任务
        timeoutHandler.removeCallbacks(releaseLockRunnable);
        try {
            if (!lock.isHeld()) {
                lock.acquire();
            }
        } catch (Exception e) {
            L.w(TAG, "acquire multicast lock error", e);
        }
    }

    private void releaseMulticastLockDelayed() {
        // Removing first leaves at most one release pending, timed from the latest stop.
        timeoutHandler.removeCallbacks(releaseLockRunnable);
        timeoutHandler.postDelayed(releaseLockRunnable, MULTICAST_LOCK_RELEASE_DELAY_MS);
    }

    public void clear() {
        L.i(TAG, "network change, should clear cache.");
        // The name map is emptied here, and clearResolveQueue empties it again when the queued
        // stop runs.
        recentResolvedNames.clear();
        stop();
    }

    public void setListener(IHostAddressListener listener) {
        L.i(TAG, "register udp listener");
        this.listener = listener;
    }

    public void unsetListener() {
        L.i(TAG, "unregister udp listener");
        this.listener = null;
    }

    public synchronized void start(String type) throws RuntimeException {
        L.i(TAG, " **start browse** " + type);
        // Runs after any start or stop already queued on the worker thread.
        worker.execute(() -> startDiscovery(type));
    }

    private void startDiscovery(String serviceType) {
        L.i(TAG, "startmDNSDiscovery() called with: serviceType = [" + serviceType + "]");
        try {
            acquireMulticastLock();
            // The service and the browse are built once and reused. The browse keeps the type from
            // the first call, so a later start with another type still browses the first one.
            if (mDNSService == null) {
                mDNSService = new MulticastDNSService();
            }
            if (browse == null) {
                MulticastDNSQuerier querier = new MulticastDNSQuerier(true, true);
                browse = new Browse(new String[]{serviceType + SERVICE_TYPE_LOCAL_SUFFIX}, 255, 1);
                browse.setQuerier(querier);
            }

            L.i(TAG, "startmDNSDiscovery() to do browse + resolve ");
            serviceDiscoveryInstance = mDNSService.startServiceDiscovery(browse, this);
        } catch (Exception e) {
            // A failure in the library route is only logged, and NSD discovery below still starts.
            L.e(TAG, e.toString(), e);
        }

        startNsdDiscovery(serviceType);
    }

    private void startNsdDiscovery(String serviceType) {
        Context context = ThingSmartSdk.getApplication();
        if (nsdManager == null) {
            nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }

        // Stops the previous NSD discovery so this class runs at most one at a time.
        stopNsdDiscovery();

        String normalizedServiceType = serviceType;
        // NSD takes the type without a trailing dot, for example "_matterc._udp." becomes
        // "_matterc._udp".
        if (normalizedServiceType.endsWith(".")) {
            normalizedServiceType = normalizedServiceType.substring(0, normalizedServiceType.length() - 1);
        }

        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                L.i(TAG, "NSD discovery started: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                L.i(TAG, "NSD service found: " + serviceInfo.getServiceName());
                nsdResolveFound(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                L.d(TAG, "NSD service lost: " + serviceInfo.getServiceName());
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                L.i(TAG, "NSD discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                L.w(TAG, "NSD start discovery failed: " + serviceType + " errorCode: " + errorCode);
                // Clears the field only if it still holds this listener, so a failure from an
                // older listener cannot drop a newer one.
                clearDiscoveryListener(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                L.w(TAG, "NSD stop discovery failed: errorCode: " + errorCode);
                clearDiscoveryListener(this);
            }
        };

        // Set before discoverServices so that a failure callback or the catch block can find and
        // clear it.
        nsdDiscoveryListener = listener;

        try {
            nsdManager.discoverServices(normalizedServiceType, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception e) {
            L.e(TAG, "startNsdDiscovery error", e);
            clearDiscoveryListener(listener);
        }
    }

    private void clearDiscoveryListener(NsdManager.DiscoveryListener listener) {
        if (nsdDiscoveryListener == listener) {
            nsdDiscoveryListener = null;
        }
    }

    private void stopNsdDiscovery() {
        // The field is copied into locals because NSD callbacks may null it meanwhile. It is
        // cleared even when the stop call throws.
        NsdManager.DiscoveryListener listener = nsdDiscoveryListener;
        NsdManager manager = nsdManager;
        if (manager == null || listener == null) return;
        try {
            manager.stopServiceDiscovery(listener);
        } catch (Exception e) {
            L.e(TAG, "stopNsdDiscovery error", e);
        }
        nsdDiscoveryListener = null;
    }

    private void nsdResolveFound(NsdServiceInfo serviceInfo) {
        // On Android 14 and later, resolving bypasses the queue, the timeout and the name map:
        // each found service gets its own callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 及以上使用 ServiceInfoCallback 解析
            resolveWithServiceInfoCallback(serviceInfo);
            return;
        }
        enqueueResolve(serviceInfo);
    }

    /**
     * Registers a ServiceInfoCallback that unregisters itself at the first update or loss and
     * passes the update to handleNsdResolved. Runnable::run makes callbacks run on whatever thread
     * NsdManager uses to deliver them.
     */
    private void resolveWithServiceInfoCallback(NsdServiceInfo serviceInfo) {
        NsdManager.ServiceInfoCallback callback = new NsdManager.ServiceInfoCallback() {
            private final AtomicBoolean unregistered = new AtomicBoolean(false);

            private void unregisterCallback() {
                // compareAndSet makes the unregister happen once, even if an update and a loss
                // both arrive.
                if (unregistered.compareAndSet(false, true)) {
                    try {
                        nsdManager.unregisterServiceInfoCallback(this);
                    } catch (Exception e) {
                        L.w(TAG, "unregisterServiceInfoCallback error", e);
                    }
                }
            }

            @Override
            public void onServiceUpdated(NsdServiceInfo serviceInfo) {
                unregisterCallback();
                handleNsdResolved(serviceInfo);
            }

            @Override
            public void onServiceLost() {
                unregisterCallback();
                L.w(TAG, "NSD service lost during resolve: " + serviceInfo.getServiceName());
            }

            @Override
            public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                // Registration failed, so there is nothing to unregister.
                L.w(TAG, "NSD registerServiceInfoCallback failed: " + serviceInfo.getServiceName() + " errorCode: " + errorCode);
            }

            @Override
            public void onServiceInfoCallbackUnregistered() {
                // 正常解绑不需要额外处理
            }
        };

        try {
            nsdManager.registerServiceInfoCallback(serviceInfo, Runnable::run, callback);
        } catch (Exception e) {
            L.w(TAG, "registerServiceInfoCallback error", e);
        }
    }

    private void enqueueResolve(NsdServiceInfo serviceInfo) {
        String name = serviceInfo.getServiceName();
        // Skips a request when its name is empty, was resolved in the last 30 s, or is already
        // waiting in the queue. The request in flight has already been taken off the queue, so
        // this check cannot see it.
        if (TextUtils.isEmpty(name)) return;
        if (isRecentlyResolved(name)) {
            L.d(TAG, "NSD resolve skipped, recently resolved: " + name);
            return;
        }

        for (ResolveRequest request : resolveQueue) {
            if (TextUtils.equals(request.serviceName, name)) {
                L.d(TAG, "NSD resolve skipped, already queued: " + name);
                return;
            }
        }

        resolveQueue.offer(new ResolveRequest(serviceInfo));
        pumpResolveQueue();
    }

    private synchronized void pumpResolveQueue() {
        // Synchronized with finishResolve and clearResolveQueue, so only one request is ever
        // dispatched at a time.
        if (resolveInFlight.get()) return;
        ResolveRequest request = resolveQueue.poll();
        if (request == null) return;
        resolveInFlight.set(true);
        currentResolve = request;
        dispatchResolve(request);
    }

    /**
     * Lets exactly one of success, failure, timeout or exception handle an attempt. For example,
     * dispatch sets the sequence to 1; success claims it and moves it to 2; the timeout message
     * still carries 1, fails the match and does nothing.
     */
    private boolean claimAttempt(ResolveRequest request, int sequence) {
        synchronized (request) {
            if (!request.matchesSequence(sequence)) return false;
            request.nextSequence();
            return true;
        }
    }

    private void dispatchResolve(ResolveRequest request) {
        int sequence = request.nextSequence();
        // The timeout is queued before resolveService, so a call that never answers still frees
        // the queue after 4 s.
        Message message = timeoutHandler.obtainMessage(MSG_RESOLVE_TIMEOUT, sequence, 0, request);
        timeoutHandler.sendMessageDelayed(message, RESOLVE_TIMEOUT_MS);
        try {
            nsdManager.resolveService(request.serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    if (!claimAttempt(request, sequence)) return;
                    // Removing by request object cancels only this request's timeout.
                    timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, request);
                    L.w(TAG, "NSD resolve failed: " + serviceInfo.getServiceName() + " errorCode: " + errorCode);
                    retryOrFinish(request, "errorCode:" + errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    if (!claimAttempt(request, sequence)) return;
                    timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, request);
                    // The name is marked before the next request is pumped, so the same name found
                    // again within 30 s is skipped.
                    markResolved(request.serviceName);
                    finishResolve();
                    handleNsdResolved(serviceInfo);
                }
            });
        } catch (Exception e) {
            // A synchronous throw counts as a failed attempt and goes through the same retry path.
            timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT, request);
            L.w(TAG, "resolveService error: " + request.serviceName, e);
            retryOrFinish(request, "exception");
        }
    }

    private synchronized void finishResolve() {
        resolveInFlight.set(false);
        pumpResolveQueue();
    }

    /**
     * The first failure puts the request back at the head of the queue with retryCount 1; a second
     * failure drops it. Both branches call finishResolve, which clears the in-flight flag and
     * starts the next request.
     */
    private void retryOrFinish(ResolveRequest request, String reason) {
        if (request.retryCount < MAX_RESOLVE_RETRY) {
            request.retryCount++;
            L.i(TAG, "NSD resolve retry " + request.retryCount + " for " + request.serviceName + " reason: " + reason);
            // 放到队头，优先重试
            resolveQueue.offerFirst(request);
        } else {
            L.i(TAG, "NSD resolve give up: " + request.serviceName + " reason: " + reason);
        }
        finishResolve();
    }

    private boolean isRecentlyResolved(String serviceName) {
        Long lastSeen = recentResolvedNames.get(serviceName);
        if (lastSeen == null) return false;
        long now = SystemClock.elapsedRealtime();
        // Expired entries are removed while they are read. For example, lastSeen 1000 and now
        // 31000 give a difference of exactly 30000, which still counts as recent; at now 31001 the
        // entry is removed.
        if (now - lastSeen > RESOLVED_NAME_TTL_MS) {
            recentResolvedNames.remove(serviceName);
            return false;
        }
        return true;
    }

    private void markResolved(String serviceName) {
        recentResolvedNames.put(serviceName, SystemClock.elapsedRealtime());
    }

    private void handleNsdResolved(NsdServiceInfo serviceInfo) {
        String name = serviceInfo.getServiceName();
        InetAddress host = serviceInfo.getHost();
        // Results without a host or a host address are dropped without being reported.
        if (host == null) {
            L.w(TAG, "NSD resolved but host is null: " + name);
            return;
        }

        String address = host.getHostAddress();
        int port = serviceInfo.getPort();
        Map<String, byte[]> attributes = serviceInfo.getAttributes();
        if (TextUtils.isEmpty(address)) {
            return;
        }

        // In certification mode every reported port becomes 5540, whatever the service advertised.
        if (CertifiedUtil.isCertificationMode() && port != 5540) {
            port = 5540;
        }

        L.i(TAG, "NSD resolved: name=" + name + " ip=" + address + " port=" + port);
        resolveSuccess(name, address, port, attributes);
    }

    public void stop() {
        L.i(TAG, "stop browse");
        worker.execute(this::stopMdns);
    }

    /**
     * Public, so it can also be called directly outside the worker thread. The library browse is
     * stopped right away, while the multicast lock is only released 2 s later.
     */
    public void stopMdns() {
        try {
            if (serviceDiscoveryInstance != null && mDNSService != null) {
                mDNSService.stopServiceDiscovery(serviceDiscoveryInstance);
            }
            serviceDiscoveryInstance = null;
        } catch (Exception e) {
            L.e(TAG, "stop error", e);
        }
        releaseMulticastLockDelayed();
        stopNsdDiscovery();
        clearResolveQueue();
    }

    private synchronized void clearResolveQueue() {
        resolveQueue.clear();
        // Removes all pending timeout messages, whichever request they belong to.
        timeoutHandler.removeMessages(MSG_RESOLVE_TIMEOUT);
        if (currentResolve != null) {
            // Moving the sequence on makes any late callback for the in-flight attempt fail
            // claimAttempt and stay out of the cleared queue.
            currentResolve.nextSequence();
            currentResolve = null;
        }
        resolveInFlight.set(false);
        recentResolvedNames.clear();
    }

    @Override
    public void serviceDiscovered(Object id, ServiceInstance service) {
        L.d(TAG, "serviceDiscovered() called with: id = [" + id + "], service = [" + service + "]");
        String name_instance = service.getName().getInstance();
        int port = service.getPort();
        Map<String, byte[]> attrMap = null;

        try {
            // If the cast fails, attrMap stays null. If a value is null partway through the loop,
            // the map keeps only the entries copied before it.
            Map<String, String> tempMap = (LinkedHashMap) service.getTextAttributes();
            attrMap = new HashMap<>();
            Set<String> set = tempMap.keySet();
            for (String key : set) {
                attrMap.put(key, tempMap.get(key).getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String addresses = ServiceInstanceUtils.pickHostAddress(service.getAddresses());

        if (TextUtils.isEmpty(addresses)) return;

        if (CertifiedUtil.isCertificationMode() && port != 5540) {
            port = 5540;
        }

        // Marks the instance name so the queued NSD path skips the same name for 30 s.
        markResolved(name_instance);
        L.i(TAG, "serviceDiscovered: name=" + name_instance + " addresses=" + " ip=" + addresses + " port=" + port);

        resolveSuccess(name_instance, addresses, port, attrMap);
    }

    @Override
    public void serviceRemoved(Object id, ServiceInstance service) {
        L.d(TAG, "serviceRemoved() called with: id = [" + id + "], service = [" + service + "]");
    }

    @Override
    public void receiveMessage(Object id, org.xbill.DNS.Message msg) {
    }

    @Override
    public void handleException(Object id, Exception e) {
        L.e(TAG, "handleException() called with: id = [" + id + "], e = [" + e.getMessage() + "]");
    }

    private void resolveSuccess(String id, String address, int port, Map<String, byte[]> attrMap) {
        // parseDiscoveryInfo may return null; handleSuccess then drops the result.
        MatterDiscoveryInfo matterDiscoveryInfo = ServiceInstanceUtils.parseDiscoveryInfo(attrMap, address, port);
        L.d(TAG, "resolveSuccess() called with: instanceName = [" + id + "], address = [" + address + "], port = [" + port + "], textEntries = [" + attrMap + "] matterDiscoveryInfo " + matterDiscoveryInfo);
        handleSuccess(matterDiscoveryInfo);
    }

    private void handleSuccess(MatterDiscoveryInfo info) {
        if (info == null) return;
        MainThreadPoster.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, so calling unsetListener after
                // the post but before it runs stops the delivery.
                IHostAddressListener list = listener;
                if (list != null) {
                    list.hostAddress(info);
                }
            }
        });
    }

    /**
     * One NSD resolve job. Its sequence number identifies the current attempt, and its
     * synchronized methods guard that number against the timeout and resolve callbacks, which run
     * on different threads.
     */
    public static final class ResolveRequest {
        public final NsdServiceInfo serviceInfo;
        public final String serviceName;
        public int retryCount = 0;
        public int sequence = 0;

        public ResolveRequest(NsdServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
            this.serviceName = serviceInfo.getServiceName();
        }

        /**
         * Called once when an attempt is dispatched and once when it is claimed or cancelled, so
         * each attempt's number differs from the ones before it.
         */
        public synchronized int nextSequence() {
            sequence++;
            return sequence;
        }

        public synchronized boolean matchesSequence(int value) {
            return sequence == value;
        }
    }
}
