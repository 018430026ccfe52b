/*
 * Resolves a network service for bound clients by running two lookups for each request at once: an
 * mDNS query through a shared MulticastDNSService and a resolve through the platform NsdManager.
 * Each resolve call stores a ResolveRequest in pendingRequests, keyed by the listener's binder,
 * takes one reference on a counted multicast lock, and hands both lookups to ThingExecutor. Both
 * lookups report through reportServiceResolved and reportResolveFailed, which drop any request
 * that is no longer the current one for its binder. The first success finishes the request, while
 * failure is reported only after both sides have failed. Finishing a request removes it and
 * releases its lock reference, and onDestroy releases any that are still pending.
 */
package com.calverex.sdk.matter.discover.nsd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.calverex.sdk.matter.nsd.INsdResolveService;
import com.calverex.sdk.matter.nsd.IResolveListener;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matterlib.ServiceInstanceUtils;
import net.posick.mDNS.Lookup;
import net.posick.mDNS.MulticastDNSService;
import net.posick.mDNS.ServiceInstance;
import com.calverex.smart.android.common.task.ThingExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NsdResolveService extends Service {
    public final String logTag = "matter NsdResolveService";

    public NsdManager nsdManager;
    public WifiManager.MulticastLock multicastLock;
    public MulticastDNSService mdnsService = null;
    /**
     * Holds one current request per listener binder, so a second resolve with the same listener
     * replaces the first and the first one's late results are dropped by the identity check in the
     * report methods.
     */
    public final Map<IBinder, ResolveRequest> pendingRequests = new ConcurrentHashMap<>();

    public static class ResolveRequest {
        public final NsdServiceInfo serviceInfo;
        public final IResolveListener listener;
        /**
         * Counts failures only, since reportServiceResolved never increments it; the value 2 means
         * both the mDNS and the NSD sides failed.
         */
        public final AtomicInteger resultCount = new AtomicInteger(0);
        public final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Set once this request holds a lock reference; releaseLock clears it with compareAndSet,
         * so a request released on finish and again in onDestroy gives back only one reference.
         */
        public final AtomicBoolean lockHeld = new AtomicBoolean(false);

        public ResolveRequest(NsdServiceInfo serviceInfo, IResolveListener listener) {
            this.serviceInfo = serviceInfo;
            this.listener = listener;
        }
    }

    public final INsdResolveService.Stub serviceStub = new INsdResolveService.Stub() {

        @Override
        public void resolve(NsdServiceInfo serviceInfo, IResolveListener listener) {
            // A null listener, or one with no binder, is logged and dropped, with no request
            // stored and no lock taken.
            IBinder listenerBinder = listener == null ? null : listener.asBinder();
            if (listenerBinder == null) {
                CertifiedUtil.e(logTag, "resolveService listener is null");
                return;
            }
            ResolveRequest resolveRequest = new ResolveRequest(serviceInfo, listener);
            ResolveRequest previousRequest = pendingRequests.put(listenerBinder, resolveRequest);
            CertifiedUtil.d(logTag, "resolveService: " + serviceInfo + " requestCount: " + pendingRequests.size());
            // The new reference is taken before the replaced request's is released, so the count
            // never touches zero in between: old count 1, acquire makes 2, release makes 1.
            acquireLock(resolveRequest);
            if (previousRequest != null) {
                releaseLock(previousRequest);
            }
            final IBinder requestBinder = listenerBinder;
            // Both tasks share resolveRequest, so whichever side reports a success first decides
            // the result for the listener.
            ThingExecutor.getInstance().excutorCallerRunsPolicy(() -> resolveViaMdns(requestBinder, resolveRequest));
            ThingExecutor.getInstance().excutorCallerRunsPolicy(() -> resolveViaNsd(requestBinder, resolveRequest));
        }

        @Override
        public void destroy() {
            CertifiedUtil.d(logTag, "destroy() called.");
            // The stop is posted to the main looper rather than run on the calling thread;
            // onDestroy then releases pending locks and closes mDNS.
            new Handler(Looper.getMainLooper()).post(() -> {
                stopForegroundMode();
                stopSelf();
            });
        }
    };

    public final void resolveViaMdns(IBinder listenerBinder, ResolveRequest resolveRequest) {
        NsdServiceInfo serviceInfo = resolveRequest.serviceInfo;
        try {
            // Created lazily under the service's monitor so that concurrent requests share one
            // MulticastDNSService; onDestroy closes it and clears the field.
            synchronized (this) {
                if (mdnsService == null) {
                    mdnsService = new MulticastDNSService();
                }
            }
            String type = serviceInfo.getServiceType();
            if (!type.endsWith(".")) {
                type += ".";
            }
            // The name is fully qualified by appending a dot if missing, for example name "A1B2"
            // and type "_matter._tcp" give "A1B2._matter._tcp.local.".
            Lookup lookup = new Lookup(serviceInfo.getServiceName() + "." + type + "local.", 255, 1);
            lookup.setQuerier(mdnsService.getQuerier());
            // Only an instance whose name matches the requested name counts; no match, or a
            // conversion that yields null, is reported as an mDNS failure with code -1.
            ServiceInstance resolvedService = ServiceInstanceUtils.findInstanceByName(lookup.lookupServices(), serviceInfo.getServiceName());
            NsdServiceInfo mdnsResult = null;
            if (resolvedService != null) {
                mdnsResult = ServiceInstanceUtils.toNsdServiceInfo(resolvedService);
            }
            if (mdnsResult == null) {
                reportResolveFailed("mdns", listenerBinder, resolveRequest, serviceInfo, -1);
            } else {
                reportServiceResolved("mdns", listenerBinder, resolveRequest, mdnsResult);
            }
        } catch (IOException e) {
            CertifiedUtil.e(logTag, "mdnsResolve", e);
            // An I/O error counts as the mDNS side's single failure, so the NSD side can still
            // succeed.
            reportResolveFailed("mdns", listenerBinder, resolveRequest, serviceInfo, -1);
        }
    }

    public final void resolveViaNsd(IBinder listenerBinder, ResolveRequest resolveRequest) {
        NsdServiceInfo serviceInfo = resolveRequest.serviceInfo;
        // On Android 14 (API 34) and later the ServiceInfoCallback API is used instead of the
        // resolveService call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            resolveViaServiceInfoCallback(listenerBinder, serviceInfo, resolveRequest);
            return;
        }
        try {
            // A new listener is created for each call, and the failure callback passes
            // NsdManager's own error code on to the client.
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo1, int errorCode) {
                    reportResolveFailed("nsd", listenerBinder, resolveRequest, serviceInfo1, errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo1) {
                    reportServiceResolved("nsd", listenerBinder, resolveRequest, serviceInfo1);
                }
            });
        } catch (Throwable e) {
            CertifiedUtil.e(logTag, "nsdResolve", e);
            // Any exception from starting the resolve counts as the NSD side's failure with code
            // -1.
            reportResolveFailed("nsd", listenerBinder, resolveRequest, serviceInfo, -1);
        }
    }

    public final void resolveViaServiceInfoCallback(IBinder listenerBinder, NsdServiceInfo serviceInfo, ResolveRequest resolveRequest) {
        // Set by the first answer or by the timeout below, so the NSD side reports once.
        AtomicBoolean answered = new AtomicBoolean(false);
        NsdManager.ServiceInfoCallback serviceInfoCallback = new NsdManager.ServiceInfoCallback() {

            @Override
            public void onServiceUpdated(NsdServiceInfo serviceInfo1) {
                if (!answered.compareAndSet(false, true)) return;
                // Unregistering after the first update keeps later updates for the same service
                // from reaching the report methods.
                nsdManager.unregisterServiceInfoCallback(this);
                reportServiceResolved("nsd", listenerBinder, resolveRequest, serviceInfo1);
            }

            @Override
            public void onServiceLost() {
                if (!answered.compareAndSet(false, true)) return;
                nsdManager.unregisterServiceInfoCallback(this);
                reportResolveFailed("nsd", listenerBinder, resolveRequest, serviceInfo, -1);
            }

            @Override
            public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                // Registration failed, so there is no callback to unregister here.
                if (!answered.compareAndSet(false, true)) return;
                reportResolveFailed("nsd", listenerBinder, resolveRequest, serviceInfo, errorCode);
            }

            // Needs no work, because the result has already been reported before unregistering.
            @Override
            public void onServiceInfoCallbackUnregistered() {

            }
        };
        // Runnable::run delivers callbacks on whatever thread NsdManager uses to run the executor,
        // with no hop to another thread.
        nsdManager.registerServiceInfoCallback(serviceInfo, Runnable::run, serviceInfoCallback);
        // A service that is not on the network never calls back, so the NSD side fails after the
        // same time that NsdResolver gives a resolve.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Whichever of the timeout or a callback wins this compareAndSet reports and
            // unregisters; the other does nothing, so the callback is never unregistered twice.
            if (answered.compareAndSet(false, true)) {
                nsdManager.unregisterServiceInfoCallback(serviceInfoCallback);
                reportResolveFailed("nsd", listenerBinder, resolveRequest, serviceInfo, -1);
            }
        }, NsdResolver.resolveTimeoutMs);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to this same stub, so all requests share pendingRequests and the
        // lock.
        return serviceStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        multicastLock = wifiMan.createMulticastLock("chipMulticastLock");
        // With reference counting, each acquire needs its own release, and multicast packets are
        // received while the count is above zero.
        multicastLock.setReferenceCounted(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CertifiedUtil.d(logTag, "onDestroy");
        stopForegroundMode();
        // Each pending request gives back its own reference first; then releaseMulticastLock drops
        // one more reference if the lock is still held.
        for (ResolveRequest resolveRequest : pendingRequests.values()) {
            releaseLock(resolveRequest);
        }
        pendingRequests.clear();
        releaseMulticastLock();
        if (mdnsService != null) {
            try {
                // A close error is only logged, and the field is still cleared.
                mdnsService.close();
            } catch (IOException e) {
                CertifiedUtil.e(logTag, "mDNSService close", e);
            }
            mdnsService = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CertifiedUtil.d(logTag, "onStartCommand intent：" + intent + " flags: " + flags + " startId: " + startId);
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }


    /**
     * Each call adds one reference to the counted lock, matched by at most one release in
     * releaseLock.
     */
    public final void acquireLock(ResolveRequest resolveRequest) {
        multicastLock.acquire();
        resolveRequest.lockHeld.set(true);
    }

    public final void releaseLock(ResolveRequest resolveRequest) {
        if (resolveRequest.lockHeld.compareAndSet(true, false)) {
            // The isHeld check skips the release once the count has reached zero, where a counted
            // lock would throw on a further release.
            if (multicastLock != null && multicastLock.isHeld()) {
                try {
                    multicastLock.release();
                } catch (Throwable e) {
                    CertifiedUtil.e(logTag, "releaseRequestLock", e);
                }
            }
        }
    }

    /**
     * Drops a single reference, whether or not any request owns it.
     */
    public final void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            try {
                multicastLock.release();
            } catch (Throwable e) {
                CertifiedUtil.e(logTag, "release multicastLock", e);
            }
        }
    }

    public final void stopForegroundMode() {
        try {
            // Passing true also removes the foreground notification; failures are logged rather
            // than thrown.
            stopForeground(true);
        } catch (Throwable e) {
            CertifiedUtil.e(logTag, "stopForeground", e);
        }
    }

    public final void reportResolveFailed(String source, IBinder listenerBinder, ResolveRequest resolveRequest, NsdServiceInfo serviceInfo, int errorCode) {
        // A request that was replaced or already finished no longer matches the map entry, so its
        // late failures are ignored and never reach the listener.
        if (resolveRequest == null || pendingRequests.get(listenerBinder) != resolveRequest) {
            CertifiedUtil.d(logTag, "resolveFailed ignored, request missing: " + serviceInfo);
            return;
        }
        CertifiedUtil.e(logTag, "serviceResolveFailed from: " + source + " ,resolveResultCount: " + resolveRequest.resultCount.get());
        // Fail only once both the mDNS and the NSD lookups have failed
        int newResultCount = resolveRequest.resultCount.incrementAndGet();
        // Trace: mDNS fails, count 1, wait; NSD fails, count 2, report. If a success arrives after
        // the first failure, it still wins, and the second failure is then ignored by the check
        // above.
        if (newResultCount == 2) {
            // Guards against a success on the other thread that passed the map check at the same
            // time.
            if (!resolveRequest.finished.compareAndSet(false, true)) {
                CertifiedUtil.d(logTag, "resolveFailed: request already finished");
                return;
            }
            // The two-argument remove only removes this exact request, so a newer request for the
            // same listener is kept.
            pendingRequests.remove(listenerBinder, resolveRequest);
            IResolveListener resolveListener = resolveRequest.listener;
            if (resolveListener != null) {
                try {
                    // The listener gets the service info and error code from whichever side failed
                    // second.
                    resolveListener.onResolveFailed(serviceInfo, errorCode);
                } catch (Exception e) {
                    CertifiedUtil.e(logTag, "resolve", e);
                }
            }
            releaseLock(resolveRequest);
        } else {
            CertifiedUtil.d(logTag, "resolveFailed: wait next resolve");
        }
    }

    public final void reportServiceResolved(String source, IBinder listenerBinder, ResolveRequest request, NsdServiceInfo serviceInfo) {
        if (request == null || pendingRequests.get(listenerBinder) != request) {
            CertifiedUtil.d(logTag, "serviceResolved ignored, request missing: " + serviceInfo);
            return;
        }
        CertifiedUtil.d(logTag, "serviceResolvedSuccess: from: " + source + " ,resolveResultCount: " + request.resultCount.get());
        // The first success wins whatever its source; resultCount is only logged here.
        if (!request.finished.compareAndSet(false, true)) {
            CertifiedUtil.d(logTag, "serviceResolved: resolved has return,ignore");
            return;
        }
        // The request is removed before the listener is called, so any result that arrives later
        // is dropped by the map check.
        pendingRequests.remove(listenerBinder, request);
        IResolveListener resolveListener = request.listener;
        if (resolveListener != null) {
            try {
                resolveListener.onServiceResolved(serviceInfo);
            } catch (RemoteException e) {
                CertifiedUtil.e(logTag, "onServiceResolved", e);
            }
        }
        // The lock reference is released after the listener has been called, including when that
        // call threw a RemoteException.
        releaseLock(request);
    }
}
