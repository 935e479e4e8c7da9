package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One page of an intro pager: a full-page picture. The host pager attaches the page's click
 * handling; the page reports to its listener each time it becomes the selected page.
 */
public class IntroPageView extends FrameLayout {

    public interface IntroPageListener {
        void onAction(View v);
    }

    public ImageView imageView;
    public final int imageResId;
    public final IntroPageListener listener;

    /**
     * listener may be null; the page is then shown without reporting its selection.
     */
    public IntroPageView(Context context, int imageResId, IntroPageListener listener) {
        super(context);
        this.imageResId = imageResId;
        this.listener = listener;
        initViews();
    }

    public final void initViews() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);

        ImageView image = new ImageView(getContext());
        image.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setImageResource(imageResId);
        this.imageView = image;
        addView(image);
    }

    /**
     * Called by the host when the pager settles on this page. The picture is shown from its
     * start again and the listener, when set, gets this page.
     */
    public void onPageSelected(int position) {
        imageView.scrollTo(0, 0);
        if (listener != null) {
            listener.onAction(this);
        }
    }
}
