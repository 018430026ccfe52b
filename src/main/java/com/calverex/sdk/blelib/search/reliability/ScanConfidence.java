/*
 * How sure an event is that a scan runs: PROVISIONAL when assumed, CONFIRMED after the first
 * result.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanConfidence {
    NONE, PROVISIONAL, CONFIRMED
}
