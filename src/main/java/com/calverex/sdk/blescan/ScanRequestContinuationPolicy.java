/*
 * Pure boolean predicates that decide whether a scan request may commit or be drained, given a
 * clear fence and this request's retiring or preparing state; they keep no state.
 */
package com.calverex.sdk.blescan;

final class ScanRequestContinuationPolicy {
    private ScanRequestContinuationPolicy() {
    }

    public static boolean isCommitBlocked(
            boolean clearFenceActive,
            boolean sameRequestIsCurrentClear,
            boolean sameRequestRetiring,
            boolean sameRequestPreparing
    ) {
        // Under an active clear fence only the request that is the current clear may commit, and
        // retiring or preparing blocks it whether or not a fence is up.
        return (clearFenceActive && !sameRequestIsCurrentClear)
                || sameRequestRetiring
                || sameRequestPreparing;
    }

    public static boolean isDrainEligible(
            boolean clearFenceActive,
            boolean sameRequestIsCurrentClear,
            boolean anyRequestRetiring,
            boolean sameRequestRetiring,
            boolean sameRequestPreparing
    ) {
        // With a fence up, draining needs this request to be the current clear and no request at
        // all retiring; without a fence, only this request's own state counts.
        return clearFenceActive
                ? (sameRequestIsCurrentClear && !anyRequestRetiring)
                : (!sameRequestRetiring && !sameRequestPreparing);
    }
}
