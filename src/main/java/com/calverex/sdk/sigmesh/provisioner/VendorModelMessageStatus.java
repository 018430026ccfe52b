package com.calverex.sdk.sigmesh.provisioner;

import com.calverex.sdk.sigmesh.bean.AccessMessage;

/**
 * A vendor model's status message: the access message it came in, its parameters and the opcode
 * it answers. Subclasses read their fields in parseStatusParameters.
 */
public abstract class VendorModelMessageStatus {
    protected final AccessMessage mMessage;
    protected byte[] mParameters;
    protected final int mResponseOpCode;

    public VendorModelMessageStatus(AccessMessage message, int responseOpCode) {
        this.mMessage = message;
        this.mParameters = message.getParameters();
        this.mResponseOpCode = responseOpCode;
    }

    /** Takes the parameters from the message again; subclasses read them after this. */
    public void parseStatusParameters() {
        mParameters = mMessage.getParameters();
    }

    public abstract int getOpCode();
}
