package app.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Draws attention to a view that just got a badge: it pulses (scales up and back) a few times.
 * One animator instance handles one view at a time; starting again restarts the pulse, and stopping
 * puts the view back to its normal size.
 */
public class BadgeAnimator {

    private static final long PULSE_DURATION_MS = 600L;
    private static final int PULSE_REPEATS = 3;
    private static final float PULSE_SCALE = 1.15f;

    private ObjectAnimator animator;
    private View target;

    public void startAnimation(View view) {
        stopAnimation();
        if (view == null) {
            return;
        }
        target = view;
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, PULSE_SCALE, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, PULSE_SCALE, 1f);
        animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setRepeatCount(PULSE_REPEATS - 1);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetScale(view);
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (target != null) {
            resetScale(target);
            target = null;
        }
    }

    private static void resetScale(View view) {
        view.setScaleX(1f);
        view.setScaleY(1f);
    }
}
