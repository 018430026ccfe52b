package com.calverex.smart.android.aistream;

/** Asked by the connection for fresh server info when it has to reconnect. */
public interface ConnectionInfoProvider {
    void fetchConnectionInfo(int clientType, String username);
}
