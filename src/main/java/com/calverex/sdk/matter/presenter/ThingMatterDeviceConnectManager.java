/*
 * Tracks which device ids have been seen on the network. When a device is dropped, it clears three
 * things: the cached bean, the discovered mark, and the resolved address of the device's
 * operational instance name. That name is built from the fabric's compressed id and the node id.
 */
package com.calverex.sdk.matter.presenter;

import com.calverex.sdk.matterlib.MatterDeviceCacheManager;
import com.calverex.sdk.matterlib.NodeAddressUtils;
import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The commissioned devices found on the network, and dropping a device with its connection. */
public enum ThingMatterDeviceConnectManager {
    INSTANCE;

    /**
     * A copy-on-write set, so it can be read from any thread without locking; adding an id twice
     * keeps one copy.
     */
    private final Set<String> discovered = new CopyOnWriteArraySet<>();

    public void markDiscovered(String devId) {
        discovered.add(devId);
    }

    public boolean isDiscovered(String devId) {
        // A null id is never discovered.
        return devId != null && discovered.contains(devId);
    }

    /** Forgets the device and the address its node was last reached at. */
    public void removeDeviceCacheAndConnection(String devId) {
        // Read before removal, because the bean's fabric and node ids are needed to name the
        // resolved entry.
        ThingMatterDeviceBean bean = MatterDeviceCacheManager.getInstance().getMatterDeviceBean(devId);
        // Cleared even when no bean is cached.
        discovered.remove(devId);
        if (bean != null) {
            MatterDeviceCacheManager.getInstance().remove(devId);
            // For example, compressed fabric id 1 and node 2 give
            // 0000000000000001-0000000000000002.
            NsdResolver.getInstance().invalidateResolved(NodeAddressUtils.formatNodeAddress(
                    ChipDeviceControllerManager.getInstance().getCompressedFabricId(bean.getFabricId()), bean.getNodeId()));
        }
    }
}
