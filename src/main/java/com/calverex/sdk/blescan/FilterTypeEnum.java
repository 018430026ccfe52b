package com.calverex.sdk.blescan;

/**
 * What a scan request looks for. ADD: devices in range that may be added.
 */
public enum FilterTypeEnum {
    ADD
}
