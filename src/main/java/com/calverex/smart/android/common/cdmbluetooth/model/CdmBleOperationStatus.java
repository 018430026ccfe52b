package com.calverex.smart.android.common.cdmbluetooth.model;

/**
 * CDM Bluetooth operation status
 *
 * <p>Unlike {@link CdmBleError}, the status does not indicate "error semantics" but only
 * "outcome classification".</p>
 */
public enum CdmBleOperationStatus {

    /**
     * Operation succeeded
     */
    SUCCESS,

    /**
     * No-op: already owned; counted as success
     */
    NO_OP_ALREADY_OWNED,

    /**
     * No-op: not owned; counted as success
     */
    NO_OP_NOT_OWNED,

    /**
     * Resources have been released
     */
    RELEASED,

    /**
     * Not supported
     */
    UNSUPPORTED,

    /**
     * Invalid address
     */
    INVALID_ADDRESS,

    /**
     * Address not associated
     */
    NOT_ASSOCIATED,

    /**
     * Association revoked
     */
    REVOKED,

    /**
     * Other error
     */
    ERROR
}
