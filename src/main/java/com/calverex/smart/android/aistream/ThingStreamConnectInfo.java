package com.calverex.smart.android.aistream;

/**
 * The AI stream server a connection goes to, as the cloud gives it, with the login's local key and the client
 * type; errorCode is set when the info could not be fetched.
 */
public class ThingStreamConnectInfo {
    public String host;
    public int port;
    public String localKey;
    public int clientType;
    public int errorCode;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ThingStreamConnectInfo{host=" + host + ", port=" + port + ", clientType=" + clientType
                + ", errorCode=" + errorCode + "}";
    }
}
