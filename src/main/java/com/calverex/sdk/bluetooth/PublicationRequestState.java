package com.calverex.sdk.bluetooth;

/**
 * The newest observation request (enabled flag and config revision) and whether the main thread
 * has applied it. Health events are published only while the applied request enables them.
 */
public final class PublicationRequestState {
    private boolean initialized;
    private boolean requestedEnabled;
    private long requestedRevision = Long.MIN_VALUE;
    private boolean applied;

    public synchronized void reset() {
        initialized = false;
        requestedEnabled = false;
        requestedRevision = Long.MIN_VALUE;
        applied = false;
    }

    public synchronized void initialize(boolean enabled, long revision) {
        initialized = true;
        requestedEnabled = enabled;
        requestedRevision = revision;
        applied = false;
    }

    /**
     * Only a newer revision replaces the request; a repeated or older one returns false.
     */
    public synchronized boolean record(boolean enabled, long revision) {
        if (initialized && revision <= requestedRevision) {
            return false;
        }
        initialize(enabled, revision);
        return true;
    }

    /**
     * Only the newest request can be marked applied; an older apply that runs late returns false.
     */
    public synchronized boolean markApplied(boolean enabled, long revision) {
        if (!initialized || revision != requestedRevision || enabled != requestedEnabled) {
            return false;
        }
        applied = true;
        return true;
    }

    public synchronized boolean isPublishable() {
        return initialized && applied && requestedEnabled;
    }
}
