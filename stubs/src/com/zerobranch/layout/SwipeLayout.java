// Stand-in for com.zerobranch.layout.SwipeLayout (the zerobranch SwipeLayout library, not served here): a
// FrameLayout whose last child is dragged sideways to reveal the other children, the action views behind it.
// An action child with layout_gravity left/start sits at the left edge (revealed by dragging right); any
// other action child sits at the right edge (revealed by dragging left).
package com.zerobranch.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    /** Direction passed to onOpen: the dragged view moved left (right actions shown) or right. */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    public interface SwipeActionsListener {
        void onOpen(int direction, boolean isContinuous);

        void onClose();
    }

    private final ViewDragHelper dragHelper;
    private SwipeActionsListener actionsListener;
    private boolean enabledSwipe = true;
    /** Horizontal offset of the dragged view from its resting place. */
    private int offset;
    private int openDirection;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setEnabledSwipe(boolean enabled) {
        this.enabledSwipe = enabled;
    }

    public void setOnActionsListener(SwipeActionsListener listener) {
        this.actionsListener = listener;
    }

    /** True while the dragged view is away from its resting place (open, or being dragged or settling). */
    public boolean isMoved() {
        return offset != 0;
    }

    /** Slides the dragged view back; without a layout yet it is put back at once. */
    public void close() {
        View dragged = draggedView();
        if (dragged == null || offset == 0) {
            return;
        }
        if (ViewCompat.isLaidOut(this) && isAttachedToWindow()
                && dragHelper.smoothSlideViewTo(dragged, getPaddingLeft(), dragged.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            offset = 0;
            requestLayout();
            settled();
        }
    }

    private View draggedView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private boolean isLeftAction(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == -1) {
            return false;
        }
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        return (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /** How far the dragged view may move right (left == true) or left. */
    private int range(boolean left) {
        int range = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isLeftAction(child) == left) {
                range = Math.max(range, child.getMeasuredWidth());
            }
        }
        return range;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int left;
            if (i == count - 1) {
                left = getPaddingLeft() + offset;
            } else if (isLeftAction(child)) {
                left = getPaddingLeft();
            } else {
                left = (r - l) - getPaddingRight() - width;
            }
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabledSwipe) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabledSwipe) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /** Tells the listener when the view has come to rest open or closed. */
    private void settled() {
        if (offset == 0 && openDirection != 0) {
            openDirection = 0;
            if (actionsListener != null) {
                actionsListener.onClose();
            }
        } else if (offset != 0 && openDirection == 0) {
            openDirection = offset < 0 ? LEFT : RIGHT;
            if (actionsListener != null) {
                actionsListener.onOpen(openDirection, false);
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return enabledSwipe && child == draggedView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return range(true) + range(false);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int base = getPaddingLeft();
            return Math.max(base - range(false), Math.min(base + range(true), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            offset = left - getPaddingLeft();
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            int base = getPaddingLeft();
            int target = base;
            float fling = dragHelper.getMinVelocity() * 4;
            if (offset < 0) {
                int range = range(false);
                if (xvel < -fling || (xvel <= fling && -offset > range / 2)) {
                    target = base - range;
                }
            } else if (offset > 0) {
                int range = range(true);
                if (xvel > fling || (xvel >= -fling && offset > range / 2)) {
                    target = base + range;
                }
            }
            dragHelper.settleCapturedViewAt(target, child.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (state == ViewDragHelper.STATE_IDLE) {
                settled();
            }
        }
    }
}
