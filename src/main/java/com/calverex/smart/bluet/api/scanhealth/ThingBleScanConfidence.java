/*
 * Confidence levels carried by each scan health snapshot.
 */
package com.calverex.smart.bluet.api.scanhealth;

public enum ThingBleScanConfidence {
    NONE,
    PROVISIONAL,
    CONFIRMED
}
