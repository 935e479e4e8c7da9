/*
 * Handles the config sync reply: an empty response reports success at once, a failed request
 * passes the response message to the caller's callback, and any other reply is saved by a
 * ConfigSyncTask on a new thread.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;

public class ConfigSyncCallback extends ApiRequest.ApiCallback {
    public final AppDataManager dataManager;
    public final AppDataManager.SyncResultCallback resultCallback;

    public ConfigSyncCallback(AppDataManager dataManager, Context context, AppDataManager.SyncResultCallback syncResultCallback) {
        super(context);
        this.dataManager = dataManager;
        this.resultCallback = syncResultCallback;
    }

    @Override
    public void onRequestSuccess(ApiResponse response) {
        // A null message here means there was nothing to save; no background thread is started.
        if(response.empty()){
            if (resultCallback != null) {
                resultCallback.onSyncResult(null);
            }
            return;
        }
        new Thread(new ConfigSyncTask(this, response)).start();
    }

    @Override
    public void onRequestFailed(ApiResponse response) {
        if (resultCallback == null) return;
        resultCallback.onSyncResult(response.getMessage());
    }
}
