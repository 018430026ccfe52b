package com.calverex.smart.android.user.bean;

/**
 * The logged-in user: the account's uid and the session the cloud issued.
 */
public class User {
    public String uid;
    public String sid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
