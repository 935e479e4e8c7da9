// Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (the material-menu library, not served here):
// a three-line menu ("burger") icon that morphs into a back arrow and back.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable implements MaterialMenu {
    /**
     * Only BURGER and ARROW exist in this stub, unlike the library's IconState, which also has X
     * and CHECK.
     */
    public enum IconState {
        BURGER, ARROW
    }

    /**
     * Only REGULAR exists in this stub; the library's Stroke also offers THIN and EXTRA_THIN.
     */
    public enum Stroke {
        REGULAR(3);

        final int dip;

        Stroke(int dip) {
            this.dip = dip;
        }
    }

    private static final long MORPH_MILLIS = 300L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private IconState iconState = IconState.BURGER;
    /** 0 draws the burger, 1 the arrow. */
    private float progress;
    private ValueAnimator animator;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(stroke.dip * density);
    }

    @Override
    public void animateIconState(IconState state) {
        if (state == iconState && (animator == null || !animator.isRunning())) {
            return;
        }
        iconState = state;
        if (animator != null) {
            animator.cancel();
        }
        float target = state == IconState.ARROW ? 1f : 0f;
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration((long) (MORPH_MILLIS * Math.abs(target - progress)));
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float half = 10 * density;
        float gap = 6 * density;
        float p = progress;
        // middle bar: stays a full-width line
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        // top and bottom bars: from the outer lines of the burger to the arrow head's two strokes
        for (int side = -1; side <= 1; side += 2) {
            float startX = cx - half;
            float startY = cy + side * gap * (1 - p);
            float endX = lerp(cx + half, cx, p);
            float endY = lerp(cy + side * gap, cy + side * half, p);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }
    }

    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
