/*
 * Reasons a snapshot can give for its channel's scan health state.
 */
package com.calverex.smart.bluet.api.scanhealth;

public enum ThingBleScanHealthReason {
    NONE,
    REGISTRATION_REJECTED,
    REGISTRATION_TIMEOUT,
    RESOURCE_EXHAUSTED,
    RATE_LIMITED,
    INTERNAL_ERROR,
    FEATURE_UNSUPPORTED,
    STOP_FAILED,
    UNKNOWN
}
