package com.calverex.sdk.matter.presenter.pipeline;

/** The sequence of the Matter command being answered now. */
public final class MatterCommandUtils {
    public static volatile String currentSeqStr = "";

    private MatterCommandUtils() {
    }
}
