package com.calverex.smart.android.blemesh.bean;

/**
 * A beacon-mesh device heard in a scan: its MAC, category (ability bits), mesh address, random and
 * auth code.
 */
public class SearchDeviceBean {
    private final String macAdress;
    public byte beaconMeshCategory;
    private int meshAddress;
    private final String deviceRand;
    private final String auth;

    public SearchDeviceBean(String macAdress, byte beaconMeshCategory, String deviceRand, String auth) {
        this.macAdress = macAdress;
        this.beaconMeshCategory = beaconMeshCategory;
        this.deviceRand = deviceRand;
        this.auth = auth;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public byte getBeaconMeshCategory() {
        return beaconMeshCategory;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public String getDeviceRand() {
        return deviceRand;
    }

    public String getAuth() {
        return auth;
    }
}
