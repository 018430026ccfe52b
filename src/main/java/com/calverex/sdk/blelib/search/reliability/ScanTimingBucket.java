/*
 * How a failed attempt's timing was classified, set on its failure event.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanTimingBucket {
    NOT_APPLICABLE,
    FAST_REJECT_LIKE,
    AMBIGUOUS,
    TIMEOUT_LIKE,
    RUNTIME_SCAN_MANAGER_ERROR
}
