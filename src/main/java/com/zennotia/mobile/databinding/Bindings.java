package com.zennotia.mobile.databinding;

import android.view.View;

/**
 * Shared lookup of the binding classes: a view the layout must hold.
 */
final class Bindings {

    private Bindings() {
    }

    /**
     * The view with this id under root; a layout without it is an error, named by the field.
     */
    static <T extends View> T require(View root, int id, String name) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
