package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * Image view used for the overlay layers of a photo cell (status icon, mask, retry area). A
 * subclass can supply a background bitmap through getBitmapBg(); it is drawn under the image.
 */
public class ImageCellView extends ImageView {

    /**
     * Background bitmap, built and cached by subclasses in getBitmapBg().
     */
    public Bitmap bitmap;

    public ImageCellView(Context context) {
        super(context);
    }

    /**
     * The bitmap drawn behind the image, or null for none.
     */
    public Bitmap getBitmapBg() {
        return bitmap;
    }

    /**
     * A cached bitmap of the old size is dropped, so getBitmapBg builds one of the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subclasses build their bitmap from the view size, so nothing is drawn before layout.
        if (getWidth() > 0 && getHeight() > 0) {
            Bitmap bg = getBitmapBg();
            if (bg != null) {
                canvas.drawBitmap(bg, 0, 0, null);
            }
        }
        super.onDraw(canvas);
    }
}
