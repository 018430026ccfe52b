package com.calverex.smart.android.aistream.data;

/** Text sent or received in a session. */
public class StreamText extends StreamData {
    public String text;
    public String userData;

    public StreamText() {
    }

    public StreamText(String text) {
        this.text = text;
    }
}
