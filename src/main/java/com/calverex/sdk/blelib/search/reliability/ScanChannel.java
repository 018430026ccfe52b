/*
 * The scan path an event belongs to; the scan driver always reports CALLBACK_MAIN.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanChannel {
    CALLBACK_MAIN, BEACON_PI
}
