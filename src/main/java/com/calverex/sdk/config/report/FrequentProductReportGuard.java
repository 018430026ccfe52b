/*
 * Throttles product reports: it keeps the elapsed time of the last accepted report per key, keyed
 * by device id with a 30 s window when one is given, else by source and product id with a 3 s
 * window, and prunes stale keys once the map holds more than 100 entries.
 */
package com.calverex.sdk.config.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FrequentProductReportGuard {
    public static final int MAX_PRODUCT_ID_LENGTH = 64;
    public static final long DEV_WINDOW_MS = 30_000L;
    public static final long PID_WINDOW_MS = 3_000L;

    public final Map<String, Long> lastReportTimes = new ConcurrentHashMap<>();

    public enum Decision {
        ACCEPTED, INVALID_PRODUCT_ID, DUPLICATE
    }

    public Decision recordReport(String devId, String productId, String source, long nowElapsedMillis) {
        if (productId == null || productId.isEmpty() || productId.length() > MAX_PRODUCT_ID_LENGTH) {
            return Decision.INVALID_PRODUCT_ID;
        }
        boolean hasDevId = devId != null && !devId.isEmpty();
        String key = hasDevId ? "dev:" + devId : "pid:" + source + ":" + productId;
        long windowMillis = hasDevId ? DEV_WINDOW_MS : PID_WINDOW_MS;

        Long lastReportTime;
        // If another thread inserts or changes the timestamp between the get and the write,
        // putIfAbsent or replace fails and the check reruns. Example: a device key last accepted
        // at 10_000 and now 25_000 gives 15_000 < 30_000, so the result is DUPLICATE.
        do {
            lastReportTime = lastReportTimes.get(key);
            if (lastReportTime != null && nowElapsedMillis - lastReportTime < windowMillis) {
                return Decision.DUPLICATE;
            }

            boolean updated = lastReportTime == null
                    ? lastReportTimes.putIfAbsent(key, nowElapsedMillis) == null
                    : lastReportTimes.replace(key, lastReportTime, nowElapsedMillis);
            if (updated) {
                break;
            }
        } while (true);

        // Pruning uses the longer 30 s window for every key, including the 3 s product keys.
        if (lastReportTimes.size() > 100) {
            lastReportTimes.entrySet().removeIf(entry ->
                    nowElapsedMillis - entry.getValue() >= DEV_WINDOW_MS);
        }
        return Decision.ACCEPTED;
    }
}
