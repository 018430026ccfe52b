package com.calverex.smart.android.common.cdmwifi.model;

/**
 * A Wi-Fi device the app is associated with.
 */
public final class CdmWifiDevice {
    private final String bssid;
    private final String ssid;
    private final int associationId;

    private CdmWifiDevice(Builder builder) {
        this.bssid = builder.bssid;
        this.ssid = builder.ssid;
        this.associationId = builder.associationId;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    /** The platform's association id, or -1 below API 33. */
    public int getAssociationId() {
        return associationId;
    }

    public static final class Builder {
        private String bssid;
        private String ssid;
        private int associationId = -1;

        public Builder setBssid(String bssid) {
            this.bssid = bssid;
            return this;
        }

        public Builder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setAssociationId(int associationId) {
            this.associationId = associationId;
            return this;
        }

        public CdmWifiDevice build() {
            return new CdmWifiDevice(this);
        }
    }
}
