package com.calverex.sdk.matterlib;

import chip.platform.ChipMdnsCallback;

/** A resolve callback that also hears when a name could not be resolved. */
public abstract class MdnsResolveCallback implements ChipMdnsCallback {
    public abstract void onResolveFailed(String serviceName, String serviceType);
}
