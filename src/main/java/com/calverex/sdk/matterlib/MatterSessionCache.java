package com.calverex.sdk.matterlib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The device pointers of the CASE sessions open now, by node id; cleared with the controller's sessions. */
public final class MatterSessionCache {
    private static final MatterSessionCache INSTANCE = new MatterSessionCache();
    private final Map<Long, Long> pointers = new ConcurrentHashMap<>();

    public static MatterSessionCache getInstance() {
        return INSTANCE;
    }

    public void put(long nodeId, long devicePointer) {
        pointers.put(nodeId, devicePointer);
    }

    public Long get(long nodeId) {
        return pointers.get(nodeId);
    }

    public void clear() {
        pointers.clear();
    }
}
