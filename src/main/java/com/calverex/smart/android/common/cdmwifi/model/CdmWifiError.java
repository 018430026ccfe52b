package com.calverex.smart.android.common.cdmwifi.model;

import java.util.Locale;

/**
 * Why a Wi-Fi companion operation failed.
 */
public enum CdmWifiError {
    PERMISSION_DENIED,
    WIFI_DISABLED,
    UNSUPPORTED_VERSION,
    INVALID_PARAMETER,
    ASSOCIATION_FAILED;

    /** The error a platform message tells of; ASSOCIATION_FAILED when it tells of none. */
    public static CdmWifiError fromMessage(String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        if (text.contains("permission")) {
            return PERMISSION_DENIED;
        }
        if (text.contains("wifi") && (text.contains("disabled") || text.contains("off"))) {
            return WIFI_DISABLED;
        }
        if (text.contains("invalid") || text.contains("illegal")) {
            return INVALID_PARAMETER;
        }
        return ASSOCIATION_FAILED;
    }
}
