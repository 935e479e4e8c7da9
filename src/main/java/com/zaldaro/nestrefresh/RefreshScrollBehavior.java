/*
 * Stands in for the scrolling-content behavior of the nested-refresh library
 * (com.zaldaro.nestrefresh), which no registry serves.
 */
package com.zaldaro.nestrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.zaldaro.nestrefresh.base.BaseBehavior;

/**
 * Behavior of the scrolling content (a list) in a refresh CoordinatorLayout. It takes part in
 * vertical nested scrolling, so the header and footer behaviors (LoadMoreBehavior) see its
 * over-scroll, and it follows their offset: the content moves with the footer as it is pulled in.
 */
public class RefreshScrollBehavior extends BaseBehavior<View> {

    public RefreshScrollBehavior() {
    }

    public RefreshScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The content follows the offset views of the layout (the header and footer behaviors, such
     * as LoadMoreBehavior), not other content.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        CoordinatorLayout.Behavior behavior = getTargetBehavior(dependency);
        return behavior instanceof BaseBehavior && !(behavior instanceof RefreshScrollBehavior);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        BaseBehavior offsetBehavior = (BaseBehavior) getTargetBehavior(dependency);
        return setTopAndBottomOffset(offsetBehavior.getTopAndBottomOffset());
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
                                       View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }
}
