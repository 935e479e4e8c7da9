/*
 * Places children left to right like a flow of tags, starting a new row when the next child would
 * pass the available width. onMeasure works out the field maxLineWidth once, from either a fixed
 * layout width or the screen width minus paddings and margins up the hierarchy, and uses it to sum
 * the row heights. onLayout then places the children against the actual right edge, moving down by
 * the wrapping child's own height. The constructor reads the screen width first, because the first
 * estimate of the width depends on it.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class TagLayout extends ViewGroup {
    public int screenWidth = 0;
    /**
     * -1 means not computed yet; once set, the value is kept even if layout params or ancestors
     * change later.
     */
    public int maxLineWidth = -1;

    public final void computeAvailableWidth() {
        final LayoutParams lc = getLayoutParams();
        // A fixed positive width in pixels is used as is; MATCH_PARENT (-1) and WRAP_CONTENT (-2)
        // fall through to the estimate.
        if (lc != null && lc.width > 0) {
            maxLineWidth = lc.width;
        } else {
            // Start with screenWidth and compute accounting for this view's
            // paddings and all ancestor ViewGroups' paddings and horizontal margins.
            maxLineWidth = screenWidth;
            View cur = this;
            // Example: a 1080 px screen, this view with 16 px padding on each side and a parent
            // with 12 px side margins gives 1080 - 32 - 24 = 1024, before any further ancestors
            // are subtracted.
            while (cur != null) {
                // subtract this view's padding
                maxLineWidth -= cur.getPaddingLeft() + cur.getPaddingRight();
                // if this view has margin layout params, subtract its margins
                if (cur.getLayoutParams() instanceof MarginLayoutParams) {
                    MarginLayoutParams mlp = (MarginLayoutParams) cur.getLayoutParams();
                    maxLineWidth -= mlp.leftMargin + mlp.rightMargin;
                }
                // ascend to parent if it's a ViewGroup; stop otherwise
                if (cur.getParent() instanceof ViewGroup) {
                    cur = (ViewGroup) cur.getParent();
                } else {
                    cur = null;
                }
            }
        }
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readScreenWidth(context);
    }

    public final void readScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int top = getPaddingTop();
        int left = getPaddingLeft();
        // right is the inner right edge in this view's own coordinates; a child that would cross
        // it moves to a new row at the left padding.
        int right = r - l - getPaddingRight();
        int bottom = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            bottom = child.getMeasuredHeight();
            int cW = child.getMeasuredWidth();
            if (left + cW > right) {
                left = getPaddingLeft();
                top += bottom;
            }

            child.layout(left, top,
                    left + cW,
                    top + bottom
            );
            left += cW;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int height = 0;
        int lineWidth = 0;
        int maxHeight = 0;
        // This local shadows the field: the local tracks the widest row seen so far, while
        // this.maxLineWidth is the width at which a row wraps.
        int maxLineWidth = 0;
        int maxWidth = 0;

        int widthSize;

        // -1 means not computed yet, so the available width is worked out only on the first
        // measure. Later measures reuse it.
        if (this.maxLineWidth == -1) {
            computeAvailableWidth();
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            try {
                // measureChildWithMargins casts to MarginLayoutParams, and ViewGroup hands out
                // plain LayoutParams by default, so a failing cast falls back to measureChild.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            } catch (Exception e) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }

            int cW = child.getMeasuredWidth();
            int cH = child.getMeasuredHeight();

            maxWidth = Math.max(maxWidth, cW);
            lineWidth += cW;

            // Example with a limit of 300: widths 120, 120, 120 give running widths 120 and 240,
            // then 360 ≥ 300, so the first row's height is added and lineWidth restarts at 120.
            if (lineWidth < this.maxLineWidth) {
                maxLineWidth = Math.max(maxLineWidth, lineWidth);
                maxHeight = Math.max(maxHeight, cH);
            } else {
                height += maxHeight;
                lineWidth = cW;
                maxHeight = cH;
            }
        }

        // WRAP_CONTENT reports the wider of the widest row and the widest single child; any other
        // width reports the widest row, without consulting the measure spec.
        if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
            widthSize = Math.max(maxLineWidth, maxWidth);
        } else {
            widthSize = maxLineWidth;
        }

        // The last row's height is added here, since the loop adds a row's height only when the
        // next row starts.
        height += maxHeight + (getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(widthSize, height);
    }
}
