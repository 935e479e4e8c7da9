package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * What an AppLinkHandler parsed out of an app link: the part of the path left after the function's
 * prefix, and the login token when the link carries one.
 */
public abstract class AppLinkData implements Serializable {

    private final String path;
    private String loginToken;

    public AppLinkData(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }
}
