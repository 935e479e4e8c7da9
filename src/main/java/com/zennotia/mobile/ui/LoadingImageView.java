package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.browser.ViewUtils;

/**
 * Loading indicator: a spinning circular progress ring in the middle of the view, drawn over a
 * shade filling the view (the shadow colour). Used as an overlay on uploading photos, on the
 * map search screen and on the simple start screen (layout id loading_img_view).
 */
public class LoadingImageView extends ImageView {

    public static final int DEFAULT_SHADOW_COLOR = 0x60000000;

    public CircularProgressDrawable spinner;
    public int shadowColor = DEFAULT_SHADOW_COLOR;
    public boolean loading;

    public LoadingImageView(Context context) {
        super(context);
        init();
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        Context context = getContext();
        spinner = new CircularProgressDrawable(context);
        spinner.setStrokeWidth(ViewUtils.dpToPx(context, 3));
        spinner.setCenterRadius(ViewUtils.dpToPx(context, 12));
        spinner.setColorSchemeColors(Color.WHITE);
        setScaleType(ScaleType.CENTER);
        setImageDrawable(spinner);
    }

    /**
     * true starts the ring spinning and shows the view; false stops it. The caller decides the
     * visibility when loading ends.
     */
    public void setLoadingStatus(boolean loading) {
        this.loading = loading;
        if (loading) {
            setVisibility(VISIBLE);
            if (!spinner.isRunning()) {
                spinner.start();
            }
        } else {
            spinner.stop();
        }
        invalidate();
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        invalidate();
    }

    /**
     * Back to the idle state: stopped, ring at its start position, hidden.
     */
    public void reset() {
        loading = false;
        spinner.stop();
        spinner.setStartEndTrim(0F, 0F);
        spinner.setProgressRotation(0F);
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        spinner.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loading && !spinner.isRunning()) {
            spinner.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loading) {
            canvas.drawColor(shadowColor);
        }
        super.onDraw(canvas);
    }
}
