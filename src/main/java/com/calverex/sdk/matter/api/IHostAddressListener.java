package com.calverex.sdk.matter.api;

import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;

/** A commissionable node found over mDNS. */
public interface IHostAddressListener {
    void hostAddress(MatterDiscoveryInfo info);
}
