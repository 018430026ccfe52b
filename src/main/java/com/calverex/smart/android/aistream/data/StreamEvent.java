package com.calverex.smart.android.aistream.data;

/** A turn event: type 0 start, 2 end, 3 one-shot, 4 chat break. */
public class StreamEvent {
    public String eventId;
    public String sessionId;
    public int eventType;
    public byte[] payload;
    public String userData;
}
