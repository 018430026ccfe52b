package com.calverex.sdk.matter.presenter.cluster;

/** A cluster of a node, connected (null when the node could not be reached). */
public interface ClusterCallback<T> {
    void onResult(long nodeId, T cluster);
}
