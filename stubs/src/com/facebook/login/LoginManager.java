// Stand-in for com.facebook.login.LoginManager of the Facebook SDK (host SDK): a login opens the host's Facebook
// login screen for a result (request code 64206, as the SDK's); its answer, handed on by the CallbackManager, reaches
// the registered callback. Test hook: loginResult(userId, me) is that screen's answer when the user logs in as the
// Facebook user with profile me (a result Intent for RESULT_OK); RESULT_CANCELED is a cancelled login.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN").setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
    }

    /** Called by the CallbackManager with an activity's result; true when it was the login screen's. */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("access_token")) {
            callback.onCancel();
            return true;
        }
        try {
            JSONObject me = new JSONObject(data.getStringExtra("me"));
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("user_id"), me)));
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
        }
        return true;
    }

    /** Test hook: the login screen's answer when the user logs in as the Facebook user userId with profile me. */
    public static Intent loginResult(String userId, JSONObject me) {
        return new Intent().putExtra("access_token", "fb-" + userId).putExtra("user_id", userId)
                .putExtra("me", me.toString());
    }
}
