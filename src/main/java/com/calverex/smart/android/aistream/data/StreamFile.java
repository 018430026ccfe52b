/*
 * Describes one file carried in a stream, as either raw bytes or a URL, and is created through the
 * nested Builder. The two Builder constructors differ only in their fourth argument: one demands a
 * non-empty byte array and the other a non-empty URL. build copies both slots, so the one that was
 * not supplied is null. The Builder never assigns filePath or seq, so seq stays 0.
 */
package com.calverex.smart.android.aistream.data;

public class StreamFile extends StreamData {

    /**
     * 文件格式（.json、.h264、.mp3、.wav）
     */
    public String format;

    /**
     * 文件名称
     */
    public String fileName;

    /**
     * 数据体 byte[]
     */
    public byte[] payload;

    /**
     * 文件存储路径
     */
    public String filePath;

    /**
     * 文件url地址
     */
    public String fileUrl;

    /**
     * 文件序列号，用于管理循环队列中的文件索引（预留字段，暂不使用）
     */
    public long seq;

    public static class Builder {
        private final String sessionId;
        private final String format;
        private final String fileName;
        private byte[] payload;
        private String fileUrl;
        public Builder(
            String sessionId,
            String format,
            String fileName,
            byte[] payload
        ) {
            // Checks run in order and the first failing one throws IllegalArgumentException, so
            // when both sessionId and format are empty only the sessionId message is reported.
            if (sessionId == null || sessionId.isEmpty()) {
                throw new IllegalArgumentException("sessionId cannot be null or empty");
            }
            if (format == null || format.isEmpty()) {
                throw new IllegalArgumentException("format cannot be null or empty");
            }
            if (fileName == null || fileName.isEmpty()) {
                throw new IllegalArgumentException("fileName cannot be null or empty");
            }
            // A zero-length array is rejected as well as null, so this path never produces a
            // StreamFile without bytes.
            if (payload == null || payload.length == 0) {
                throw new IllegalArgumentException("payload cannot be null or empty");
            }

            this.sessionId = sessionId;
            this.format = format;
            this.fileName = fileName;
            this.payload = payload;
        }


        public Builder(
                String sessionId,
                String format,
                String fileName,
                String fileUrl
        ) {
            if (sessionId == null || sessionId.isEmpty()) {
                throw new IllegalArgumentException("sessionId cannot be null or empty");
            }
            if (format == null || format.isEmpty()) {
                throw new IllegalArgumentException("format cannot be null or empty");
            }
            if (fileName == null || fileName.isEmpty()) {
                throw new IllegalArgumentException("fileName cannot be null or empty");
            }
            // payload stays null on this path, so the built StreamFile carries only the URL.
            if (fileUrl == null || fileUrl.isEmpty()) {
                throw new IllegalArgumentException("fileUrl cannot be null or empty");
            }

            this.sessionId = sessionId;
            this.format = format;
            this.fileName = fileName;
            this.fileUrl = fileUrl;
        }

        /**
         * Each call creates a new StreamFile that holds the same payload array reference as the
         * builder.
         */
        public StreamFile build() {
            StreamFile streamFile = new StreamFile();

            streamFile.sessionId = sessionId;
            streamFile.format = format;
            streamFile.fileName = fileName;
            streamFile.payload = payload;
            streamFile.fileUrl = fileUrl;

            return streamFile;
        }
    }
}
