/*
 * Stands in for the bar-and-content behavior of the nested-refresh library
 * (com.zaldaro.nestrefresh), which no registry serves.
 */
package com.zaldaro.nestrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Behavior of scrolling content placed under a fixed bar (the CoordinatorLayout's first child):
 * the content is laid out starting at the bar's bottom, and otherwise behaves as
 * {@link RefreshScrollBehavior}.
 */
public class RefreshBarScrollBehavior extends RefreshScrollBehavior {

    public RefreshBarScrollBehavior() {
    }

    public RefreshBarScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bar is measured first (it comes first), so the content gets the height below it.
     */
    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed,
                                  int parentHeightMeasureSpec, int heightUsed) {
        View bar = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
        if (bar == null || bar == child) {
            return false;
        }
        parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec,
                heightUsed + bar.getMeasuredHeight());
        return true;
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        super.layoutChild(parent, child, layoutDirection);
        View bar = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
        if (bar == null || bar == child) {
            return;
        }
        int top = bar.getBottom();
        child.layout(child.getLeft(), top, child.getRight(), Math.max(top, parent.getHeight() - parent.getPaddingBottom()));
    }
}
