// Stand-in for the SDK's native MP3 codec: a decoder fed MP3 bytes in any pieces, handing each complete frame to
// JLayer (javazoom:jlayer) and returning its 16-bit little-endian PCM.
package com.calverex.smart.mp3codec;

import com.calverex.smart.mp3codec.api.ThingMP3DecoderInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public final class ThingMP3CodecManager {
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}};
    private static final int[][] RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    private ThingMP3CodecManager() {
    }

    public static void init() {
    }

    public static ThingMP3DecoderInterface createMP3Decoder() {
        return new FrameDecoder();
    }

    /** The length of the Layer III frame whose header starts at data[at], or -1 when none starts there. */
    static int frameLength(byte[] data, int at) {
        int b1 = data[at] & 0xFF, b2 = data[at + 1] & 0xFF, b3 = data[at + 2] & 0xFF;
        if (b1 != 0xFF || (b2 & 0xE0) != 0xE0 || (b2 & 0x06) != 0x02) {
            return -1;
        }
        int version = (b2 >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        int bitrateIndex = b3 >> 4, rateIndex = (b3 >> 2) & 3;
        if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return -1;
        }
        int bitrate = BITRATES[version == 3 ? 0 : 1][bitrateIndex] * 1000;
        int rate = RATES[version == 3 ? 0 : version == 2 ? 1 : 2][rateIndex];
        return (version == 3 ? 144 : 72) * bitrate / rate + ((b3 >> 1) & 1);
    }

    private static final class FrameDecoder extends InputStream implements ThingMP3DecoderInterface {
        private byte[] pending = new byte[0];
        /** Bytes of pending the bitstream has not read yet. */
        private int readable;
        private int readPos;
        private Bitstream bitstream;
        private Decoder decoder;

        @Override
        public int initialize() {
            decoder = new Decoder();
            return 0;
        }

        @Override
        public DecodeResult decodeData(byte[] data, int length) {
            append(data, length);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            try {
                int start = 0;
                while (start + 4 <= pending.length) {
                    int frame = frameLength(pending, start);
                    if (frame < 0) {
                        start++;
                        continue;
                    }
                    if (start + frame > pending.length) {
                        break;
                    }
                    if (bitstream == null) {
                        bitstream = new Bitstream(this);
                    }
                    readable = start + frame;
                    Header header = bitstream.readFrame();
                    if (header == null) {
                        break;
                    }
                    SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    bitstream.closeFrame();
                    short[] samples = out.getBuffer();
                    for (int i = 0; i < out.getBufferLength(); i++) {
                        pcm.write(samples[i] & 0xFF);
                        pcm.write((samples[i] >> 8) & 0xFF);
                    }
                    start += frame;
                }
                drop(Math.min(start, readPos));
            } catch (Exception e) {
                return null;
            }
            return pcm.size() == 0 ? null : new DecodeResult(pcm.toByteArray());
        }

        @Override
        public void destroy() {
            pending = new byte[0];
            bitstream = null;
        }

        private void append(byte[] data, int length) {
            byte[] joined = new byte[pending.length + length];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(data, 0, joined, pending.length, length);
            pending = joined;
        }

        private void drop(int count) {
            byte[] rest = new byte[pending.length - count];
            System.arraycopy(pending, count, rest, 0, rest.length);
            pending = rest;
            readPos -= count;
            readable -= count;
        }

        /** The bitstream reads only up to the end of the frame being decoded. */
        @Override
        public int read() {
            return readPos < readable ? pending[readPos++] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            int n = Math.min(len, readable - readPos);
            if (n <= 0) {
                return -1;
            }
            System.arraycopy(pending, readPos, b, off, n);
            readPos += n;
            return n;
        }
    }
}
