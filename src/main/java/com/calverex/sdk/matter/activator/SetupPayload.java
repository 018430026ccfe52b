package com.calverex.sdk.matter.activator;

/** What a device's setup code gives: its discriminator and its setup PIN. */
public class SetupPayload {
    public int discriminator;
    public long setupPinCode;
}
