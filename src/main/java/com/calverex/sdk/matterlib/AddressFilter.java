package com.calverex.sdk.matterlib;

import android.os.SystemClock;

import chip.platform.ChipMdnsCallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One resolve of a service name: the stack's handles (kept as priority and ttl), the addresses excluded for it,
 * the dispatch in flight (a newer dispatch makes older answers stale), retries left, and what was delivered.
 * After the first delivery, further addresses are taken only within the dedupe window and only once each.
 */
public class AddressFilter {
    public static final int MAX_RETRIES = 2;

    public final String serviceName;
    public final String serviceType;
    public final long priority;
    public final long ttl;
    public final ChipMdnsCallback callback;
    private final Set<String> excluded = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> delivered = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger dispatch = new AtomicInteger();
    private final AtomicInteger retries = new AtomicInteger(MAX_RETRIES);
    private volatile long startedAt;
    private volatile long firstDeliveryAt;

    public AddressFilter(String serviceName, String serviceType, long providerId, long maxTimeoutMs, ChipMdnsCallback callback) {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.priority = providerId;
        this.ttl = maxTimeoutMs;
        this.callback = callback;
    }

    public void markStarted() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void excludeAddresses(Set<String> addresses) {
        excluded.addAll(addresses);
    }

    public Set<String> excludedAddresses() {
        synchronized (excluded) {
            return new HashSet<>(excluded);
        }
    }

    public int nextDispatchId() {
        return dispatch.incrementAndGet();
    }

    public boolean isDispatchCurrent(int dispatchId) {
        return dispatch.get() == dispatchId;
    }

    public boolean hasDelivered() {
        return !delivered.isEmpty();
    }

    /** Commissionable (non-operational) answers are delivered once. */
    public boolean isSingleUse() {
        return !MatterNetworkUtils.isMatterServiceType(serviceType);
    }

    /** The retries left before this one (then one fewer). */
    public int remainingRetries() {
        return retries.getAndDecrement();
    }

    public boolean isLimited() {
        return hasDelivered();
    }

    public boolean isWithinLimit(long windowMs) {
        return SystemClock.elapsedRealtime() - firstDeliveryAt <= windowMs;
    }

    /** Takes an address not excluded and not delivered before. */
    public boolean accept(String address) {
        if (excluded.contains(address) || !delivered.add(address)) {
            return false;
        }
        if (firstDeliveryAt == 0) {
            firstDeliveryAt = SystemClock.elapsedRealtime();
        }
        return true;
    }
}
