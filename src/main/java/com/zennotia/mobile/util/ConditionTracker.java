/*
 * Sends a request that marks one condition, identified by its key, as read, and does nothing when
 * the context is null or the key is empty. The key is the request's only parameter, and both the
 * success and the failure callbacks ignore the response.
 */
package com.zennotia.mobile.util;

import android.content.Context;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ConditionTracker {

    /** Sends the "subscribe.condition.read" request for the given condition key; the result is ignored. */
    public static void markConditionRead(Context context, String conditionKey) {
        if (context == null || StringUtils.isEmpty(conditionKey)) {
            return;
        }
        // The callback keeps only the application context, so it holds no reference to the
        // caller's context, which may be an activity.
        final Context appContext = context.getApplicationContext();
        Map map = new HashMap<>();
        map.put("conditionKey", conditionKey);
        new ApiRequest(new ApiRequest.ApiRequestCallback() {
            @Override
            public Context getContext() {
                return appContext;
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                // silent
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                // silent
            }
        }, "subscribe.condition.read", map).execute();
    }

}
