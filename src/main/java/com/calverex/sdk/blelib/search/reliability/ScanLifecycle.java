/*
 * An attempt's stage as the driver tracks it, from STARTING to STOPPED or STOP_FAILED.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanLifecycle {
    IDLE,
    STARTING,
    ACTIVE_ASSUMED,
    ACTIVE_CONFIRMED,
    STOPPING,
    STOPPED,
    STOP_FAILED
}
