/*
 * Mutable holder for the conditions gathered while deciding how a Thread device is paired through
 * a gateway. Callers write the public fields directly. Two values are derived from the device id
 * fields: which id to use when binding to the gateway, and whether a same-space activation exists.
 */
package com.calverex.sdk.matter.model.bean;

import android.text.TextUtils;

import com.calverex.smart.sdk.bean.ThreadNetworkInfoBean;

public class ThreadPairConditions {
    public String gwId;
    public boolean isGwSupportThread = false;
    public boolean isThreadBle = false;
    public boolean isBleActivated = false;
    public boolean isThingCloudActivated = false;

    public ThreadNetworkInfoBean networkInfoBean = null;
    public boolean isThreadNetworkUnavailable = false;
    public boolean isFoundByBle = false;
    public boolean isAttachToMatter = false;

    public boolean useATM = false;

    public String cloudNewDeviceDevId = null;
    public String sameSpaceDeviceDevId = null;

    /**
     * 优先使用 cloudNewDeviceDevId
     * 否则 useATM 时使用 sameSpaceDeviceDevId
     */
    public String getDeviceIdForBindGw() {
        // TextUtils.isEmpty treats both null and "" as absent, so an empty cloud id falls through
        // to the useATM check.
        if (!TextUtils.isEmpty(cloudNewDeviceDevId)) {
            return cloudNewDeviceDevId;
        }
        if (useATM) {
            // Returned as is, so this may be null or empty when useATM is set but no same-space id
            // was recorded.
            return sameSpaceDeviceDevId;
        }
        return null;
    }

    public boolean isSameSpaceBleActivated() {
        // Example: null or "" gives false, and "abc" gives true.
        return !TextUtils.isEmpty(sameSpaceDeviceDevId);
    }


    @Override
    public String toString() {
        // Reports only whether networkInfoBean is present, not its contents. useATM, isFoundByBle
        // and the two device ids are left out, apart from the derived same-space flag.
        return "ThreadPairConditions{" +
                "gwId='" + gwId + '\'' +
                ", isGwSupportThread=" + isGwSupportThread +
                ", isThreadBle=" + isThreadBle +
                ", isBleActivated=" + isBleActivated +
                ", isThingCloudActivated=" + isThingCloudActivated +
                ", isSameSpaceBleActivated=" + isSameSpaceBleActivated() +
                ", isAttachToMatter=" + isAttachToMatter +
                ", networkInfoBean = " + (networkInfoBean != null) +
                ", isThreadNetworkUnavailable=" + isThreadNetworkUnavailable +
                '}';
    }
}
