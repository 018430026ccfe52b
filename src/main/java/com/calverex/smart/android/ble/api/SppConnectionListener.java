package com.calverex.smart.android.ble.api;

/**
 * The state argument is one of the STATE_ strings declared here. They are plain strings, so
 * compare them with equals.
 */
public interface SppConnectionListener {

    /**
     * Connected state
     */
    String STATE_CONNECTED = "connected";

    /**
     * Disconnected state
     */
    String STATE_DISCONNECTED = "disconnected";

    /**
     * Connecting state
     */
    String STATE_CONNECTING = "connecting";

    /**
     * Callback notification when the connection state changes
     *
     * @param state {@link #STATE_CONNECTED}/{@link #STATE_DISCONNECTED}/{@link #STATE_CONNECTING}
     */
    void onStateChanged(String associationId, String state, String extraCode, String extraMsg);
}
