/*
 * The circuit state a start command carries, copied into each attempt event.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanCircuitState {
    CLOSED, SUSPECT, OPEN, HALF_OPEN
}
