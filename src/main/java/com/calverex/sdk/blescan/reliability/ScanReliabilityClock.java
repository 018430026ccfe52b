package com.calverex.sdk.blescan.reliability;

/**
 * The arbiter's monotonic clock, in milliseconds since boot.
 */
public interface ScanReliabilityClock {
    long elapsedRealtime();
}
