/*
 * Delivers the sync result on the main looper when the caller's context is not an Activity,
 * passing null to mean no error.
 */
package com.zennotia.mobile.manager;

public class MainThreadNotifier implements Runnable {
    public final ConfigSyncTask task;

    public MainThreadNotifier(ConfigSyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AppDataManager.SyncResultCallback callback = task.callback.resultCallback;
        if (callback == null) return;
        callback.onSyncResult(null);
    }
}
