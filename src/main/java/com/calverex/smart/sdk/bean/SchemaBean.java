package com.calverex.smart.sdk.bean;

/**
 * One DP of a device's schema: its id, code, access mode ("rw", "ro", "wr") and its property, a JSON object as text (type, range, unit, …).
 */
public class SchemaBean {
    public String id;
    public String code;
    public String mode;
    public String property;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
