// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Sign-In (host SDK): its sign-in
// Intent opens the host's account picker (started for a result; the test answers it, see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName())
                .putExtra("requestEmail", options.wantsEmail());
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
