package com.calverex.smart.sdk;

/** Settings the SDK's functions share: the vendor id a Matter controller uses for CSA devices. */
public final class FunCommonConfig {
    private volatile int matterCsaVid;

    /** The CSA vendor id set from the app's resources, else [defaultVid]. */
    public int getMatterCSAVid(int defaultVid) {
        return matterCsaVid != 0 ? matterCsaVid : defaultVid;
    }

    public void setMatterCSAVid(int vid) {
        matterCsaVid = vid;
    }
}
