package com.zennotia.mobile.data;

import java.util.Map;

/**
 * Source of one incoming app link (an intent's link URL): the link path, its query parameters and
 * the login token it carries.
 */
public interface IAppLinkDataProvider {

    /**
     * Whether the link is one the app handles; path() is read only then.
     */
    boolean isSupported();

    /**
     * The link path, e.g. "/applink/favorite/list/sell".
     */
    String path();

    Map<String, Object> params();

    String loginToken();
}
