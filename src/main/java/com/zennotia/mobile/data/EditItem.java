package com.zennotia.mobile.data;

/**
 * State shared by the publishing screens: whether the published and stock lists must reload when
 * shown again, and the sale listing being published.
 */
public final class EditItem {

    public static boolean listUpdate = false;
    public static boolean stockListUpdate = false;
    public static SimpleItem sellItemTemp;

    private EditItem() {
    }
}
