package com.calverex.sdk.matterlib;

/** The commissioning flow in progress, told when a step it waits for fails. */
public interface MatterCommissioner {
    void reportError(String code, String message);
}
