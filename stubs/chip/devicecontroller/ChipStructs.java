// Part of the stand-in for the Matter controller library (chip): the cluster structures read from nodes.
package chip.devicecontroller;

/**
 * Holds two cluster structs as public fields set by their constructors, without the field-printing
 * toString that the Matter library's generated structs have.
 */
public class ChipStructs {
    public static class NetworkCommissioningClusterNetworkInfoStruct {
        public byte[] networkID;
        public Boolean connected;

        public NetworkCommissioningClusterNetworkInfoStruct(byte[] networkID, Boolean connected) {
            this.networkID = networkID;
            this.connected = connected;
        }
    }

    public static class OperationalCredentialsClusterFabricDescriptorStruct {
        public byte[] rootPublicKey;
        public Integer vendorID;
        public Long fabricID;
        public Long nodeID;
        public String label;
        public Integer fabricIndex;

        public OperationalCredentialsClusterFabricDescriptorStruct(byte[] rootPublicKey, Integer vendorID, Long fabricID,
                Long nodeID, String label, Integer fabricIndex) {
            this.rootPublicKey = rootPublicKey;
            this.vendorID = vendorID;
            this.fabricID = fabricID;
            this.nodeID = nodeID;
            this.label = label;
            this.fabricIndex = fabricIndex;
        }
    }
}
