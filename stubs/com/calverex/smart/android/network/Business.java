// Stand-in for the SDK's network library and the cloud it talks to: each API call (a name and its
// parameters, with the session of the logged-in user) is answered by the in-memory cloud of
// stubs/cloud/Cloud.kt on a worker thread, and the answer comes back on the main thread.
package com.calverex.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cloud.Cloud;

public class Business {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    private static volatile String session;

    public interface ResultListener<T> {
        void onFailure(BusinessResponse response, T data, String apiName);

        void onSuccess(BusinessResponse response, T data, String apiName);
    }

    /** The session the cloud issued at login, sent with each later call; null after logout. */
    public static void setSession(String sid) {
        session = sid;
    }

    public static String getSession() {
        return session;
    }

    /** Calls the API and waits for its answer. */
    protected BusinessResponse syncRequest(String apiName, Map<String, Object> params) {
        return Cloud.INSTANCE.call(apiName, session, JSON.toJSONString(params));
    }

    /** Calls the API of the params with their parameters (the version is not told apart). */
    protected <T> void asyncRequest(ApiParams params, Class<T> type, ResultListener<T> listener) {
        asyncRequest(params.getApiName(), params.getParams(), type, listener);
    }

    /** Calls the API; its answer, read as {@code type}, reaches the listener on the main thread. */
    protected <T> void asyncRequest(final String apiName, final Map<String, Object> params, final Class<T> type,
            final ResultListener<T> listener) {
        final String sid = session;
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                final BusinessResponse response = Cloud.INSTANCE.call(apiName, sid, JSON.toJSONString(params));
                final T data = response.isSuccess() && response.getResult() != null
                        ? JSON.parseObject(response.getResult(), type) : null;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            listener.onSuccess(response, data, apiName);
                        } else {
                            listener.onFailure(response, data, apiName);
                        }
                    }
                });
            }
        });
    }
}
