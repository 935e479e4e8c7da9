/*
 * Overrides getBitmapBg to lazily build and cache a view-sized bitmap filled with translucent
 * black.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapBackgroundView extends ImageCellView {

    public BitmapBackgroundView(Context context) {
        super(context);
    }

    @Override
    public Bitmap getBitmapBg() {
        // Created once into the inherited field, so later size changes keep the first bitmap;
        // width and height must be nonzero.
        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(0x60000000);
        }
        return bitmap;
    }
}
