package com.zennotia.mobile.manager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion listener for the token task started from MainThreadTask; it hands the outcome to the
 * manager and callback kept by the runner.
 */
public class TaskResultHandler implements OnCompleteListener<String> {

        public final MainThreadTask task;

        public TaskResultHandler(MainThreadTask task) {
                this.task = task;
        }

        @Override
        public void onComplete(Task<String> task1) {
                // When task1.p() holds, task1.l() is sent as the token. Otherwise the callback, if
                // there is one, gets a null token and the message of task1.k(), if there is one.
                if (task1.isSuccessful()) {
                        String token = task1.getResult();
                        FcmConfigManager.dispatchSend(
                                this.task.runner.manager,
                                token,
                                this.task.runner.callback
                        );
                } else if (this.task.runner.callback != null) {
                        this.task.runner.callback.onComplete(
                                null,
                                task1.getException() != null ? task1.getException().getMessage() : null
                        );
                }
        }
}
