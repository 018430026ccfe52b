/*
 * Gets a cluster object for a node. It looks up the controller of the fabric, asks that controller
 * for a connected device pointer, and wraps the pointer in the requested cluster on endpoint 0.
 * Each outcome ends in onResult, with a null cluster when there is no controller or the connection
 * fails.
 */
package com.calverex.sdk.matter.presenter.cluster;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.GetConnectedDeviceCallbackJni;

import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.smart.android.common.utils.L;

/** Connects to a node of a fabric and hands back one of its clusters on endpoint 0. */
public final class ClusterConnector {
    private ClusterConnector() {
    }

    /**
     * Builds the cluster from a device pointer, so connect stays the same for every cluster type.
     */
    private interface Factory<T> {
        T create(long devicePointer);
    }

    private static <T> void connect(long fabricId, final long nodeId, final Factory<T> factory, final ClusterCallback<T> callback) {
        ChipDeviceController controller = ChipDeviceControllerManager.getInstance().getControllerByFabric(fabricId);
        // No controller for the fabric: the callback is answered at once, on the caller's thread,
        // with null.
        if (controller == null) {
            callback.onResult(nodeId, null);
            return;
        }
        controller.getConnectedDevicePointer(nodeId, new GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                // Reached only with a live pointer; the factory fixes endpoint 0.
                callback.onResult(nodeId, factory.create(devicePointer));
            }

            @Override
            public void onConnectionFailure(long failedNodeId, Exception error) {
                L.w("thing_matter ClusterConnector", "connect " + failedNodeId + " failed: " + error);
                // Reports the node id that was requested, not the one the failure names.
                callback.onResult(nodeId, null);
            }
        });
    }

    public static void getAdministratorCommissioningCluster(long fabricId, long nodeId,
            ClusterCallback<ChipClusters.AdministratorCommissioningCluster> callback) {
        connect(fabricId, nodeId, pointer -> new ChipClusters.AdministratorCommissioningCluster(pointer, 0), callback);
    }

    public static void getOperationalCredentialsCluster(long fabricId, long nodeId,
            ClusterCallback<ChipClusters.OperationalCredentialsCluster> callback) {
        connect(fabricId, nodeId, pointer -> new ChipClusters.OperationalCredentialsCluster(pointer, 0), callback);
    }
}
