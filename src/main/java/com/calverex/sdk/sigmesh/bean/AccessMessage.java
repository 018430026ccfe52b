/*
 * Holds an opcode and parameter bytes as a value that cannot change from outside, because both the
 * constructor and the getter clone the array.
 */
package com.calverex.sdk.sigmesh.bean;

import java.io.Serializable;

/**
 * A decrypted mesh access message: its opcode and its parameters.
 */
public class AccessMessage implements Serializable {
    private final int opCode;
    private final byte[] parameters;

    public AccessMessage(int opCode, byte[] parameters) {
        this.opCode = opCode;
        // A null array becomes an empty one, so getParameters never returns null.
        this.parameters = parameters == null ? new byte[0] : parameters.clone();
    }

    public int getOpCode() {
        return opCode;
    }

    public byte[] getParameters() {
        return parameters.clone();
    }
}
