package com.calverex.smart.android.ble.api.audio;

/**
 * What the app recognised of a dialog's speech: a status and the text.
 */
public class LEAudioResult {
    public final int status;
    public final String text;

    public LEAudioResult(int status, String text) {
        this.status = status;
        this.text = text == null ? "" : text;
    }
}
