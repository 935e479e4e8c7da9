/*
 * Looks up a badge by its tag under the given root, reusing it or building and adding a new one,
 * then runs a single delayed fade-out on it; the private helpers build the badge view, its layout
 * params and dp-to-pixel sizes.
 */
package com.zennotia.mobile.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small "online" badge shown over a screen's content when the contact person is online now. It
 * sits at the top end of the given root (normally the activity's android.R.id.content), stays for
 * a few seconds and then fades out. Showing it again while it is up restarts the timer.
 */
public class OnlineIndicator {

    public static final String TAG = "online_indicator";
    public static final long SHOW_MILLIS = 3000L;
    public static final long FADE_MILLIS = 300L;

    public static void show(View root) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) root;
        // The tag is the only link between calls: findViewWithTag searches the whole subtree, so
        // each root keeps at most one badge that is a TextView.
        View existing = parent.findViewWithTag(TAG);
        final TextView badge;
        if (existing instanceof TextView) {
            badge = (TextView) existing;
            // Cancelling the pending fade lets the animation below start a full SHOW_MILLIS
            // countdown again.
            badge.animate().cancel();
        } else {
            badge = createBadge(parent.getContext());
            parent.addView(badge, createLayoutParams(parent));
        }
        // A badge hidden by an earlier fade is still GONE and fully transparent, so both must be
        // reset before it is shown again.
        badge.setAlpha(1f);
        badge.setVisibility(View.VISIBLE);
        badge.animate()
                .alpha(0f)
                .setStartDelay(SHOW_MILLIS)
                .setDuration(FADE_MILLIS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // GONE rather than just transparent, so the faded badge takes no layout
                        // space and gets no touches; it stays attached for reuse.
                        badge.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    private static TextView createBadge(Context context) {
        int padH = dp(context, 10);
        int padV = dp(context, 4);
        TextView tv = new TextView(context);
        tv.setTag(TAG);
        tv.setText("\u25cf 聯絡人目前在線上");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#CC2E7D32"));
        bg.setCornerRadius(dp(context, 12));
        tv.setBackground(bg);
        return tv;
    }

    private static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent) {
        int margin = dp(parent.getContext(), 12);
        // Only a FrameLayout parent gets the top-end gravity; any other parent places the badge by
        // its own rules, with margins only.
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            lp.setMargins(margin, margin, margin, margin);
            return lp;
        }
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, margin, margin, margin);
        return lp;
    }

    private static int dp(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
