package com.calverex.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler whose messages can't take the looper down: an exception a message throws is logged.
 */
public class SafeHandler extends Handler {

    public SafeHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (RuntimeException error) {
            L.e("SafeHandler", "message " + msg.what + " failed", error);
        }
    }
}
