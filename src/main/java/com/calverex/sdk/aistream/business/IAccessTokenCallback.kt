package com.calverex.sdk.aistream.business

/** The highway access token, or null when there is none. */
interface IAccessTokenCallback {
    fun onResult(accessToken: String?)
}
