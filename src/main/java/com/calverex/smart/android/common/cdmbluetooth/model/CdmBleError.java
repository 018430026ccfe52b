package com.calverex.smart.android.common.cdmbluetooth.model;

import androidx.annotation.NonNull;

/**
 * CDM Bluetooth error code enum
 *
 * <p>Error codes are grouped by range:
 * <ul>
 *   <li>2000-2099: System level errors</li>
 *   <li>2100-2199: Association errors</li>
 *   <li>2200-2299: Scan errors</li>
 *   <li>2300-2399: Connection errors</li>
 *   <li>2400-2499: Parameter errors</li>
 * </ul>
 */
public enum CdmBleError {

    // ==================== System level errors (2000-2099) ====================

    /**
     * Unknown error
     */
    UNKNOWN(2000, "Unknown error"),

    /**
     * System version not supported
     */
    UNSUPPORTED_VERSION(2001, "Unsupported system version"),

    /**
     * Permission denied
     */
    PERMISSION_DENIED(2002, "Permission denied"),

    /**
     * Bluetooth disabled
     */
    BLUETOOTH_DISABLED(2003, "Bluetooth is disabled"),

    /**
     * Bluetooth unavailable
     */
    BLUETOOTH_UNAVAILABLE(2004, "Bluetooth is unavailable"),

    /**
     * Resources have been released
     */
    RELEASED(2005, "Resources released"),

    // ==================== Association errors (2100-2199) ====================

    /**
     * Association failed
     */
    ASSOCIATION_FAILED(2100, "Association failed"),

    /**
     * Association cancelled
     */
    ASSOCIATION_CANCELLED(2101, "Association cancelled"),

    /**
     * No matching device found
     */
    NO_DEVICE_FOUND(2102, "No matching device found"),

    /**
     * Device not associated
     */
    DEVICE_NOT_ASSOCIATED(2103, "Device not associated"),

    /**
     * Disassociate failed
     */
    DISASSOCIATE_FAILED(2104, "Disassociate failed"),

    /**
     * Device already associated
     */
    DEVICE_ALREADY_ASSOCIATED(2105, "Device already associated"),

    /**
     * Association already in progress
     */
    ASSOCIATION_IN_PROGRESS(2106, "Association already in progress"),

    /**
     * Association revoked
     */
    ASSOCIATION_REVOKED(2107, "Association revoked"),

    /**
     * Observation not owned by this manager
     */
    OBSERVATION_NOT_OWNED(2108, "Observation not owned by this manager"),

    // ==================== Scan errors (2200-2299) ====================

    /**
     * Scan failed
     */
    SCAN_FAILED(2200, "Scan failed"),

    /**
     * Scan timeout
     */
    SCAN_TIMEOUT(2201, "Scan timeout"),

    /**
     * Scan already started
     */
    SCAN_ALREADY_STARTED(2202, "Scan already started"),

    /**
     * BLE not supported
     */
    BLE_NOT_SUPPORTED(2203, "BLE not supported"),

    /**
     * Bluetooth discovery failed
     */
    DISCOVERY_FAILED(2204, "Bluetooth discovery failed"),

    // ==================== Connection errors (2300-2399) ====================

    /**
     * Connection failed
     */
    CONNECT_FAILED(2300, "Connection failed"),

    /**
     * Connection timeout
     */
    CONNECT_TIMEOUT(2301, "Connection timeout"),

    /**
     * Device out of range
     */
    DEVICE_OUT_OF_RANGE(2302, "Device out of range"),

    /**
     * Connection disconnected
     */
    DEVICE_DISCONNECTED(2303, "Device disconnected"),

    // ==================== Parameter errors (2400-2499) ====================

    /**
     * Invalid parameter
     */
    INVALID_PARAMETER(2400, "Invalid parameter"),

    /**
     * Empty device name
     */
    EMPTY_DEVICE_NAME(2401, "Device name is empty"),

    /**
     * Invalid MAC address
     */
    INVALID_MAC_ADDRESS(2402, "Invalid MAC address format"),

    /**
     * Unsupported device type
     */
    UNSUPPORTED_DEVICE_TYPE(2403, "Unsupported device type");

    // ==================== Field definitions ====================

    private final int code;
    private final String defaultMessage;

    // ==================== Constructors ====================

    CdmBleError(int code, @NonNull String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    // ==================== Getters ====================

    /**
     * Get the error code
     *
     * @return int error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Get the default error description
     *
     * @return default error message
     */
    @NonNull
    public String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Get the detailed error description
     *
     * @param detail detailed information
     * @return detailed error description
     */
    @NonNull
    public String getMessageWithDetail(@NonNull String detail) {
        // Example: SCAN_FAILED with detail "code 2" gives "Scan failed: code 2".
        return defaultMessage + ": " + detail;
    }

    // ==================== Error classification ====================

    /**
     * Whether this is an association error
     */
    public boolean isAssociationError() {
        // Ranges are half-open, e.g. 2199 is an association error and 2200 is not. System-level
        // codes 2000-2099 have no predicate of their own.
        return code >= 2100 && code < 2200;
    }

    /**
     * Whether this is a scan error
     */
    public boolean isScanError() {
        return code >= 2200 && code < 2300;
    }

    /**
     * Whether this is a connection error
     */
    public boolean isConnectionError() {
        return code >= 2300 && code < 2400;
    }

    /**
     * Whether this is a parameter error
     */
    public boolean isParameterError() {
        return code >= 2400 && code < 2500;
    }

    /**
     * Whether this is a retryable error
     */
    public boolean isRetryable() {
        // Only timeouts, out of range and scan or discovery failures are retryable. Association,
        // permission and parameter errors are not.
        switch (this) {
            case SCAN_TIMEOUT:
            case CONNECT_TIMEOUT:
            case DEVICE_OUT_OF_RANGE:
            case SCAN_FAILED:
            case DISCOVERY_FAILED:
                return true;
            default:
                return false;
        }
    }

    // ==================== Factory methods ====================

    /**
     * Get an error from the error code
     *
     * @param code error code
     * @return corresponding error enum, returns UNKNOWN if not found
     */
    @NonNull
    public static CdmBleError fromCode(int code) {
        // Unmatched codes map to UNKNOWN, and the passed code is not kept anywhere.
        for (CdmBleError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }

    /**
     * Infer the error type from the exception message
     *
     * <p>Used to convert system-level exception messages into standard error codes</p>
     *
     * @param message exception message
     * @return inferred error enum
     */
    @NonNull
    public static CdmBleError fromMessage(@NonNull String message) {
        // A null message throws NullPointerException here; an empty one maps to UNKNOWN.
        if (message.isEmpty()) {
            return UNKNOWN;
        }

        // Checks run in order and the first match wins. "device not found: timeout" gives
        // CONNECT_TIMEOUT, and "permission denied during scan timeout" gives CONNECT_TIMEOUT...
        // wait, it gives SCAN_TIMEOUT.
        String lowerMessage = message.toLowerCase();

        // Check cancellation keywords first, so a message like "cancel timeout" counts as cancelled
        if (lowerMessage.contains("cancel") || lowerMessage.contains("rejected") || lowerMessage.contains("dismiss")) {
            return ASSOCIATION_CANCELLED;
        }

        // Check timeout keywords
        if (lowerMessage.contains("timeout") || lowerMessage.contains("timed out")) {
            // Distinguish between scan timeout and connection timeout
            if (lowerMessage.contains("scan") || lowerMessage.contains("discover")) {
                // "discover" also matches "discovery", so "discovery timed out" gives
                // SCAN_TIMEOUT.
                return SCAN_TIMEOUT;
            }
            return CONNECT_TIMEOUT;
        }

        // Check not found keywords
        if (lowerMessage.contains("not found") || lowerMessage.contains("no device") ||
                lowerMessage.contains("no matching")) {
            return NO_DEVICE_FOUND;
        }

        // Check permission keywords
        if (lowerMessage.contains("permission") || lowerMessage.contains("security") ||
                lowerMessage.contains("denied")) {
            return PERMISSION_DENIED;
        }

        // Check Bluetooth keywords
        if (lowerMessage.contains("bluetooth") && (lowerMessage.contains("disable") ||
                lowerMessage.contains("off") || lowerMessage.contains("not enabled"))) {
            // Needs "bluetooth" together with a disabled keyword; "bluetooth error" alone falls
            // through.
            return BLUETOOTH_DISABLED;
        }

        // Check scan failure
        if (lowerMessage.contains("scan") && lowerMessage.contains("fail")) {
            // "scan timeout" never gets here; it was already taken by the timeout check.
            return SCAN_FAILED;
        }

        // Check out of range keywords
        if (lowerMessage.contains("out of range") || lowerMessage.contains("unreachable")) {
            return DEVICE_OUT_OF_RANGE;
        }

        return UNKNOWN;
    }

    // ==================== object method ====================

    @NonNull
    @Override
    public String toString() {
        return "CdmBleError{code=" + code + ", message='" + defaultMessage + "'}";
    }
}
