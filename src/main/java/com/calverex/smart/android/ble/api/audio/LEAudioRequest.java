package com.calverex.smart.android.ble.api.audio;

/**
 * A speech control the app sends a device: the command, the dialog, and the status, stop code or
 * state it carries.
 */
public class LEAudioRequest {
    public enum RequestCmd {
        START_SPEECH,
        PROVIDE_SPEECH,
        ENDPOINT_SPEECH,
        STOP_SPEECH,
        NOTIFY_SPEECH_STATE
    }

    private final RequestCmd cmd;
    private final String dialogId;
    private final int status;
    private final int stopCode;
    private final int state;

    public LEAudioRequest(RequestCmd cmd, String dialogId, int status, int stopCode, int state) {
        this.cmd = cmd;
        this.dialogId = dialogId;
        this.status = status;
        this.stopCode = stopCode;
        this.state = state;
    }

    public RequestCmd getCmd() {
        return cmd;
    }

    public String getDialogId() {
        return dialogId;
    }

    public int getStatus() {
        return status;
    }

    public int getStopCode() {
        return stopCode;
    }

    public int getState() {
        return state;
    }
}
