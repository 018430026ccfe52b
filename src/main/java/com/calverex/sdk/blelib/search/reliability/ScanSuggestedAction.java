/*
 * The action a failed attempt's classification suggests, carried on its failure event.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanSuggestedAction {
    NONE,
    RETRY_LATER,
    CHECK_PERMISSION_OR_SETTINGS,
    RESTART_BLUETOOTH
}
