package com.calverex.sdk.aistream

import com.calverex.sdk.aistream.bean.ThingAgentTokenInfo
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.http.BusinessResponse

/**
 * Listener for creating session results.
 * 
 * @param callback Callback for session creation.
 * @param thingAiStream Instance of ThingAiStream.
 * @param userData User data.
 */
internal class CreateSessionResultListener(
    private val callback: SessionCallback?,
    private val thingAiStream: ThingAiStream,
    private val userData: String?
) : Business.ResultListener<ThingAgentTokenInfo> {
    
    /**
     * Handle success response from the create session API.
     * 
     * @param bizResponse Business response.
     * @param bizResult Business result.
     * @param apiName API name.
     */
    override fun onSuccess(bizResponse: BusinessResponse, bizResult: ThingAgentTokenInfo, apiName: String?) {
        // A response is rejected unless it has both a non-empty agent token and a bizConfig. The
        // log mentions only the token.
        if (bizResult.agentToken.isNullOrEmpty() || bizResult.bizConfig == null) {
            L.i("ai_stream_ThingAiStreamManager", "Agent token is null or empty")
            callback?.onError(
                39003,
                "Agent token is null or empty"
            )
            // Returning here means handleAgentTokenForSession is only ever reached with a token
            // and a bizConfig present.
            return
        }

        // Handle agent token
        thingAiStream.handleAgentTokenForSession(
            bizResult, userData, false, null, callback
        )
    }

    /**
     * Handle failure response from the create session API.
     * 
     * @param bizResponse Business response.
     * @param bizResult Business result.
     * @param apiName API name.
     */
    override fun onFailure(bizResponse: BusinessResponse, bizResult: ThingAgentTokenInfo?, apiName: String?) {
        // A network or server failure uses the same code 39003 as an empty token, so the caller
        // cannot tell the two apart by code.
        callback?.onError(
            39003, bizResponse.errorMsg
        )
    }
}
