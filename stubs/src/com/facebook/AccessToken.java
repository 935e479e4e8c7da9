// Stand-in for com.facebook.AccessToken of the Facebook SDK (host SDK): the token of a Facebook login. It also
// carries the user's profile, which GraphRequest's "me" request answers with.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private final String token;
    private final String userId;
    private final JSONObject me;

    public AccessToken(String token, String userId, JSONObject me) {
        this.token = token;
        this.userId = userId;
        this.me = me;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject me() {
        return me;
    }
}
