package com.zennotia.acmn.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zennotia.mobile.data.ItemSearchCondition;

import java.util.Map;

/**
 * One API call run in the background. The answer goes to the callback on the main thread:
 * onRequestSuccess when the envelope's status is true, otherwise onRequestFailed. A cancelled
 * request reports nothing.
 */
public class ApiRequest extends AsyncTask<Void, Void, ApiResponse> {

    private static final String TAG = "ApiRequest";

    private final ApiRequestCallback callback;
    private final String task;
    private final Object params;
    private final Object stateData;
    private boolean post;
    private int timeout = ApiClient.DEFAULT_TIMEOUT;
    private boolean silent;

    /**
     * Receives the answer of a request.
     */
    public interface ApiRequestCallback {
        Context getContext();

        void onRequestSuccess(ApiResponse response);

        void onRequestFailed(ApiResponse response);
    }

    /**
     * A callback bound to a context. The default handlers log the answer.
     */
    public static abstract class ApiCallback implements ApiRequestCallback {
        private final Context context;

        public ApiCallback(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onRequestSuccess(ApiResponse response) {
            Log.d(TAG, "ok: " + response.getTask());
        }

        @Override
        public void onRequestFailed(ApiResponse response) {
            Log.w(TAG, "failed: " + response.getTask() + " [" + response.getStatusCode() + "] " + response.getMessage());
        }
    }

    /**
     * @param params a Map of parameters, an ItemSearchCondition, or null for none
     */
    public ApiRequest(ApiRequestCallback callback, String task, Object params) {
        this(callback, task, params, null);
    }

    /**
     * @param params    a Map of parameters, an ItemSearchCondition, or null for none
     * @param stateData handed back unchanged by {@link ApiResponse#getStateData()}
     */
    public ApiRequest(ApiRequestCallback callback, String task, Object params, Object stateData) {
        if (params != null && !(params instanceof Map) && !(params instanceof ItemSearchCondition)) {
            throw new IllegalArgumentException("params must be a Map or an ItemSearchCondition: " + params.getClass().getName());
        }
        this.callback = callback;
        this.task = task;
        this.params = params;
        this.stateData = stateData;
    }

    /**
     * Sends the parameters in a POST body instead of the query string.
     */
    public ApiRequest asPost() {
        this.post = true;
        return this;
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public ApiRequest setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
        return this;
    }

    public ApiRequest withTimeout(int timeoutMs) {
        return setTimeout(timeoutMs);
    }

    public void send() {
        execute();
    }

    public void start() {
        execute();
    }

    /**
     * Runs the request without handing its answer to the callback.
     */
    public void executeSilently() {
        this.silent = true;
        execute();
    }

    /**
     * A new, not yet executed task for the same call (callback, method, parameters, state data and
     * settings).
     */
    public ApiRequest createTask() {
        ApiRequest copy = new ApiRequest(callback, task, params, stateData);
        copy.post = post;
        copy.timeout = timeout;
        copy.silent = silent;
        return copy;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        Context context = callback != null ? callback.getContext() : null;
        return ApiClient.getInstance(context).call(task, params, post, timeout, stateData);
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        if (silent || callback == null) {
            return;
        }
        if (response.getStatus()) {
            callback.onRequestSuccess(response);
        } else {
            callback.onRequestFailed(response);
        }
    }
}
