/*
 * Kinds of change that a scan health event can report.
 */
package com.calverex.smart.bluet.api.scanhealth;

public enum ThingBleScanHealthEventType {
    ATTEMPT_ERROR,
    UNAVAILABLE,
    RECOVERED,
    CONFIDENCE_CHANGED,
    PROBE_PERMIT_CHANGED
}
