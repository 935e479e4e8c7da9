package com.zennotia.acmn.net;

/**
 * Method names of the item detail requests, compared with {@link ApiResponse#getTask()}. Both
 * answer the item detail (item, contact, ...).
 */
public final class DetailTasks {

    /** The item detail itself. */
    public static final String PRIMARY = "itemCache.listDetail";
    /** The item detail together with its contact information. */
    public static final String SECONDARY = "itemContact.getItemContactInfo";

    private DetailTasks() {
    }
}
