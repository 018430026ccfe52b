package com.calverex.smart.android.aistream.data;

/** What every piece of stream data carries: its session, data channel id and stream flag (0 middle, 1 start, 2 end). */
public class StreamData {
    public String sessionId;
    public int dataId;
    public int streamFlag;
}
