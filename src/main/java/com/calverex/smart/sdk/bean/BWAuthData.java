package com.calverex.smart.sdk.bean;

/**
 * What the cloud checks of one beacon-Wi-Fi advert: MAC, random and sign.
 */
public class BWAuthData {
    private String mac;
    private String random;
    private String sign;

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
