package com.calverex.sdk.aistream.business

import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.http.BusinessResponse

/** With the developer's access token, asks the highway for the connect info; without one, fails the request. */
internal class ConnectInfoTokenCallback(
    private val listener: Business.ResultListener<ThingStreamConnectInfo>
) : IAccessTokenCallback {

    override fun onResult(accessToken: String?) {
        if (accessToken.isNullOrEmpty()) {
            val response = BusinessResponse()
            response.errorCode = "39001"
            response.errorMsg = "No highway access token"
            listener.onFailure(response, null, null)
            return
        }
        ThingStreamRequest.requestConnectInfoByHighway(accessToken, AgentTokenHighwayListener(listener))
    }
}
