/*
 * Runs on the UI thread to tell the sync caller that a config sync finished, passing null to mean
 * no error, unless the activity is already finishing.
 */
package com.zennotia.mobile.manager;

import android.app.Activity;

public class ActivityFinishNotifier implements Runnable {
    public final ConfigSyncTask task;
    public final Activity activity;

    public ActivityFinishNotifier(ConfigSyncTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            AppDataManager.SyncResultCallback callback = task.callback.resultCallback;
            if (callback != null) {
                callback.onSyncResult(null);
            }
        }
    }
}
