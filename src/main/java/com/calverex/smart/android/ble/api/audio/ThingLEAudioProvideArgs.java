package com.calverex.smart.android.ble.api.audio;

/**
 * A device asks for speech: its format and profile, and the dialog.
 */
public class ThingLEAudioProvideArgs {
    public final ThingLEAudioEnum.LEAudioFormat format;
    public final int profile;
    public final String dialogId;

    public ThingLEAudioProvideArgs(ThingLEAudioEnum.LEAudioFormat format, int profile, String dialogId) {
        this.format = format;
        this.profile = profile;
        this.dialogId = dialogId;
    }
}
