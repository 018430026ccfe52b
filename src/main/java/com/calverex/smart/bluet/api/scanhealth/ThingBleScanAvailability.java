/*
 * Availability values that a scan health snapshot reports for a channel.
 */
package com.calverex.smart.bluet.api.scanhealth;

public enum ThingBleScanAvailability {
    AVAILABLE,
    TEMPORARILY_UNAVAILABLE,
    UNKNOWN
}
