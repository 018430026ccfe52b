/*
 * Decodes a vendor-model status reply carried in an access message into a command type, a
 * sub-command and an on/off state. The constructor hands the message to the parent,
 * parseStatusParameters reads the parameter bytes into fields, and the getters expose those
 * fields, so they hold their defaults until parsing has run.
 */
package com.calverex.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import com.calverex.sdk.bluetooth.MeshLog;
import com.calverex.sdk.bluetooth.LogHex;
import com.calverex.sdk.sigmesh.bean.AccessMessage;

public class ProxySetStatus extends VendorModelMessageStatus implements Parcelable {
    private static final String TAG = "ThingVendorModelStatus_ProxySetStatus";
    private static final int OP_CODE = 0xCD;
    private int commandType ;
    private int subCmd;
    private int dpId;
    private int reason;
    private boolean onOffStatus;
    /**
     * Creates a generic status message for the provided access message
     *
     * @param message access message.
     */
    public ProxySetStatus(AccessMessage message, int responseOpCode) {
        super(message, responseOpCode);
    }


    public int getCommandType() {
        return commandType;
    }

    public int getDpId() {
        return dpId;
    }

    public int getReason() {
        return reason;
    }

    public boolean isOnOffStatus() {
        return onOffStatus;
    }

    @Override
    public void parseStatusParameters() {
        MeshLog.debug(TAG,"parseStatusParameters proxy:" + LogHex.toHexString(this.mParameters));

        // A parameter array shorter than the bytes read throws here; the exception is logged and
        // swallowed, and any field already assigned keeps its value.
        try {
            super.parseStatusParameters();
            commandType = mParameters[0] & 0xFF;
            subCmd = mParameters[1] & 0xFF;
            // Byte 2 is read only for sub-command 0, where 0x01 means on and any other value means
            // off: parameters {0x05, 0x00, 0x01} give commandType 5, subCmd 0, onOffStatus true,
            // while {0x05, 0x01, 0x01} leave onOffStatus unchanged.
            if(subCmd == 0x00){
                onOffStatus = (mParameters[2] & 0xFF) == 0x01;
                MeshLog.debug(TAG,"state:" + isOnOffStatus());
            }
        }catch (Exception e){
            e.printStackTrace();
            MeshLog.error(TAG,"parse ProxySetStatus vendor data exception !!");
        }
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }


    @Override
    public int getOpCode() {
        // Same value as OP_CODE.
        return 0xCd;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the access message is written; the parsed fields and reason are not.
        dest.writeValue(mMessage);
    }

}
