package com.calverex.sdk.matterlib;

import java.util.Locale;

public final class NodeAddressUtils {
    private NodeAddressUtils() {
    }

    /** An operational node's DNS-SD instance name: compressed fabric id and node id, 16 hex digits each. */
    public static String formatNodeAddress(long compressedFabricId, long nodeId) {
        return String.format(Locale.ROOT, "%016X-%016X", compressedFabricId, nodeId);
    }
}
