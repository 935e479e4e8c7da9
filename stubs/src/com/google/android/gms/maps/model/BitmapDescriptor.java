// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK (host SDK): the image of
// a marker. The real one is opaque; this one keeps the bitmap, and getBitmap() is a hook for tests (not real API).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Test hook (not in the real SDK): the bitmap this descriptor draws. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
