// Stand-in for com.google.android.gms.tasks.OnCompleteListener of Google Play services tasks (host SDK).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
