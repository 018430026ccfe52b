package com.calverex.smart.interior.api;

/** The SDK's LAN hardware plugin. */
public interface IThingHardwarePlugin {
    IThingHardware getHardwareInstance();
}
