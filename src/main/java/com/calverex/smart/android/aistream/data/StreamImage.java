package com.calverex.smart.android.aistream.data;

/** An image of a session: a file, an https URL or bytes with their size; format 1 JPEG, 2 PNG. */
public class StreamImage extends StreamData {
    public String filePath;
    public String imageUrl;
    public byte[] payload;
    public int width;
    public int height;
    public int format;
    public String userData;
}
