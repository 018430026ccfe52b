package com.calverex.sdk.bluetooth;

/**
 * A beacon-mesh node's activation reply: its node address (as hex, its uuid here) and MAC (hex,
 * upper case, no colons); the publish address is added by the request that was answered. On air it
 * is the vendor's manufacturer data: 0x69, the node address (2 bytes) and the MAC (6 bytes).
 */
public class BeaconActInfo extends BeaconMessage {
    public static final int TYPE = 0x69;

    private final String uuid;
    private final String mac;
    private String publishAddress;

    public BeaconActInfo(String uuid, String mac) {
        this.uuid = uuid;
        this.mac = mac;
    }

    /** The reply in an advert's manufacturer data, or null when it holds none. */
    public static BeaconActInfo parse(byte[] data) {
        if (data == null || data.length < 9 || (data[0] & 0xFF) != TYPE) {
            return null;
        }
        byte[] address = {data[1], data[2]};
        byte[] mac = new byte[6];
        System.arraycopy(data, 3, mac, 0, 6);
        return new BeaconActInfo(NodeAddressUtils.toHexString(address), HexUtils.bytesToHexString(mac));
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public String getPublishAddress() {
        return publishAddress;
    }

    public void setPublishAddress(String publishAddress) {
        this.publishAddress = publishAddress;
    }
}
