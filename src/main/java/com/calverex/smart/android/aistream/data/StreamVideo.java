package com.calverex.smart.android.aistream.data;

/** One video frame of a session. */
public class StreamVideo extends StreamData {
    public byte[] payload;
    public int codecType;
    public int width;
    public int height;
    public long timestamp;
}
