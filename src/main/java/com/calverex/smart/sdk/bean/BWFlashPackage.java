package com.calverex.smart.sdk.bean;

/**
 * A beacon-Wi-Fi device's last advert with the flash data the cloud gave for it.
 */
public class BWFlashPackage {
    private BWAdvData bwAdvData;
    private BWFlashData bwFlashData;

    public BWAdvData getBWAdvData() {
        return bwAdvData;
    }

    public void setBWAdvData(BWAdvData bwAdvData) {
        this.bwAdvData = bwAdvData;
    }

    public BWFlashData getBWFlashData() {
        return bwFlashData;
    }

    public void setBWFlashData(BWFlashData bwFlashData) {
        this.bwFlashData = bwFlashData;
    }
}
