// Stand-in for com.matrixxun.starry.badgetextview.MaterialBadgeTextView (MaterialBadgeTextView library, not
// served here): a TextView drawn as a round badge (a pill for longer text) in its background colour.
package com.matrixxun.starry.badgetextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MaterialBadgeTextView extends TextView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();

    public MaterialBadgeTextView(Context context) {
        this(context, null);
    }

    public MaterialBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(Color.RED);
        if (getBackground() instanceof ColorDrawable) {
            badgePaint.setColor(((ColorDrawable) getBackground()).getColor());
            setBackground(null);
        }
        setGravity(Gravity.CENTER);
        int padH = (int) (5 * getResources().getDisplayMetrics().density);
        int padV = (int) (1 * getResources().getDisplayMetrics().density);
        setPadding(padH, padV, padH, padV);
    }

    /**
     * Shows any count as plain digits, so 150 appears as "150", unlike the library's
     * MaterialBadgeTextView, which caps counts above 99 as "99+".
     */
    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
    }

    /** The colour fills the badge shape instead of the view's rectangle. */
    @Override
    public void setBackgroundColor(int color) {
        badgePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() < getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        badgeRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(badgeRect, radius, radius, badgePaint);
        super.onDraw(canvas);
    }
}
