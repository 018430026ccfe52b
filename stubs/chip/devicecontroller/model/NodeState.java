// Part of the stand-in for the Matter controller library (chip): what a read returned, by endpoint, cluster and attribute.
package chip.devicecontroller.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NodeState {
    private final Map<Integer, EndpointState> endpoints = new LinkedHashMap<>();

    public Map<Integer, EndpointState> getEndpointStates() {
        return endpoints;
    }

    public void put(int endpointId, long clusterId, long attributeId, Object value) {
        EndpointState endpoint = endpoints.computeIfAbsent(endpointId, k -> new EndpointState());
        endpoint.getClusterStates().computeIfAbsent(clusterId, k -> new ClusterState())
                .getAttributeStates().put(attributeId, new AttributeState(value));
    }
}
