package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/** A Matter device found for commissioning: its network, the vendor's feature info and identity. */
public class DiscoveryResult {
    public MatterDeviceTypeEnum deviceType = MatterDeviceTypeEnum.UN_KNOW;
    public boolean isThingMatter;
    public FeatureInfo featureInfo = new FeatureInfo();
    public UuidInfo uuidInfo;

    /** The vendor advert's feature byte, the Matter spec version and the capability byte. */
    public static class FeatureInfo {
        public int flag;
        public int msv;
        public int capability;
        public int config;

        public void setConfigBitEnable(int bit) {
            config |= 1 << bit;
        }
    }

    /** A device reached over BLE: its connection on the chip BLE manager. */
    public static class BleDiscoveryResult extends DiscoveryResult {
        public final int connectionId;

        public BleDiscoveryResult(int connectionId) {
            this.connectionId = connectionId;
        }
    }
}
