package com.calverex.sdk.blescan;

/**
 * A caller's scan demand: what it looks for, a tag naming the caller, how long it lasts and where
 * results go.
 */
public final class ScanRequest {
    private final FilterTypeEnum type;
    private final String tag;
    private final long duration;
    private final LeScanResponse response;

    private ScanRequest(Builder builder) {
        this.type = builder.type;
        this.tag = builder.tag;
        this.duration = builder.duration;
        this.response = builder.response;
    }

    public FilterTypeEnum getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public long getDuration() {
        return duration;
    }

    public LeScanResponse getResponse() {
        return response;
    }

    public static final class Builder {
        private FilterTypeEnum type = FilterTypeEnum.ADD;
        private String tag = "";
        private long duration;
        private LeScanResponse response;

        public Builder setType(FilterTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Milliseconds; zero or less lasts until the request is removed. */
        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setResponse(LeScanResponse response) {
            this.response = response;
            return this;
        }

        public ScanRequest build() {
            return new ScanRequest(this);
        }
    }
}
