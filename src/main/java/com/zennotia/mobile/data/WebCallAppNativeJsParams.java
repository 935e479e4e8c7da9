package com.zennotia.mobile.data;

/**
 * Parameters of a web page's call into the app; the login task carries the one-time login token.
 */
public class WebCallAppNativeJsParams {

    private String token;

    public String getToken() {
        return token;
    }
}
