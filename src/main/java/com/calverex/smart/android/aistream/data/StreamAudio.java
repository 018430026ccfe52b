/*
 * Holds one chunk of audio with its format description, created either through the positional
 * constructor or through the nested Builder. The constructor fills dataId and streamFlag but
 * leaves sessionId unset. The Builder sets sessionId and never touches dataId, so callers choose
 * the path that matches the identifiers they need. Format fields are boxed Integers, so an
 * optional value that was never supplied stays null instead of looking like zero. Neither path
 * sets errorCode or filePath; they stay null until assigned directly.
 */
package com.calverex.smart.android.aistream.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StreamAudio extends StreamData {

    /**
     * 捕获的音频数据
     */
    public byte[] payload;
    /**
     * 音频的起始播放时间（毫秒时间戳）
     */
    public long timestamp;
    /**
     * 音频编码格式 {@link AudioCodecType}
     */
    public Integer codecType;
    /**
     * 设备输出音频采样率
     */
    public Integer sampleRate;
    /**
     * 设备输出音频通道数 {@link AudioChannel}
     */
    public Integer channels;
    /**
     * 位深
     */
    public Integer bitDepth;
    /**
     * 音频比特率
     */
    public Integer bitrate;
    /**
     * 音频帧大小（字节）
     */
    public Integer frameSize;
    /**
     * 音频每帧时长（毫秒）
     */
    public Integer frameDuration;

    /**
     * 此error不为空时，表示音频不存在，为传输、存储、编解码等错误
     */
    public Integer errorCode;
    /**
     * 音频持久化文件路径，为空时表示音频数据不在device上
     */
    public String filePath;

    /**
     * 音频编码
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioCodecType {
    }


    /**
     * 音频通道
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioChannel {
    }

    /**
     * Leaves every field at its default, with null for the boxed format fields; Builder.build
     * starts from this and then assigns fields one by one.
     */
    public StreamAudio(){}

    public StreamAudio(
        byte[] payload,
        int dataId,
        int streamFlag,
        long timestamp,
        @AudioCodecType int codecType,
        int sampleRate,
        @AudioChannel int channels,
        int bitDepth
    ) {
        this.payload = payload;
        this.dataId = dataId;
        this.streamFlag = streamFlag;
        this.timestamp = timestamp;
        // The int arguments are autoboxed into the Integer fields, so this path always yields
        // non-null codec, sample rate, channel and bit depth values, while bitrate, frameSize and
        // frameDuration stay null.
        this.codecType = codecType;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitDepth = bitDepth;
    }

    /**
     * Required values go into the constructor and are final; optional ones are set through chained
     * calls, each of which returns the same builder.
     */
    public static class Builder {
        private final String sessionId;
        private final byte[] payload;
        private final int codecType;
        private final int sampleRate;
        private final int channels;
        private final int bitDepth;

        /**
         * Boxed so build can tell whether streamFlag was ever supplied; timestamp is a primitive
         * and stays 0 when never set.
         */
        private Integer streamFlag;
        private long timestamp;
        private Integer bitrate;
        private Integer frameSize;
        private Integer frameDuration;

        public Builder(
                String sessionId,
                byte[] payload,
                int codecType,
                int sampleRate,
                int channels,
                int bitDepth) {
            // Only sessionId is validated here; payload may be null and the numeric arguments are
            // not range checked.
            if (sessionId == null || sessionId.isEmpty()) {
                throw new IllegalArgumentException("sessionId cannot be null or empty");
            }
            this.sessionId = sessionId;
            this.payload = payload;
            this.codecType = codecType;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitDepth = bitDepth;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder streamFlag(int streamFlag) {
            this.streamFlag = streamFlag;
            return this;
        }

        public Builder bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder frameSize(int frameSize) {
            this.frameSize = frameSize;
            return this;
        }

        public Builder frameDuration(int frameDuration) {
            this.frameDuration = frameDuration;
            return this;
        }

        public StreamAudio build() {
            StreamAudio streamPcm = new StreamAudio();

            streamPcm.sessionId = sessionId;

            streamPcm.payload = payload;
            streamPcm.codecType = codecType;
            streamPcm.sampleRate = sampleRate;
            streamPcm.channels = channels;
            streamPcm.bitDepth = bitDepth;
            streamPcm.timestamp = timestamp;
            // Optional values are copied only when set, so unset ones keep the instance defaults:
            // a builder given only bitrate(64000) yields frameSize and frameDuration null,
            // timestamp 0, and streamFlag at whatever StreamData starts it with.
            if (streamFlag != null) {
                streamPcm.streamFlag = streamFlag;
            }
            if (bitrate != null) {
                streamPcm.bitrate = bitrate;
            }
            if (frameSize != null) {
                streamPcm.frameSize = frameSize;
            }
            if (frameDuration != null) {
                streamPcm.frameDuration = frameDuration;
            }

            return streamPcm;
        }
    }
}
