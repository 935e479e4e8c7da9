/*
 * Extends NestedScrollView to report when scrolling comes near the top or bottom of its content. A
 * ViewTreeObserver scroll listener measures the distance to each edge against visibleUpThreshold,
 * 640dp by default. It fires the OnRefreshListener callbacks at most once per edge until
 * resetFlags or setOnRefreshListener clears the fired flags. The listener is added at
 * construction, added again on attach and removed on detach.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.ViewUtils;

public class PullToRefreshNestedScrollView extends NestedScrollView {
    public static final Logger LOG = LoggerFactory.getLogger(PullToRefreshNestedScrollView.class);
    public OnRefreshListener onRefreshListener;
    public int visibleUpThreshold;
    /**
     * These flags are set when an edge fires even if no listener is registered. Only resetFlags
     * clears them.
     */
    public volatile boolean topFired, bottomFired;
    public boolean enabled = true;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public PullToRefreshNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public void initScrollListener() {
        // Converted to pixels once, at construction. At density 3 it is about 1920 px.
        final float thresholdDp = 640;
        visibleUpThreshold = ViewUtils.dpToPx( getContext(), thresholdDp);
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onTopReached() {
                topFired = true;
                if (onRefreshListener == null) return;

                onRefreshListener.onScrollTop( PullToRefreshNestedScrollView.this );
                onRefreshListener.onScrollUpdate( PullToRefreshNestedScrollView.this );
            }

            public void onBottomReached() {
                bottomFired = true;
                if (onRefreshListener == null) return;
                onRefreshListener.onScrollBottom( PullToRefreshNestedScrollView.this );
                onRefreshListener.onScrollUpdate( PullToRefreshNestedScrollView.this );
            }

            @Override
            public void onScrollChanged() {
                final NestedScrollView ns = PullToRefreshNestedScrollView.this;

                // Grab the last child placed in the ScrollView, we need it to determinate the bottom position.
                View view = ns.getChildAt(ns.getChildCount() - 1);

                // Calculate the scrolldif
                int diff = view.getBottom() - (ns.getHeight() + ns.getScrollY());

                // diff is the height of content still below the visible area. For example, child
                // bottom 5000, view height 1500 and scrollY 2000 give a diff of 1500. At scrollY 0
                // nothing fires, even when the content is short.
                boolean atTop = ns.getScrollY() == 0; // check top most
                if (atTop) return;

                // if diff is within the threshold, the bottom is near
                if (!bottomFired && diff <= visibleUpThreshold) {
                    // The bottom takes precedence. When it fires, the top check is skipped for
                    // this event, and the top can fire on a later event while scrollY is between 1
                    // and the threshold.
                    onBottomReached();
                    return;
                }

                // if the scroll position is within the threshold, the top is near
                if (!topFired && ns.getScrollY() <= visibleUpThreshold) onTopReached();
            }
        };
        // Added here at construction. onAttachedToWindow removes it and adds it again.
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrollChangedListener == null) return;
        // Removing it first keeps the listener from being registered twice.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrollChangedListener != null) {
            // Removed on detach, and a later attach adds it back.
            getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        super.onDetachedFromWindow();
    }

    public void resetFlags() {
        topFired = false;
        bottomFired = false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable p) {
        // Any exception from restoring saved state is logged as a warning and not rethrown.
        try {
            super.onRestoreInstanceState(p);
        } catch (Exception e) {
            LOG.warn( e.getMessage() );
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        // A new listener starts with both edges armed again.
        resetFlags();
        this.onRefreshListener = onRefreshListener;
    }

    public void setVisibleUpThreshold(int visibleUpThreshold) {
        this.visibleUpThreshold = visibleUpThreshold;
    }

    /**
     * Each callback does nothing by default. onScrollUpdate is called right after onScrollTop or
     * onScrollBottom.
     */
    public static class OnRefreshListener {
        public void onScrollUpdate(PullToRefreshNestedScrollView ns) {}
        public void onScrollTop(PullToRefreshNestedScrollView ns) {}
        public void onScrollBottom(PullToRefreshNestedScrollView ns) {}
    }
}
