// Part of the stand-in for the Matter controller library (chip): an endpoint's clusters as read.
package chip.devicecontroller.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EndpointState {
    private final Map<Long, ClusterState> clusters = new LinkedHashMap<>();

    public Map<Long, ClusterState> getClusterStates() {
        return clusters;
    }
}
