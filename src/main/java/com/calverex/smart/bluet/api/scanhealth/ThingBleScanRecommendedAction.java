/*
 * Follow-up actions a scan health snapshot can recommend.
 */
package com.calverex.smart.bluet.api.scanhealth;

public enum ThingBleScanRecommendedAction {
    NONE,
    RETRY_LATER,
    CHECK_PERMISSION_OR_SETTINGS,
    RESTART_BLUETOOTH,
    RESTART_DEVICE_IF_NEEDED
}
