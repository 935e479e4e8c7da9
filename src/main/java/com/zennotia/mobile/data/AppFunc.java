package com.zennotia.mobile.data;

/**
 * The app functions an app link or a web page can open; the constant names are the action names
 * the links carry.
 */
public enum AppFunc {
    /** Sale listing detail. */
    sellItemdetail,
    /** Sale listing detail with its chat room open. */
    sellItemdetailChatRoom,
    /** Rental listing detail. */
    rentItemdetail,
    /** Rental listing detail with its chat room open. */
    rentItemdetailChatRoom,
    /** Favourite lists. */
    favls,
    /** Map search. */
    mapsearch;

    /**
     * The function named name, or null for an unknown or null name.
     */
    public static AppFunc getByName(String name) {
        for (AppFunc func : values()) {
            if (func.name().equals(name)) {
                return func;
            }
        }
        return null;
    }
}
