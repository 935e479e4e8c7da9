/*
 * Shows a list of image URIs as pages of a ViewPager whose adapter reads the shared images array,
 * with a counter laid over the pager. setImg swaps that array, notifies the adapter, jumps to page
 * 0 and resets the counter. After that, each page selection updates the counter through the page
 * change listener. The adapter builds one ImageView per page and hands its URI to the shared
 * ImageLoader, which fills it in once the image is loaded.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.browser.ViewUtils;

/**
 * Swipeable photo strip for a listing: one page per image URI (remote or local), with a
 * "current/total" counter in the lower right corner. Its height follows the width at 3:4.
 */
public class ImageSlider extends FrameLayout {

    public ViewPager pager;
    public TextView counter;
    /**
     * Starts empty rather than null, so getCount and updateCounter can read its length before
     * setImg is first called.
     */
    public String[] images = new String[0];

    public ImageSlider(Context context) {
        super(context);
        initViews();
    }

    public final void initViews() {
        Context context = getContext();

        pager = new ViewPager(context);
        pager.setId(ViewUtils.newViewId());
        pager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new SliderAdapter());
        // Each newly selected page, whether reached by a swipe or by setCurrentItem, updates the
        // counter.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCounter(position);
            }
        });
        addView(pager);

        int pad = ViewUtils.dpToPx(context, 6);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#80000000"));
        bg.setCornerRadius(ViewUtils.dpToPx(context, 10));
        counter = new TextView(context);
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(12F);
        // Vertical padding is half the horizontal padding. For example, if 6 dp comes to 18 px,
        // the sides get 18 px and the top and bottom get 9 px.
        counter.setPadding(pad, pad >> 1, pad, pad >> 1);
        ViewUtils.setBackgroundDrawable(counter, bg);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM);
        // The right and bottom margins are doubled, so the badge sits further in from the corner
        // it is pinned to by gravity.
        params.setMargins(pad, pad, pad * 2, pad * 2);
        counter.setLayoutParams(params);
        addView(counter);
        // With no images yet, this hides the counter.
        updateCounter(0);
    }

    /**
     * Replaces the images and shows the first one. A null array counts as empty.
     */
    public void setImg(String[] imgs) {
        images = imgs == null ? new String[0] : imgs;
        // Notified before setCurrentItem, so the pager works from the new count; getItemPosition
        // makes every existing page be dropped and rebuilt.
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        // Called explicitly because setCurrentItem fires onPageSelected only when the page
        // actually changes, which it does not when page 0 was already shown.
        updateCounter(0);
    }

    public final void updateCounter(int position) {
        // Hidden for zero or one image. For example, position 2 with 5 images reads "3/5".
        counter.setVisibility(images.length > 1 ? VISIBLE : GONE);
        counter.setText(String.format("%d/%d", position + 1, images.length));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A wrap_content ViewPager would measure 0 high, so the height is derived from the width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math: a width of 1080 gives a height of 810. The width spec passes through
        // unchanged.
        int height = width * 3 / 4;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public class SliderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is the
            // match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.parseColor("#EEEEEE"));
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The grey background shows until the ImageLoader has filled the view.
            ImageLoader.getInstance().displayImage(images[position], image);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are rebuilt after setImg, since any of them may show another image now.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
