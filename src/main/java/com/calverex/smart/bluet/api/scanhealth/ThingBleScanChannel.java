/*
 * Identifies which scan channel a health snapshot or event concerns.
 */
package com.calverex.smart.bluet.api.scanhealth;

public enum ThingBleScanChannel {
    CALLBACK_MAIN,
    BEACON_PI
}
