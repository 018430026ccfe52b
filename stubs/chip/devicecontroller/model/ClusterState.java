// Part of the stand-in for the Matter controller library (chip): a cluster's attributes as read.
package chip.devicecontroller.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClusterState {
    private final Map<Long, AttributeState> attributes = new LinkedHashMap<>();

    public Map<Long, AttributeState> getAttributeStates() {
        return attributes;
    }
}
