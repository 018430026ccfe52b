package com.calverex.sdk.matterlib;

/** The device report waiting to be used by the next resolve of its name. */
public final class DeviceReportRegistry {
    private static final DeviceReportRegistry INSTANCE = new DeviceReportRegistry();

    public volatile DeviceReportBean pendingReport;

    public static DeviceReportRegistry getInstance() {
        return INSTANCE;
    }
}
