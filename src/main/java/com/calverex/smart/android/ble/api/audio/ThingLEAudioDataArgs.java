package com.calverex.smart.android.ble.api.audio;

/**
 * Audio a device sent: its format, the bytes and the dialog they belong to.
 */
public class ThingLEAudioDataArgs {
    public final ThingLEAudioEnum.LEAudioFormat format;
    public final byte[] data;
    private String dialogId;

    public ThingLEAudioDataArgs(ThingLEAudioEnum.LEAudioFormat format, byte[] data) {
        this.format = format;
        this.data = data;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }
}
