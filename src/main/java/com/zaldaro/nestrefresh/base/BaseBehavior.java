/*
 * Stands in for the base behavior of the nested-refresh library (com.zaldaro.nestrefresh), which no
 * registry serves. The in-tree LoadMoreBehavior extends it.
 */
package com.zaldaro.nestrefresh.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * CoordinatorLayout behavior that lays its child out and then keeps it moved vertically by an
 * offset (topAndBottomOffset). Subclasses change where the child is laid out (layoutChild) and
 * drive the offset from nested scrolling; the offset survives later layouts.
 */
public class BaseBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public V view;
    /**
     * The child's top as laid out, before the offset.
     */
    public int layoutTop;
    public int offsetTop;

    public BaseBehavior() {
    }

    public BaseBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        layoutChild(parent, child, layoutDirection);
        view = child;
        layoutTop = child.getTop();
        applyOffset();
        return true;
    }

    /**
     * Lays the child out as the CoordinatorLayout would without a behavior.
     */
    protected void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }

    /**
     * Moves the child so its top is offset pixels from its laid-out top. Returns whether the
     * offset changed. Before the first layout the offset is kept and applied then.
     */
    public boolean setTopAndBottomOffset(int offset) {
        if (offsetTop == offset) {
            return false;
        }
        offsetTop = offset;
        if (view != null) {
            applyOffset();
        }
        return true;
    }

    public int getTopAndBottomOffset() {
        return offsetTop;
    }

    public final void applyOffset() {
        ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
    }

    /**
     * The behavior of the view that scrolls (a nested-scroll target), or null when it has none.
     */
    public CoordinatorLayout.Behavior getTargetBehavior(View target) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            return ((CoordinatorLayout.LayoutParams) params).getBehavior();
        }
        return null;
    }
}
