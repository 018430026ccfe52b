package com.calverex.smart.android.ble.api.audio;

/**
 * A device started speech: its format and profile, whether the earcon is suppressed, the dialog and
 * whether voice is played.
 */
public class ThingLEAudioStartArgs {
    public final ThingLEAudioEnum.LEAudioFormat format;
    public final int profile;
    public final boolean suppressEarcon;
    public final String dialogId;
    public final boolean playVoice;

    public ThingLEAudioStartArgs(ThingLEAudioEnum.LEAudioFormat format, int profile, boolean suppressEarcon,
            String dialogId, boolean playVoice) {
        this.format = format;
        this.profile = profile;
        this.suppressEarcon = suppressEarcon;
        this.dialogId = dialogId;
        this.playVoice = playVoice;
    }
}
