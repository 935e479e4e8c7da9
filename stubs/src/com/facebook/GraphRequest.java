// Stand-in for com.facebook.GraphRequest of the Facebook SDK (host SDK): the "me" request answers, on the main
// looper, with the fields asked for ("fields" parameter) of the profile the access token belongs to.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This stub returns nothing, while the SDK's executeAsync returns a GraphRequestAsyncTask.
     * Fields are copied from the token's stored profile instead of being fetched, and any field
     * the profile lacks is left out.
     */
    public void executeAsync() {
        final JSONObject out = new JSONObject();
        JSONObject me = accessToken.me();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                if (me.has(field.trim())) {
                    out.put(field.trim(), me.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(out, new GraphResponse(out));
            }
        });
    }
}
