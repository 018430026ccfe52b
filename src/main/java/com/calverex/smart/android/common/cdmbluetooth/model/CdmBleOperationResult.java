package com.calverex.smart.android.common.cdmbluetooth.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * CDM Bluetooth operation result
 *
 * <p>Core fields:</p>
 * <ul>
 *   <li>status: operation status</li>
 *   <li>error: optional error code</li>
 *   <li>address: the device address involved in the operation</li>
 *   <li>message: human-readable message</li>
 *   <li>stateChanged: whether the association state actually changed</li>
 * </ul>
 */
public final class CdmBleOperationResult {

    private final CdmBleOperationStatus status;

    @Nullable
    private final CdmBleError error;

    @NonNull
    private final String address;

    @NonNull
    private final String message;

    /**
     * Whether association state actually changed.
     */
    private final boolean stateChanged;

    /**
     * Private, so results come only from the factories. These fix stateChanged to false for every
     * non-success result.
     */
    private CdmBleOperationResult(@NonNull CdmBleOperationStatus status,
                                  @Nullable CdmBleError error,
                                  @NonNull String address,
                                  @NonNull String message,
                                  boolean stateChanged) {
        this.status = status;
        this.error = error;
        this.address = address;
        this.message = message;
        this.stateChanged = stateChanged;
    }

    // ==================== Factory methods ====================

    @NonNull
    public static CdmBleOperationResult success(@NonNull String address,
                                                @NonNull String message,
                                                boolean stateChanged) {
        // A success result never carries an error.
        return new CdmBleOperationResult(CdmBleOperationStatus.SUCCESS,
                null, address, message, stateChanged);
    }

    @NonNull
    public static CdmBleOperationResult noOpAlreadyOwned(@NonNull String address,
                                                         @NonNull String message) {
        return new CdmBleOperationResult(CdmBleOperationStatus.NO_OP_ALREADY_OWNED,
                null, address, message, false);
    }

    @NonNull
    public static CdmBleOperationResult noOpNotOwned(@NonNull String address,
                                                     @Nullable CdmBleError error,
                                                     @NonNull String message) {
        return new CdmBleOperationResult(CdmBleOperationStatus.NO_OP_NOT_OWNED,
                error, address, message, false);
    }

    @NonNull
    public static CdmBleOperationResult failure(@NonNull CdmBleOperationStatus status,
                                                @Nullable CdmBleError error,
                                                @NonNull String address,
                                                @NonNull String message) {
        // The status is not checked. Passing SUCCESS here yields isSuccess true with stateChanged
        // false.
        return new CdmBleOperationResult(status, error, address, message, false);
    }

    // ==================== Getters ====================

    @NonNull
    public CdmBleOperationStatus getStatus() {
        return status;
    }

    @Nullable
    public CdmBleError getError() {
        return error;
    }

    @NonNull
    public String getAddress() {
        return address;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /**
     * Whether association state actually changed as the result of this operation
     *
     * <p>Only a success result can report true; no-op and failure results always report false.</p>
     */
    public boolean isStateChanged() {
        return stateChanged;
    }

    /**
     * Whether the operation succeeded (status == SUCCESS / NO_OP_ALREADY_OWNED / NO_OP_NOT_OWNED)
     */
    public boolean isSuccess() {
        // No-op results also count as success. Check getStatus or isStateChanged to know whether
        // anything actually changed.
        return status == CdmBleOperationStatus.SUCCESS
                || status == CdmBleOperationStatus.NO_OP_ALREADY_OWNED
                || status == CdmBleOperationStatus.NO_OP_NOT_OWNED;
    }

    /**
     * Whether the status is UNSUPPORTED
     */
    public boolean isUnsupported() {
        return status == CdmBleOperationStatus.UNSUPPORTED;
    }

    /**
     * Whether the status is REVOKED
     */
    public boolean isRevoked() {
        return status == CdmBleOperationStatus.REVOKED;
    }

    @NonNull
    @Override
    public String toString() {
        return "CdmBleOperationResult{"
                + "status=" + status
                + ", error=" + error
                + ", address='" + address + '\''
                + ", message='" + message + '\''
                + ", stateChanged=" + stateChanged
                + '}';
    }
}
