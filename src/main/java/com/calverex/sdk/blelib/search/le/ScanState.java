/*
 * Tracks one scan retry-and-report cycle. onScanStart stamps the first start time and counts
 * starts, and onScanFailed records the error and marks a pending retry. onRecoveredAfterRetry or
 * onRetryFailed then records the outcome and elapsed time and sets the uploaded flag, and reset
 * restores every field so a new cycle can begin.
 */
package com.calverex.sdk.blelib.search.le;

/**
 * 扫描状态对象
 */
public class ScanState {

    public int count = 0;
    public int errorCode = -1;
    public boolean retryResult = false;

    private boolean hasRetry = false;
    private long beginTime = 0;
    public long scanDuration = -1;
    private boolean uploaded = false;

    /**
     * Returns -1 until onScanStart has run; otherwise it gives milliseconds since the first start,
     * e.g. started at 1000 and now 4500 gives 3500.
     */
    public long getCurrentScanDuration() {
        if (beginTime == 0) {
            return -1;
        }
        return System.currentTimeMillis() - beginTime;
    }

    public boolean hasNotUploaded() {
        // 未上报
        return !uploaded;
    }

    public boolean hasRetry() {
        // 已经重试
        return hasRetry;
    }

    public void onRecoveredAfterRetry() {
        // 重试后扫描恢复
        retryResult = true;
        hasRetry = false;
        uploaded = true;
        scanDuration = System.currentTimeMillis() - beginTime;
    }

    public void onRetryFailed() {
        // 重试后扫描失败
        retryResult = false;
        hasRetry = false;
        uploaded = true;
        scanDuration = System.currentTimeMillis() - beginTime;
    }

    public void onScanFailed(int errorCode) {
        this.errorCode = errorCode;
        hasRetry = true;
    }

    public void onScanStart() {
        // Only the first start in a cycle sets beginTime, so restarts after a failure don't shift
        // the duration measured from it.
        if (beginTime == 0) {
            beginTime = System.currentTimeMillis();
        }
        count++;
    }

    public void reset() {
        count = 0;
        errorCode = -1;
        retryResult = false;

        hasRetry = false;
        beginTime = 0;
        scanDuration = -1;
        uploaded = false;
    }

}
