/*
 * Draws a filled orange ribbon shape with a top edge of 89dp, a bottom edge of 84dp and a height
 * of 30dp, so the right side slants inward. The path is built once in pixels in the constructor,
 * and draw only fills it. draw ignores the drawable's bounds, so the shape is always drawn from
 * the canvas origin at this fixed size.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.ViewUtils;

public class RibbonDrawable extends Drawable{
    public final Logger LOG = LoggerFactory.getLogger(RibbonDrawable.class);
    public Paint p;
    public Path path;

    public RibbonDrawable(Context context) {
        float pixelWidth1 = ViewUtils.dpToPx(context, 89.0f);
        float pixelWidth2 = ViewUtils.dpToPx(context, 84.0f);
        float pixelHeight = ViewUtils.dpToPx(context, 30.0f);

        path = new Path();
        path.moveTo(0, 0);
        path.lineTo(pixelWidth1, 0);
        path.lineTo(pixelWidth2, pixelHeight);
        path.lineTo(0, pixelHeight);
        path.lineTo(0, 0);

        p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(Color.parseColor("#FF9F00"));
    }

    @Override
    public void draw(Canvas c)
    {
        c.drawPath(path, p);
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because anti-aliased edges and setAlpha can leave pixels partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        p.setColorFilter(cf);
    }

    @Override
    public void setAlpha(int a)
    {
        p.setAlpha(a);
    }
}
