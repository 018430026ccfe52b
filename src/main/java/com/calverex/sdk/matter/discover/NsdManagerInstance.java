/*
 * Adapts Android's NsdManager to the chip stack's ServiceBrowser. Each browse starts a DNS-SD
 * discovery for a service type, collects the instance names it sees, and after a fixed window
 * stops discovery and passes the names to the stack's callback. Every browser keys its running
 * listeners by the stack's callback handle. stopDiscover, whether called by the stack or by the
 * delayed report, uses that handle to find the listener to stop.
 */
package com.calverex.sdk.matter.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import chip.platform.ChipMdnsCallback;
import chip.platform.ServiceBrowser;

import com.calverex.smart.android.common.utils.L;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The chip stack's DNS-SD browser on Android's NSD: it browses a type for 3 s and reports the names found. */
public enum NsdManagerInstance {
    INSTANCE;

    private static final long BROWSE_WINDOW_MS = 3000;

    public ServiceBrowser getNsdManagerServiceBrowser(final Context context) {
        return new ServiceBrowser() {
            // Running discoveries by callback handle. Entries leave only through stopDiscover, so
            // a handle still present here is still browsing.
            private final Map<Long, NsdManager.DiscoveryListener> browsing = new ConcurrentHashMap<>();
            // Delayed reports run on the main looper.
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void browse(final String serviceType, final long callbackHandle, final long contextHandle,
                    final ChipMdnsCallback callback) {
                final NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                // Keeps insertion order and drops duplicates: found A, B, A reports [A, B]. A name
                // lost before the window ends is dropped. It is synchronized because the NSD
                // listener callbacks and the main-thread report both touch it.
                final Set<String> names = Collections.synchronizedSet(new LinkedHashSet<String>());
                NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                    @Override public void onStartDiscoveryFailed(String type, int errorCode) { L.w("thing_matter NsdBrowser", "browse failed " + errorCode); }
                    @Override public void onStopDiscoveryFailed(String type, int errorCode) { }
                    @Override public void onDiscoveryStarted(String type) { }
                    @Override public void onDiscoveryStopped(String type) { }
                    @Override public void onServiceFound(NsdServiceInfo info) { names.add(info.getServiceName()); }
                    @Override public void onServiceLost(NsdServiceInfo info) { names.remove(info.getServiceName()); }
                };
                browsing.put(callbackHandle, listener);
                nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
                // Discovery is stopped before the names are reported, so the listener has left the
                // map by the time the stack sees the result.
                handler.postDelayed(() -> {
                    stopDiscover(callbackHandle);
                    callback.handleServiceBrowse(names.toArray(new String[0]), serviceType, callbackHandle, contextHandle);
                }, BROWSE_WINDOW_MS);
            }

            @Override
            public void stopDiscover(long callbackHandle) {
                // Removing first makes a second stop for the same handle do nothing.
                NsdManager.DiscoveryListener listener = browsing.remove(callbackHandle);
                if (listener != null) {
                    // NsdManager throws IllegalArgumentException for a listener it no longer has
                    // registered, for example after discovery failed to start. That case is
                    // ignored here.
                    try {
                        ((NsdManager) context.getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(listener);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        };
    }
}
