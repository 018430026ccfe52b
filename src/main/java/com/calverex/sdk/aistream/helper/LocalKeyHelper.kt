package com.calverex.sdk.aistream.helper

import com.calverex.smart.home.sdk.ThingHomeSdk

/**
 * The login a stream connection rests on. The local key is the logged-in user's session (empty when nobody is
 * logged in); the endpoint names the connection: the device id (type 1) or the user's uid, which is also the name
 * the connection asks fresh server info under.
 */
object LocalKeyHelper {

    fun getLocalKey(clientType: Int, deviceId: String?): String {
        return ThingHomeSdk.getUserInstance()?.user?.sid ?: ""
    }

    fun getEndpointId(clientType: Int, deviceId: String?): String {
        val user = ThingHomeSdk.getUserInstance()?.user ?: return ""
        return if (clientType == 1) deviceId ?: "" else user.uid ?: ""
    }
}
