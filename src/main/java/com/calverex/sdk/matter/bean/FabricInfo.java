package com.calverex.sdk.matter.bean;

/** The user's fabric as the cloud issues it: ids, the owner (home), and the certificates (Base64). */
public class FabricInfo {
    public long fabricId;
    public long nodeId;
    public long ownerId;
    public String rcac;
    public String icac;
    public String noc;
}
