// Stand-in for com.zhpan.bannerview.BannerViewPager (BannerViewPager library, not served here): a ViewPager2
// that pages a list through a BaseBannerAdapter, with a dot indicator. Once a Lifecycle is registered it
// moves to the next page every few seconds while that Lifecycle is resumed, and stops when it pauses or
// is destroyed.
package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

public class BannerViewPager<T> extends FrameLayout implements LifecycleEventObserver {
    /**
     * The interval is fixed in this stub, while the library starts at the same 3000 ms and lets
     * setInterval change it.
     */
    private static final long INTERVAL_MILLIS = 3000L;

    private final ViewPager2 pager;
    private final DotIndicator indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getItemCount();
            if (count > 1) {
                // From the last page this stub scrolls back to page 0 through every page in
                // between. The library loops by default, so there the first page follows the last
                // as if it came next.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
        }
    };
    private BaseBannerAdapter<T> adapter;
    private Lifecycle lifecycle;

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new DotIndicator(context);
        int size = (int) (12 * getResources().getDisplayMetrics().density);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                indicator.select(position);
                scheduleTick();
            }
        });
    }

    public void setOrientation(int orientation) {
        pager.setOrientation(orientation);
    }

    public void registerLifecycleObserver(Lifecycle lifecycle) {
        if (this.lifecycle != null) {
            this.lifecycle.removeObserver(this);
        }
        this.lifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    public void setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
    }

    /** Hands the pages to the adapter and shows the first one. */
    public void create(List<T> data) {
        if (adapter == null) {
            throw new IllegalStateException("setAdapter must come before create");
        }
        adapter.setData(data);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0, false);
        indicator.setCount(adapter.getItemCount());
        indicator.select(0);
        scheduleTick();
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
            lifecycle = null;
        }
        scheduleTick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /** (Re)starts the interval when ticking is allowed, otherwise stops it. */
    private void scheduleTick() {
        handler.removeCallbacks(tick);
        // Without a registered Lifecycle this stub never pages on its own, whereas the library
        // starts auto-play once create has run and the view is attached.
        boolean resumed = lifecycle != null && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        if (resumed && isAttachedToWindow() && adapter != null && adapter.getItemCount() > 1) {
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /** A row of dots, the current page's dot filled. */
    private static class DotIndicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int count;
        private int selected;

        DotIndicator(Context context) {
            super(context);
        }

        void setCount(int count) {
            this.count = count;
            invalidate();
        }

        void select(int position) {
            this.selected = position;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (count < 2) {
                return;
            }
            float radius = getHeight() / 4f;
            float step = radius * 4;
            float x = (getWidth() - step * (count - 1)) / 2f;
            for (int i = 0; i < count; i++) {
                paint.setColor(i == selected ? Color.WHITE : 0x80FFFFFF);
                canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
            }
        }
    }
}
