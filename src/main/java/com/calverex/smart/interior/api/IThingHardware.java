package com.calverex.smart.interior.api;

import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;
import com.calverex.smart.sdk.api.IResultCallback;

/** The SDK's LAN link to devices: which are reachable, and sending them frames. */
public interface IThingHardware {
    /** The device as found on the LAN, or null when it is not. */
    HgwBean getDevId(String devId);

    void normalControl(ThingLocalNormalControlBean data, IResultCallback callback);
}
