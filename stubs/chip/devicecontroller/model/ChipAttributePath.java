// Part of the stand-in for the Matter controller library (chip): an attribute by endpoint, cluster and attribute id.
package chip.devicecontroller.model;

public final class ChipAttributePath {
    public final int endpointId;
    public final long clusterId;
    public final long attributeId;

    private ChipAttributePath(int endpointId, long clusterId, long attributeId) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.attributeId = attributeId;
    }

    public static ChipAttributePath newInstance(Integer endpointId, Integer clusterId, Integer attributeId) {
        return new ChipAttributePath(endpointId, clusterId & 0xFFFFFFFFL, attributeId & 0xFFFFFFFFL);
    }
}
