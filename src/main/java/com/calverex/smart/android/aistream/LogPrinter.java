package com.calverex.smart.android.aistream;

/** Prints the connection's log lines (level as android.util.Log's priorities). */
public interface LogPrinter {
    void print(int level, String tag, String message);
}
