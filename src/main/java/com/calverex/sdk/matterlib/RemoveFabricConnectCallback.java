/*
 * Receives the OperationalCredentialsCluster connection result for a fabric removal. A non-null
 * cluster gets removeFabric for the stored fabricIndex, answered through a
 * RemoveFabricResponseCallback built on this object. A null cluster is reported to the caller as
 * error 3036. The pipeline supplies the log tag, and the response callback reads this object's
 * caller callback.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipClusters;

import com.calverex.sdk.matter.presenter.cluster.ClusterCallback;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;

public class RemoveFabricConnectCallback implements ClusterCallback<ChipClusters.OperationalCredentialsCluster> {

    public final MatterPipeline pipeline;
    public final IThingDataCallback callback;
    public final Integer fabricIndex;

    public RemoveFabricConnectCallback(MatterPipeline pipeline, IThingDataCallback callback, Integer fabricIndex) {
        this.pipeline = pipeline;
        this.callback = callback;
        this.fabricIndex = fabricIndex;
    }

    @Override
    public void onResult(long l, ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
        if (operationalCredentialsCluster != null) {
            operationalCredentialsCluster.removeFabric(new RemoveFabricResponseCallback(this), fabricIndex);
        } else {
            L.e(pipeline.TAG, "removeFabric onConnectionFailure");
            if (callback != null) {
                callback.onError("3036", "Connect failed.");
            }
        }
    }
}
