/*
 * Fetches stream connection info and agent tokens from the cloud, over either the Business request
 * path or a highway request path, and hands connection results back to the stream manager.
 * fetchConnectionInfo is the provider entry point: it goes through requestConnectInfo, which takes
 * the access-token path for client type 3 and the atop API for any other type. On success it
 * stamps the local key and client type onto the returned info and reconnects on a background
 * thread. On failure or a null result it still reconnects, passing an otherwise empty info that
 * carries an error code, so the manager hears about the failure either way.
 */
package com.calverex.sdk.aistream.business

import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.aistream.bean.ThingAgentTokenInfo
import com.calverex.sdk.aistream.helper.LocalKeyHelper
import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.user.api.IThingUserAggregationPlugin
import com.calverex.smart.android.aistream.ConnectionInfoProvider
import com.calverex.smart.android.aistream.ThingStreamConnectInfo
import com.calverex.smart.android.aistream.ThingStreamManager
import com.calverex.smart.android.base.ApiParams
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.highway.HighwayBusiness
import com.calverex.smart.android.network.http.BusinessResponse
import com.calverex.smart.android.network.util.ThingHighwayUtil
import com.calverex.smart.android.user.api.IHighwayTokenCallback
import com.calverex.smart.android.user.bean.HighwayTokenBean
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

object ThingStreamRequest : Business(), ConnectionInfoProvider {

    private const val TAG = "ai_stream_ThingStreamRequest"
    /**
     * Written into errorCode of the empty info that failed() passes to reconnect.
     */
    private const val REQUEST_FAILED = 6
    /**
     * A single worker thread runs reconnects one at a time in submission order, and as a daemon it
     * does not keep the JVM alive.
     */
    private val reconnectExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "thing-aistream-reconnect").apply {
            isDaemon = true
        }
    }

    private fun reconnectAsync(endpointId: String, connectInfo: ThingStreamConnectInfo) {
        // execute throws RejectedExecutionException once the executor can no longer accept tasks;
        // catching it keeps the network callback thread from crashing, and that reconnect is
        // dropped after being logged.
        try {
            reconnectExecutor.execute {
                ThingStreamManager.getInstance().reconnect(endpointId, connectInfo, null)
            }
        } catch (exception: RejectedExecutionException) {
            L.e(TAG, "reconnect rejected: ${exception.message}")
        }
    }

    /**
     * Gets the highway access token, from the cache or else from the user highway plugin
     */
    @JvmStatic
    fun getAccessToken(callback: IAccessTokenCallback) {
        val token = ThingHighwayUtil.getAccessToken()
        // A null or empty cached token counts as a miss and falls through to the plugin request.
        if (!token.isNullOrEmpty()) {
            L.i(TAG, "getAccessToken from cache")
            callback.onResult(ThingHighwayUtil.getAccessToken())
            return
        }
        L.i(TAG, "getAccessToken from user highway plugin")
        // If the plugin service or its highway manager is null, the safe-call chain yields null
        // and the run block reports a null token, so the caller is not left waiting.
        PluginManager.service(IThingUserAggregationPlugin::class.java)?.userHighwayManager?.requestHighwayToken(
            object : IHighwayTokenCallback {
                override fun onSuccess(highwayTokenBean: HighwayTokenBean?) {
                    callback.onResult(highwayTokenBean?.accessToken)
                }

                // Error code and message are discarded; callers only see a null token.
                override fun onError(code: String?, error: String?) {
                    callback.onResult(null)
                }
            }) ?: run {
            callback.onResult(null)
        }
    }

    /**
     * Requests stream connection information
     *
     * @param clientType client type; 3 uses the highway access token, 1 also sends the device ID
     * @param devId device ID (required for client type 1)
     * @param listener Result listener
     */
    fun requestConnectInfo(
        clientType: Int,
        devId: String?,
        listener: ResultListener<ThingStreamConnectInfo>
    ) {
        // For example, type 3 goes to getAccessToken, while types 1, 2 or any other value go to
        // the atop API.
        when (clientType) {
            3 -> {
                getAccessToken(ConnectInfoTokenCallback(listener))
            }

            else -> {
                requestConnectInfoByAtop(clientType, devId, listener)
            }
        }
    }

    private fun requestConnectInfoByAtop(
        clientType: Int,
        devId: String?,
        listener: ResultListener<ThingStreamConnectInfo>
    ) {
        val params =
            ApiParams("m.thing.aigc.basic.server.config.info", "2.0")
        // Only client type 1 sends the device ID; bizTag 0 and pv 2 are sent for every client type
        // on this path.
        if (clientType == 1) {
            params.putPostData("deviceId", devId)
        }
        params.putPostData("bizTag", 0)
        params.putPostData("pv", 2)
        asyncRequest(params, ThingStreamConnectInfo::class.java, listener)
    }

    fun requestConnectInfoByHighway(
        accessToken: String?,
        listener: HighwayBusiness.ResultListener<ThingStreamConnectInfo>
    ) {
        val business = HighwayBusiness()
        val params = ApiParams("/v2.0/cloud/agent/developer/connect/config", null)
        // The host comes from the highway settings, and the access token travels in the business
        // params of a GET request.
        params.serverHostUrl = ThingHighwayUtil.getServerUrl()
        params.httpMethod = "GET"
        val body = JSONObject()
        body["accessToken"] = accessToken
        body["bizTag"] = 0
        params.businessParams = body
        business.asyncRequest(params, ThingStreamConnectInfo::class.java, listener)
    }

    /**
     * Request Agent Token
     *
     * @param api API name
     * @param apiVersion API version
     * @param ownerId Owner ID
     * @param aiSolutionCode AI solution code
     * @param extParams Extended parameters
     * @param listener Result listener
     */
    fun requestAgentToken(
        api: String,
        apiVersion: String,
        ownerId: String,
        aiSolutionCode: String?,
        extParams: Map<String, String>?,
        listener: ResultListener<ThingAgentTokenInfo>
    ) {
        L.i(
            TAG,
            "requestAgentToken() api: $api, apiVersion: $apiVersion, ownerId: $ownerId, aiSolutionCode: $aiSolutionCode"
        )
        val params = ApiParams(api, apiVersion)
        // The session ID is taken from the ApiParams itself, and ownerId is always sent, while
        // extParams is added only when non-empty and aiSolutionCode only when non-null.
        params.putPostData("sessionId", params.session)
        params.putPostData("ownerId", ownerId)
        if (!extParams.isNullOrEmpty()) {
            params.putPostData("extParams", extParams)
        }
        if (aiSolutionCode != null) {
            params.putPostData("aiSolutionCode", aiSolutionCode)
        }
        asyncRequest(params, ThingAgentTokenInfo::class.java, listener)
    }

    fun requestAgentTokenByHighway(
        api: String,
        aiSolutionCode: String?,
        extParams: Map<String, String>?,
        listener: ResultListener<ThingAgentTokenInfo>
    ) {
        L.i(
            TAG,
            "requestAgentTokenByHighway() api: $api, aiSolutionCode: $aiSolutionCode"
        )
        val business = HighwayBusiness()
        val params = ApiParams(api, null)
        params.httpMethod = "POST"
        params.serverHostUrl = ThingHighwayUtil.getServerUrl()
        val body = JSONObject()
        // As on the atop path, empty extParams and a null aiSolutionCode are left out of the body.
        if (!extParams.isNullOrEmpty()) {
            body["extParams"] = extParams
        }
        if (aiSolutionCode != null) {
            body["aiSolutionCode"] = aiSolutionCode
        }
        params.businessParams = body
        // The caller's ResultListener is wrapped in AgentTokenHighwayListener, because
        // HighwayBusiness takes its own listener type, as requestConnectInfoByHighway shows.
        business.asyncRequest(
            params,
            ThingAgentTokenInfo::class.java,
            AgentTokenHighwayListener(listener)
        )
    }

    override fun fetchConnectionInfo(clientType: Int, username: String?) {
        L.i(TAG, "fetchConnectionInfo() clientType: $clientType, username: $username")
        // The username is passed on as the device ID, so for client type 1 it is what becomes
        // deviceId.
        requestConnectInfo(clientType, username, object : ResultListener<ThingStreamConnectInfo> {
            override fun onFailure(
                bizResponse: BusinessResponse?,
                bizResult: ThingStreamConnectInfo?,
                apiName: String?
            ) {
                L.w(
                    TAG,
                    "fetchConnectionInfo failed: ${bizResponse?.errorCode} ${bizResponse?.errorMsg}"
                )
                failed(clientType, username)
            }

            override fun onSuccess(
                bizResponse: BusinessResponse?,
                bizResult: ThingStreamConnectInfo?,
                apiName: String?
            ) {
                val info = bizResult
                if (info != null) {
                    // The local key and endpoint ID both come from the same clientType and
                    // username pair, so a success and a failure for the same pair reconnect the
                    // same endpoint.
                    val key = LocalKeyHelper.getLocalKey(clientType, username)
                    val endpointId = LocalKeyHelper.getEndpointId(clientType, username)
                    info.localKey = key
                    info.clientType = clientType
                    L.i(TAG, "Reconnecting to stream with client: $endpointId")
                    reconnectAsync(endpointId, info)
                } else {
                    L.w(TAG, "fetchConnectionInfo returned null result")
                    failed(clientType, username)
                }
            }

            private fun failed(clientType: Int, username: String?) {
                // A fresh info carries only the client type and error code, with no connection
                // data from the server.
                val info = ThingStreamConnectInfo()
                info.clientType = clientType
                info.errorCode = REQUEST_FAILED
                val endpointId = LocalKeyHelper.getEndpointId(clientType, username)
                reconnectAsync(endpointId, info)
            }
        })
    }
}
