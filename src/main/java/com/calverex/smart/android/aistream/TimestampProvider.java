package com.calverex.smart.android.aistream;

/** The clock the connection stamps its data with, in milliseconds. */
public interface TimestampProvider {
    long getCurrentTimestamp();
}
