// Part of the stand-in for the Matter controller library (chip): the clusters the app invokes, on an open session.
package chip.devicecontroller;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

public class ChipClusters {

    public interface DefaultClusterCallback {
        void onSuccess();

        void onError(Exception error);
    }

    /** A value as the node sent it: structs (objects with a "struct" name) become ChipStructs, lists stay lists. */
    static Object value(Object raw) {
        if (raw instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) raw) {
                list.add(value(item));
            }
            return list;
        }
        if (raw instanceof JSONObject) {
            JSONObject o = (JSONObject) raw;
            // Only NetworkInfo and FabricDescriptor objects become typed structs in this stub. Any
            // other JSON object is returned as a raw JSONObject, whereas the library decodes every
            // cluster struct into its own class.
            if ("NetworkInfo".equals(o.getString("struct"))) {
                return new ChipStructs.NetworkCommissioningClusterNetworkInfoStruct(
                        Base64.getDecoder().decode(o.getString("networkID")), o.getBoolean("connected"));
            }
            if ("FabricDescriptor".equals(o.getString("struct"))) {
                return new ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct(
                        Base64.getDecoder().decode(o.getString("rootPublicKey")), o.getInteger("vendorID"), o.getLong("fabricID"),
                        o.getLong("nodeID"), o.getString("label"), o.getInteger("fabricIndex"));
            }
        }
        return raw;
    }

    public abstract static class BaseChipCluster {
        protected final long devicePointer;
        protected final int endpointId;

        protected BaseChipCluster(long devicePointer, int endpointId) {
            this.devicePointer = devicePointer;
            this.endpointId = endpointId;
        }

        protected JSONObject invoke(long clusterId, String command, JSONObject args, int timedInvokeTimeoutMs) {
            return ChipDeviceController.invoke(devicePointer, new JSONObject().fluentPut("op", "invoke").fluentPut("endpoint", endpointId)
                    .fluentPut("cluster", clusterId).fluentPut("command", command).fluentPut("args", args)
                    .fluentPut("timedMs", timedInvokeTimeoutMs));
        }
    }

    public static class AdministratorCommissioningCluster extends BaseChipCluster {
        public static final long CLUSTER_ID = 0x003C;

        public AdministratorCommissioningCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId);
        }

        public void revokeCommissioning(DefaultClusterCallback callback, int timedInvokeTimeoutMs) {
            // The callback runs on the calling thread before this method returns, unlike the
            // library, which reports the command's result later from its own thread.
            JSONObject answer = invoke(CLUSTER_ID, "RevokeCommissioning", new JSONObject(), timedInvokeTimeoutMs);
            if (answer.getIntValue("status") == 0) {
                callback.onSuccess();
            } else {
                callback.onError(new ChipDeviceControllerException(answer.getIntValue("status"), String.valueOf(answer.get("error"))));
            }
        }
    }

    public static class OperationalCredentialsCluster extends BaseChipCluster {
        public static final long CLUSTER_ID = 0x003E;

        public interface NOCResponseCallback {
            void onSuccess(Integer statusCode, Optional<Integer> fabricIndex, Optional<String> debugText);

            void onError(Exception error);
        }

        public OperationalCredentialsCluster(long devicePointer, int endpointId) {
            super(devicePointer, endpointId);
        }

        public void removeFabric(NOCResponseCallback callback, Integer fabricIndex) {
            JSONObject answer = invoke(CLUSTER_ID, "RemoveFabric", new JSONObject().fluentPut("fabricIndex", fabricIndex), 0);
            if (!answer.containsKey("statusCode")) {
                callback.onError(new ChipDeviceControllerException(answer.getIntValue("status"), String.valueOf(answer.get("error"))));
                return;
            }
            callback.onSuccess(answer.getInteger("statusCode"), Optional.ofNullable(answer.getInteger("fabricIndex")),
                    Optional.ofNullable(answer.getString("debugText")));
        }
    }
}
