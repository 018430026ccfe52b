package com.calverex.smart.sdk.bean;

/**
 * A beacon-Wi-Fi advert: the advertiser's Bluetooth address, the device's MAC, its random and the sign over them.
 */
public class BWAdvData {
    private String address;
    private String mac;
    private String random;
    private String sign;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
