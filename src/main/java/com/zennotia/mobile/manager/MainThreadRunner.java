/*
 * A Runnable that refreshFcmToken starts on a worker thread. It wraps itself in a MainThreadTask
 * and posts that to the main thread, through the Activity when the context is one and otherwise
 * through a main-looper Handler. TaskResultHandler later reads the manager and callback back
 * through that task.
 */
package com.zennotia.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner implements Runnable {

        public final FcmConfigManager manager;
        public final FcmConfigManager.TokenCallback callback;

        public MainThreadRunner(FcmConfigManager manager, FcmConfigManager.TokenCallback callback) {
                this.manager = manager;
                this.callback = callback;
        }

        @Override
        public void run() {
                MainThreadTask task = new MainThreadTask(this);
                Context context = this.manager.context;
                if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(task);
                } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(task);
                }
        }
}
