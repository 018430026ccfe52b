package com.calverex.smart.home.sdk.impl;

import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud calls of the SDK's user, home, room, device and activator parts.
 */
final class SdkBusiness extends Business {
    static final SdkBusiness INSTANCE = new SdkBusiness();

    /** The cloud's error, handed to a callback as code and message. */
    interface Failure {
        void onError(String code, String message);
    }

    /** A listener that hands successes on and failures to {@code failure}. */
    abstract static class Answer<T> implements ResultListener<T> {
        private final Failure failure;

        Answer(Failure failure) {
            this.failure = failure;
        }

        abstract void onAnswer(T data);

        @Override
        public final void onSuccess(BusinessResponse response, T data, String apiName) {
            onAnswer(data);
        }

        @Override
        public final void onFailure(BusinessResponse response, T data, String apiName) {
            failure.onError(response.getErrorCode(), response.getErrorMsg());
        }
    }

    static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    <T> void request(String apiName, Map<String, Object> params, Class<T> type, ResultListener<T> listener) {
        asyncRequest(apiName, params, type, listener);
    }
}
