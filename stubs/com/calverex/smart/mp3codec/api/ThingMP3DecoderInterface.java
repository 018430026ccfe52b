// Part of the stand-in for the SDK's native MP3 codec (see ThingMP3CodecManager).
package com.calverex.smart.mp3codec.api;

public interface ThingMP3DecoderInterface {
    /** 0 when ready. */
    int initialize();

    /** Feeds MP3 bytes; the PCM of the frames they complete, or null when none completes yet. */
    DecodeResult decodeData(byte[] data, int length);

    void destroy();

    class DecodeResult {
        public final byte[] packetData;

        public DecodeResult(byte[] packetData) {
            this.packetData = packetData;
        }
    }
}
