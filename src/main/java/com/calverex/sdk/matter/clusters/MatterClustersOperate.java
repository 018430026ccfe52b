/*
 * Reads Matter attributes through CHIP device controllers. readAttributes uses the main
 * controller, and readVidAndPid uses the controller for the given fabric. Both report "3028" when
 * there is no controller and "3038" when a read fails. The constants are the Basic Information
 * cluster id and its vendor and product attribute ids.
 */
package com.calverex.sdk.matter.clusters;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ReportCallback;
import chip.devicecontroller.model.AttributeState;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ClusterState;
import chip.devicecontroller.model.EndpointState;
import chip.devicecontroller.model.NodeState;

import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.Arrays;
import java.util.List;

/** Reads attributes of a connected node. */
public final class MatterClustersOperate {
    public static final int BASIC_INFORMATION = 0x28;
    public static final int VENDOR_ID = 2;
    public static final int PRODUCT_ID = 4;
    /**
     * Both reads pass this timeout to the controller.
     */
    private static final int READ_TIMEOUT_MS = 5000;

    private MatterClustersOperate() {
    }

    /** Reads the paths on the main controller's session; the callback gets the NodeState. */
    @SuppressWarnings("unchecked")
    public static void readAttributes(long devicePointer, List<ChipAttributePath> paths, boolean fabricFiltered,
            final IThingDataCallback callback) {
        ChipDeviceController controller = ChipDeviceControllerManager.getInstance().getMainDeviceController();
        // Returning early here means no read is started and the callback gets exactly one error.
        if (controller == null) {
            callback.onError("3028", "Device controller uninitialized.");
            return;
        }
        controller.readPath(new ReportCallback() {
            @Override
            public void onReport(NodeState nodeState) {
                // The whole NodeState goes to the caller unparsed. Picking values out of it is
                // left to the caller.
                callback.onSuccess(nodeState);
            }

            @Override
            public void onError(ChipAttributePath attributePath, Exception e) {
                // The attribute path is dropped; only the exception's text reaches the caller.
                callback.onError("3038", String.valueOf(e));
            }
        }, devicePointer, paths, null, fabricFiltered, READ_TIMEOUT_MS);
    }

    /** Reads the node's vendor and product ids; the callback gets the vendor id. */
    public static void readVidAndPid(long fabricId, long devicePointer, final IThingResultCallback<Integer> callback) {
        ChipDeviceController controller = ChipDeviceControllerManager.getInstance().getControllerByFabric(fabricId);
        if (controller == null) {
            callback.onError("3028", "Device controller uninitialized.");
            return;
        }
        controller.readAttributePath(new ReportCallback() {
            @Override
            public void onReport(NodeState nodeState) {
                // Endpoint 0 is where the Basic Information cluster is read. The cluster and
                // attribute ids are cast to long so the boxed keys are Longs.
                EndpointState root = nodeState.getEndpointStates().get(0);
                ClusterState basic = root == null ? null : root.getClusterStates().get((long) BASIC_INFORMATION);
                AttributeState vendor = basic == null ? null : basic.getAttributeStates().get((long) VENDOR_ID);
                // A missing endpoint, cluster or attribute gives the same "no vendor id" error.
                if (vendor == null) {
                    callback.onError("3038", "no vendor id");
                } else {
                    // The value is cast to Number first, so a Long of 4660 arrives as the int
                    // 4660.
                    callback.onSuccess(((Number) vendor.getValue()).intValue());
                }
            }

            @Override
            public void onError(ChipAttributePath attributePath, Exception e) {
                callback.onError("3038", String.valueOf(e));
            }
        }, devicePointer, Arrays.asList(ChipAttributePath.newInstance(0, BASIC_INFORMATION, VENDOR_ID),
                ChipAttributePath.newInstance(0, BASIC_INFORMATION, PRODUCT_ID)), READ_TIMEOUT_MS);
    }
}
