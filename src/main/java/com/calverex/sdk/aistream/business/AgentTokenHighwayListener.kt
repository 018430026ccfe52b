package com.calverex.sdk.aistream.business

import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.highway.HighwayBusiness
import com.calverex.smart.android.network.http.BusinessResponse

/** Passes a highway answer on to a Business listener, so callers keep one listener type. */
internal class AgentTokenHighwayListener<T>(
    private val listener: Business.ResultListener<T>
) : HighwayBusiness.ResultListener<T> {

    override fun onSuccess(response: BusinessResponse?, data: T?, apiName: String?) {
        listener.onSuccess(response, data, apiName)
    }

    override fun onFailure(response: BusinessResponse?, data: T?, apiName: String?) {
        listener.onFailure(response, data, apiName)
    }
}
