package com.calverex.sdk.matter.discover.ble.bean;

import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/** A Matter advert's vendor part: whether it is the vendor's device, its network and feature info. */
public class ThingMatterLeBean extends DiscoveryResult {
    public void setThingMatter(boolean thingMatter) {
        isThingMatter = thingMatter;
    }

    public void setDeviceType(MatterDeviceTypeEnum type) {
        deviceType = type;
    }

    public MatterDeviceTypeEnum getDeviceType() {
        return deviceType;
    }
}
