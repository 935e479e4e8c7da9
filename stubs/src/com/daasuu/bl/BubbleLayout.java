// Stand-in for com.daasuu.bl.BubbleLayout (the BubbleLayout library, not served here): a FrameLayout drawn
// as a rounded box with a triangular arrow on its top or bottom edge. A plain colour background given in
// the layout becomes the bubble's colour (white otherwise).
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final float arrowWidth;
    private final float arrowHeight;
    private final float cornerRadius;
    private final int basePaddingTop;
    private final int basePaddingBottom;
    private ArrowDirection arrowDirection = ArrowDirection.TOP;
    private float arrowPosition;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This stub ignores attrs, so the library's bl_ attributes (arrow size, position and
        // direction, corner radius, bubble colour) have no effect here. Sizes are fixed, and the
        // colour is taken only from a plain colour background.
        float density = getResources().getDisplayMetrics().density;
        arrowWidth = 8 * density;
        arrowHeight = 8 * density;
        cornerRadius = 8 * density;
        arrowPosition = 12 * density;
        int color = Color.WHITE;
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
            setBackground(null);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        basePaddingTop = getPaddingTop();
        basePaddingBottom = getPaddingBottom();
        setWillNotDraw(false);
        applyArrowPadding();
    }

    public void setArrowDirection(ArrowDirection direction) {
        this.arrowDirection = direction;
        applyArrowPadding();
        invalidate();
    }

    public float getArrowWidth() {
        return arrowWidth;
    }

    /** Distance from the bubble's left edge to the arrow's left corner. */
    public void setArrowPosition(float position) {
        this.arrowPosition = position;
        invalidate();
    }

    /** The content keeps clear of the arrow. */
    private void applyArrowPadding() {
        int arrow = (int) Math.ceil(arrowHeight);
        setPadding(getPaddingLeft(),
                basePaddingTop + (arrowDirection == ArrowDirection.TOP ? arrow : 0),
                getPaddingRight(),
                basePaddingBottom + (arrowDirection == ArrowDirection.BOTTOM ? arrow : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        boolean top = arrowDirection == ArrowDirection.TOP;
        box.set(0, top ? arrowHeight : 0, width, top ? height : height - arrowHeight);
        float left = Math.max(cornerRadius, Math.min(width - cornerRadius - arrowWidth, arrowPosition));

        path.reset();
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW);
        Path arrow = new Path();
        if (top) {
            arrow.moveTo(left, box.top + 1);
            arrow.lineTo(left + arrowWidth / 2f, 0);
            arrow.lineTo(left + arrowWidth, box.top + 1);
        } else {
            arrow.moveTo(left, box.bottom - 1);
            arrow.lineTo(left + arrowWidth / 2f, height);
            arrow.lineTo(left + arrowWidth, box.bottom - 1);
        }
        arrow.close();
        path.op(arrow, Path.Op.UNION);
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
