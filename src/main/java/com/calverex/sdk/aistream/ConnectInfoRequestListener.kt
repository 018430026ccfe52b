package com.calverex.sdk.aistream

import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.http.BusinessResponse

/**
 * Hands the server config that connect asked the cloud for on to the connection; a failure or an empty answer
 * fails the connect.
 */
internal class ConnectInfoRequestListener(
    private val callback: ConnectCallback?,
    private val thingAiStream: ThingAiStream,
    private val clientType: Int,
    private val localKey: String?,
) : Business.ResultListener<ThingStreamConnectInfo> {

    override fun onSuccess(bizResponse: BusinessResponse?, bizResult: ThingStreamConnectInfo?, apiName: String?) {
        if (bizResult == null) {
            callback?.onError(39003, "Connect info is empty")
            return
        }
        thingAiStream.handleConnectionWithInfo(bizResult, clientType, localKey, callback)
    }

    override fun onFailure(bizResponse: BusinessResponse?, bizResult: ThingStreamConnectInfo?, apiName: String?) {
        callback?.onError(39003, bizResponse?.errorMsg ?: "Request connect info failed")
    }
}
