package com.zennotia.mobile.data;

/**
 * Link to one favourite list; key names the list ("favorite_list_" plus sell, rent, nc or
 * community).
 */
public class FavListAppLinkData extends AppLinkData {

    private final String key;

    public FavListAppLinkData(String redirectUrl, String key) {
        super(redirectUrl);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
