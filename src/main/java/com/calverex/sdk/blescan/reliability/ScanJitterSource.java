package com.calverex.sdk.blescan.reliability;

/**
 * A random unit in [-1, 1] that spreads retry delays.
 */
public interface ScanJitterSource {
    double nextUnit();
}
