// Part of the stand-in for the SDK's network library (see Business): one API call to make, its name, version and
// parameters; highway calls also carry a host, a method and a body.
package com.calverex.smart.android.base;

import com.calverex.smart.android.network.Business;

import java.util.HashMap;
import java.util.Map;

public class ApiParams {
    private final String apiName;
    private final String apiVersion;
    private final Map<String, Object> postData = new HashMap<>();
    public String serverHostUrl;
    public String httpMethod;
    public Map<String, Object> businessParams;

    public ApiParams(String apiName, String apiVersion) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
    }

    public void putPostData(String key, Object value) {
        postData.put(key, value);
    }

    /** The session of the logged-in user. */
    public String getSession() {
        return Business.getSession();
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /** The parameters sent: the post data with the body. */
    public Map<String, Object> getParams() {
        Map<String, Object> all = new HashMap<>(postData);
        if (businessParams != null) {
            all.putAll(businessParams);
        }
        return all;
    }

    public void setServerHostUrl(String serverHostUrl) {
        this.serverHostUrl = serverHostUrl;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setBusinessParams(Map<String, Object> businessParams) {
        this.businessParams = businessParams;
    }
}
