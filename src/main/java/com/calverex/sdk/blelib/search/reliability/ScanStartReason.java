/*
 * Why a scan start was commanded; every attempt event carries the command's reason.
 */
package com.calverex.sdk.blelib.search.reliability;

public enum ScanStartReason {
    UNKNOWN,
    LEGACY,
    INITIAL,
    LEVEL_UPGRADE,
    PERMISSION_CHANGED,
    ERROR_RECOVERY,
    ERROR_CONFIRMATION,
    HALF_OPEN_COOLDOWN,
    HALF_OPEN_BLUETOOTH_ON,
    NO_RESULT,
    SESSION_REFRESH
}
