// Stand-in for com.github.aakira.expandablelayout.ExpandableLinearLayout (aakira expandable-layout, not
// served here): a LinearLayout that starts collapsed to its close position (0 px unless set) and animates
// its height open to fit its children and back.
package com.github.aakira.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {
    private int duration = 300;
    private int closePosition;
    private boolean expanded;
    /** Height of the children at the last measure. */
    private int fullHeight;
    /** Height shown while an animation runs, or -1. */
    private int animatedHeight = -1;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setClosePosition(int closePosition) {
        this.closePosition = closePosition;
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (!expanded) {
            animateTo(true);
        }
    }

    public void collapse() {
        if (expanded) {
            animateTo(false);
        }
    }

    public void toggle() {
        animateTo(!expanded);
    }

    private void animateTo(boolean expand) {
        int from = getHeight();
        expanded = expand;
        if (animator != null) {
            animator.cancel();
        }
        if (getWidth() == 0) {
            // not laid out yet: take the new height at the next layout
            animatedHeight = -1;
            requestLayout();
            return;
        }
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        int to = expand ? fullHeight : Math.min(closePosition, fullHeight);
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            animatedHeight = (Integer) a.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!cancelled) {
                    animatedHeight = -1;
                    requestLayout();
                }
            }
        });
        animator.start();
    }

    /** Children are measured at full height; this layout takes the open, closed or animated height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        fullHeight = getMeasuredHeight();
        int height;
        if (animatedHeight >= 0) {
            height = animatedHeight;
        } else {
            height = expanded ? fullHeight : Math.min(closePosition, fullHeight);
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
