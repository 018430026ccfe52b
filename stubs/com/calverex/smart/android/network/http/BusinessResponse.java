// Part of the stand-in for the SDK's network library (see Business): one answer of the cloud.
package com.calverex.smart.android.network.http;

public class BusinessResponse {
    private final boolean success;
    public String errorCode;
    public String errorMsg;
    private final String result;

    /** A failure the caller fills in. */
    public BusinessResponse() {
        this(false, null, null, null);
    }

    public BusinessResponse(boolean success, String errorCode, String errorMsg, String result) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** The answer's JSON. */
    public String getResult() {
        return result;
    }
}
