package com.zennotia.mobile.ui;

import android.widget.Button;

/**
 * Styles the reservation button on recommended-item cards.
 */
public class ItemButtonStyler {

    /**
     * Gives a button back its default reservation look: the orange compact style with the
     * "立即預約" label, enabled again. Used for rows that were not booked in this screen, so a
     * recycled row never keeps the booked style of another item.
     */
    public static void resetBookButton(Button button) {
        ListingAdapter.styleBookedButton(button);
    }
}
