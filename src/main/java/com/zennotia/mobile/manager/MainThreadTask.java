package com.zennotia.mobile.manager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Posted to the main thread by MainThreadRunner. It asks FCM for the current token; the outcome
 * goes to TaskResultHandler, which reads the manager and callback kept by the runner.
 */
public class MainThreadTask implements Runnable {

        public final MainThreadRunner runner;

        public MainThreadTask(MainThreadRunner runner) {
                this.runner = runner;
        }

        @Override
        public void run() {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TaskResultHandler(this));
        }
}
