package com.calverex.smart.android.common.cdmwifi.request;

import java.util.regex.Pattern;

/**
 * Which Wi-Fi device to associate with: an SSID pattern, a BSSID, or both; single device or a list
 * to choose from.
 */
public final class CdmWifiAssociationRequest {
    private final Pattern ssidPattern;
    private final String bssid;
    private final boolean singleDevice;

    private CdmWifiAssociationRequest(Builder builder) {
        this.ssidPattern = builder.ssidPattern;
        this.bssid = builder.bssid;
        this.singleDevice = builder.singleDevice;
    }

    public Pattern getSsidPattern() {
        return ssidPattern;
    }

    public String getBssid() {
        return bssid;
    }

    public boolean isSingleDevice() {
        return singleDevice;
    }

    public static final class Builder {
        private Pattern ssidPattern;
        private String bssid;
        private boolean singleDevice;

        public Builder setSsidPattern(String regex) {
            this.ssidPattern = regex == null ? null : Pattern.compile(regex);
            return this;
        }

        public Builder setBssid(String bssid) {
            this.bssid = bssid;
            return this;
        }

        public Builder setSingleDevice(boolean singleDevice) {
            this.singleDevice = singleDevice;
            return this;
        }

        public CdmWifiAssociationRequest build() {
            return new CdmWifiAssociationRequest(this);
        }
    }
}
