/*
 * Routes commands for one Matter device through a CHIP device controller and reports the results
 * to an IThingDataCallback. sendCommand looks up the cached device bean by deviceId and asks the
 * main controller for a connected device pointer. For the "matter_command" request type it then
 * dispatches on data.command to open a commissioning window, revoke commissioning, remove a fabric
 * or read attributes. Each branch reports through one command callback, which wraps successes as
 * JSON strings and posts results to the main thread. AdministratorCommissioningCluster handles are
 * cached in a static map, and fabric removal is chained through RemoveFabricConnectCallback and
 * RemoveFabricResponseCallback.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;
import android.util.Base64;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipStructs;
import chip.devicecontroller.GetConnectedDeviceCallbackJni;
import chip.devicecontroller.NetworkLocation;
import chip.devicecontroller.model.AttributeState;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ClusterState;
import chip.devicecontroller.model.EndpointState;
import chip.devicecontroller.model.NodeState;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.presenter.cluster.ClusterCallback;
import com.calverex.sdk.matter.presenter.cluster.ClusterConnector;
import com.calverex.sdk.matter.presenter.pipeline.MatterCommandUtils;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MainThreadPoster;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MatterPipeline extends DevicePipeline {
    static final String TAG = "matter ThingPipeline";
    // Keyed by "<fabricId>#<deviceId>"
    public static Map<String, ChipClusters.AdministratorCommissioningCluster> commissioningClusters = new ConcurrentHashMap<>();

    public MatterPipeline(String devId) {
        super(devId);
    }

    @Override
    public int getCommunicationType() {
        return CommunicationEnum.THING_MATTER.getType();
    }

    @Override
    public boolean isAvailable() {
        // Devices without multiple-fabric pipeline support count as available. Otherwise
        // availability depends on whether the connect manager has discovered the device.
        if (!ModuleBusiness.INSTANCE.isSupportMultipleFabricPipelines(deviceId)) {
            return true;
        }
        return ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(deviceId);
    }

    @Override
    public String getName() {
        return CommunicationEnum.THING_MATTER.name();
    }

    @Override
    public void sendCommand(final String reqType, JSONObject command, final IThingDataCallback<String> resultCallback) {
        // Errors below go to the pipeline's callback: the caller's.
        callback = resultCallback;
        ChipDeviceController controller = ChipDeviceControllerManager.getInstance().getMainDeviceController();
        // The missing-bean check runs before the controller null check, so a device that is not
        // cached reports 3999 even when no controller exists.
        ThingMatterDeviceBean matterDeviceBean = MatterDeviceCacheManager.getInstance().getMatterDeviceBean(deviceId);
        if (matterDeviceBean == null) {
            if (callback != null) {
                L.w(TAG, "Device not exit.. " + deviceId);
                callback.onError("3999", "Device not exit.");
            }
            return;
        }

        final long nodeId = matterDeviceBean.getNodeId();
        if (controller != null) {
            // The connection is asynchronous, so the command is built and sent only once the
            // controller returns a device pointer for the node id. A connection failure goes
            // straight to resultCallback as 3999 with the exception text.
            controller.getConnectedDevicePointer(nodeId, new GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback() {
                @Override
                public void onConnectionFailure(long nodeId, Exception error) {
                    L.w(TAG, "onConnectionFailure " + error.toString());
                    IThingDataCallback callback1 = resultCallback;
                    if (callback1 != null) {
                        callback1.onError("3999", error.toString());
                    }
                }

                @Override
                public void onDeviceConnected(long devicePointer) {
                    // Only the "matter_command" request type is handled. Any other reqType
                    // connects and then returns without calling either callback method.
                    if (TextUtils.equals("matter_command", reqType)) {
                        final JSONObject data = command.getJSONObject("data");
                        final String reqCommand = data.getString("command");
                        // This callback is shared by every command branch. Errors are forwarded to
                        // resultCallback on the main thread. A success is wrapped in a JSON object
                        // holding reqType and a data object with command, attributes, success
                        // true, code 0 and seq.
                        final IThingDataCallback commandCallback = new IThingDataCallback() {
                            @Override
                            public void onError(final String s, final String s1) {
                                MainThreadPoster.INSTANCE.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resultCallback != null) {
                                            resultCallback.onError(s, s1);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(Object o) {
                                L.i(TAG, "matter pipeline sendCommand result: " + o.toString());
                                // Only read results are reshaped. Other commands put their raw
                                // result under "attributes", such as the empty string from revoke
                                // or status code 0 from remove_fabric.
                                if (TextUtils.equals("read_attributes", reqCommand)) {
                                    NodeState nodeState = (NodeState) o;
                                    Map<Integer, EndpointState> endpointStates = nodeState.getEndpointStates();
                                    // An empty read is logged and reported as an empty attribute
                                    // list.
                                    if (endpointStates.isEmpty() || endpointStates.size() == 0) {
                                        L.w(TAG, "endpointStates.isEmpty() || endpointStates.size() == 0");
                                        o = new ArrayList<>();
                                    }

                                    // Flattens the endpoint, cluster and attribute tree into one
                                    // map per attribute. For example, endpoint 1 holding cluster
                                    // 40 with attributes 2 and 3 yields two entries, each with
                                    // endpointId 1, clusterId 40, its own attributeId and its
                                    // converted payload.
                                    List<Map<String, Object>> resultAttributesList = new ArrayList<>();
                                    for (Integer endpointId : endpointStates.keySet()) {
                                        EndpointState endpointState = endpointStates.get(endpointId);
                                        Map<Long, ClusterState> clusterStates = endpointState.getClusterStates();
                                        for (Long clusterId : clusterStates.keySet()) {
                                            ClusterState clusterState = clusterStates.get(clusterId);
                                            Map<Long, AttributeState> attributeStates = clusterState.getAttributeStates();

                                            for (Long attributeId : attributeStates.keySet()) {
                                                Map<String, Object> resultAttributes = new HashMap<>();
                                                resultAttributes.put("endpointId", endpointId);
                                                resultAttributes.put("clusterId", clusterId);
                                                resultAttributes.put("attributeId", attributeId);
                                                AttributeState attributeState = attributeStates.get(attributeId);
                                                Object convertAttributeValue = convertAttributeValue(attributeState.getValue());
                                                resultAttributes.put("payload", convertAttributeValue);
                                                resultAttributesList.add(resultAttributes);
                                            }
                                        }
                                        // o is reassigned after each endpoint, so once the loop
                                        // ends it refers to the one list holding the attributes of
                                        // all endpoints.
                                        o = resultAttributesList;
                                    }

                                }
                                final JSONObject attributes = new JSONObject();
                                attributes.put("command", reqCommand);
                                attributes.put("attributes", o);
                                attributes.put("success", true);
                                attributes.put("code", 0);
                                // seq is read from the shared MatterCommandUtils field when the
                                // result arrives, not when the command was sent.
                                attributes.put("seq", MatterCommandUtils.currentSeqStr);

                                final JSONObject result = new JSONObject();
                                result.put("reqType", reqType);
                                result.put("data", attributes);
                                // The success is posted to the main thread, like errors, so
                                // resultCallback always runs there.
                                MainThreadPoster.INSTANCE.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultCallback.onSuccess(result.toJSONString());
                                    }
                                });
                            }
                        };

                        // Unknown command names are reported through the same command callback,
                        // with code 3999.
                        switch (reqCommand) {
                            case "open_commissioning_window":
                                // The whole data object is mapped onto MultipleFabricPasscode.
                                // iteration is then filled separately from the "iterations" key,
                                // because that key's name differs from the field's.
                                IThingMatterMultipleFabricDevice.MultipleFabricPasscode multipleFabricPasscode = command.getObject("data", IThingMatterMultipleFabricDevice.MultipleFabricPasscode.class);
                                multipleFabricPasscode.iteration = data.getInteger("iterations");
                                openCommissioningWindow(devicePointer, multipleFabricPasscode, commandCallback);
                                break;
                            case "revoke_commissioning":
                                revokeCommissioning(commandCallback);
                                break;
                            case "remove_fabric":
                                Integer fabricIndex = data.getInteger("fabricIndex");
                                removeFabric(fabricIndex, commandCallback);
                                break;
                            case "read_attributes":
                                // Each array item supplies endpointId, clusterId and attributeId.
                                // They are read back as Integers by serialising the array to a
                                // JSON string and parsing it as a list of Maps.
                                JSONArray jSONArray = data.getJSONArray("attributes");
                                List<ChipAttributePath> attributePaths = new ArrayList<>();
                                for (Map<String, Integer> mapKV : JSONObject.parseArray(jSONArray.toJSONString(), Map.class)) {
                                    Integer endpointId = mapKV.get("endpointId");
                                    Integer clusterId = mapKV.get("clusterId");
                                    Integer attributeId = mapKV.get("attributeId");
                                    ChipAttributePath attributePath = ChipAttributePath.newInstance(endpointId, clusterId, attributeId);
                                    attributePaths.add(attributePath);
                                }
                                // The read result arrives in commandCallback as a NodeState, which
                                // its onSuccess flattens into the attribute list.
                                MatterClustersOperate.readAttributes(devicePointer, attributePaths, false, commandCallback);
                                break;
                            default:
                                commandCallback.onError("3999", "Unsupported command: " + reqCommand);
                                break;
                        }
                    }
                }
            });
        } else {
            // No main controller exists, so the request fails with 3028 before any connection
            // attempt.
            if (callback != null) {
                L.w(TAG, "Device controller uninitialized.");
                callback.onError("3028", "Device controller uninitialized.");
            }
        }
    }

    /**
     * Revokes commissioning, reusing the cached AdministratorCommissioningCluster for this fabric
     * and device when one exists. Otherwise it connects by fabric and node id and caches the
     * result before sending. A failed connection reports 3036 and a missing device bean reports
     * 3028.
     */
    public void revokeCommissioning(final IThingDataCallback callback1) {
        ThingMatterDeviceBean matterDeviceBean = MatterDeviceCacheManager.getInstance().getMatterDeviceBean(deviceId);
        if (matterDeviceBean != null) {
            ChipClusters.AdministratorCommissioningCluster administratorCommissioningCluster = commissioningClusters.get(matterDeviceBean.getFabricId() + "#" + deviceId);
            if (administratorCommissioningCluster != null) {
                revokeCommissioningCommand(administratorCommissioningCluster, callback1);
            } else {
                ClusterConnector.getAdministratorCommissioningCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new ClusterCallback<ChipClusters.AdministratorCommissioningCluster>() {
                    @Override
                    public void onResult(long l, ChipClusters.AdministratorCommissioningCluster administratorCommissioningCluster) {
                        if (administratorCommissioningCluster != null) {
                            // The cluster is cached only when non-null, so a failed connection is
                            // tried again on the next call.
                            commissioningClusters.put(matterDeviceBean.getFabricId() + "#" + deviceId, administratorCommissioningCluster);
                            revokeCommissioningCommand(administratorCommissioningCluster, callback1);
                        } else {
                            L.e(TAG, "revokeCommissioningCommand onConnectionFailure");
                            if (callback1 != null) {
                                callback1.onError("3036", "Connect failed.");
                            }
                        }
                    }
                });
            }
        } else {
            if (callback1 != null) {
                callback1.onError("3028", "Matter device uninitialized or be removed");
            }
        }
    }

    /**
     * Sends the revoke command with 10000 as the timed-invoke timeout. Errors are reported as 3038
     * with the exception text, and success is reported as an empty string.
     */
    public final void revokeCommissioningCommand(ChipClusters.AdministratorCommissioningCluster administratorCommissioningCluster, IThingDataCallback resultCallback) {
        administratorCommissioningCluster.revokeCommissioning(new ChipClusters.DefaultClusterCallback() {
            @Override
            public void onError(Exception e) {
                L.e(TAG, "revokeCommissioningCommand onError: ", e);
                if (resultCallback != null) {
                    resultCallback.onError("3038", "revokeCommissioning: " + e);
                }
            }

            @Override
            public void onSuccess() {
                L.i(TAG, "revokeCommissioningCommand onSuccess");
                if (resultCallback != null) {
                    resultCallback.onSuccess("");
                }
            }
        }, 10000);
    }

    /**
     * Unlike revoke, this connects to the OperationalCredentialsCluster on every call, with no
     * cache. RemoveFabricConnectCallback then sends removeFabric for fabricIndex, and a missing
     * device bean reports 3028.
     */
    public void removeFabric(final Integer fabricIndex, IThingDataCallback callback1) {
        ThingMatterDeviceBean matterDeviceBean = MatterDeviceCacheManager.getInstance().getMatterDeviceBean(deviceId);
        if (matterDeviceBean != null) {
            ClusterConnector.getOperationalCredentialsCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new RemoveFabricConnectCallback(this, callback1, fabricIndex));
        } else {
            if (callback1 != null) {
                callback1.onError("3028", "Matter device uninitialized or be removed");
            }
        }
    }

    /**
     * Uses the controller for the device's own fabric, not the main controller that sendCommand
     * used to get devicePointer. The work runs as an OpenCommissioningWindowTask handed to
     * ThingExecutor.
     */
    public void openCommissioningWindow(final long devicePointer, final IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode, final IThingDataCallback callback) {
        final ThingMatterDeviceBean matterDeviceBean = MatterDeviceCacheManager.getInstance().getMatterDeviceBean(deviceId);
        final long fabricId = matterDeviceBean.getFabricId();
        final ChipDeviceController controller = ChipDeviceControllerManager.getInstance().getControllerByFabric(fabricId);
        if (controller != null) {
            ThingExecutor.getInstance().excutorCallerRunsPolicy(
                    new OpenCommissioningWindowTask(MatterPipeline.this, matterDeviceBean, controller, devicePointer, passcode, callback));
        } else {
            if (callback != null) {
                callback.onError("3028", "Matter device controller uninitialized.");
            }
        }
    }

    /**
     * Registers the controller's current network location for the node with NsdResolver. The key
     * is the node address built from the fabric's compressed fabric id and the node id.
     */
    public static void updateNetworkLocation(ThingMatterDeviceBean deviceBean, ChipDeviceController controller) {
        String nodeAddress = NodeAddressUtils.formatNodeAddress(
                ChipDeviceControllerManager.getInstance().getCompressedFabricId(deviceBean.getFabricId()), deviceBean.getNodeId());
        NetworkLocation networkLocation = controller.getNetworkLocation(deviceBean.getNodeId());
        NsdResolver.getInstance().addSharedDevice(nodeAddress, networkLocation);
    }

    /**
     * Only ArrayList values are rewritten: each item becomes a JSON object keyed by its struct
     * field tags as strings. Number items are kept as they are; items of any other type become
     * empty objects. Non-list values are returned unchanged.
     */
    public final Object convertAttributeValue(Object attributeValue) {
        JSONArray jArray = new JSONArray();
        if (attributeValue instanceof ArrayList) {
            ArrayList<Object> attributeValueList = (ArrayList<Object>) attributeValue;
            for (Object attributeValueItem : attributeValueList) {
                JSONObject jsonObject = new JSONObject();
                if (attributeValueItem instanceof ChipStructs.NetworkCommissioningClusterNetworkInfoStruct) {
                    ChipStructs.NetworkCommissioningClusterNetworkInfoStruct networkInfo = (ChipStructs.NetworkCommissioningClusterNetworkInfoStruct) attributeValueItem;
                    // The network id bytes are Base64-encoded so they fit in JSON. Key 0 holds the
                    // encoded id and key 1 the connected flag.
                    jsonObject.put("0", Base64.encodeToString(networkInfo.networkID, Base64.DEFAULT));
                    jsonObject.put("1", networkInfo.connected);
                }

                if (attributeValueItem instanceof ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct) {
                    ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct networkInfo = (ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct) attributeValueItem;
                    // The root public key is Base64-encoded like the network id, and the fabric
                    // index goes under key 254.
                    jsonObject.put("1", Base64.encodeToString(networkInfo.rootPublicKey, Base64.DEFAULT));
                    jsonObject.put("2", networkInfo.vendorID);
                    jsonObject.put("3", networkInfo.fabricID);
                    jsonObject.put("4", networkInfo.nodeID);
                    jsonObject.put("5", networkInfo.label);
                    jsonObject.put("254", networkInfo.fabricIndex);
                }
                jArray.add(attributeValueItem instanceof Number ? attributeValueItem : jsonObject);
            }
            return jArray;
        } else {
            return attributeValue;
        }
    }
}
