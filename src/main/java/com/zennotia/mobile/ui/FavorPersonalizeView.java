/*
 * Builds a popularity section once, at construction, from the host's exponent map and personalize
 * list, drawing every bar with createBar. It then tracks whether the section is on screen and
 * reports each change to the host. The same scroll listener is added on attach and removed on
 * detach, and onLayout and scrolling both run checkShown. The shown field makes sure the host
 * hears only changes, never the same state twice in a row.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.browser.ViewUtils;

/**
 * "購屋熱門指數" section of the item detail: the listing's popularity score with its bar and
 * text, then one bar per buyer group showing how much of the interest it holds.
 * <ul>
 * <li>getExponent(): map with "title", "score" (0 to 100) and "desc";</li>
 * <li>getPersonalize(): list of maps with "name" and "value" (0 to 100).</li>
 * </ul>
 * The host is told each time the section comes into view or leaves it (onSelectionChanged).
 */
public class FavorPersonalizeView extends LinearLayout {

    public interface Callbacks {
        List getPersonalize();

        void onSelectionChanged(View view, boolean b);

        Map getExponent();
    }

    /**
     * One accent colour, shared by every bar's fill and by the score number.
     */
    public static final int BAR_COLOR = Color.parseColor("#FF7D0A");

    public final Callbacks callbacks;
    /**
     * The visibility last reported to the host. It starts false, so the first visible layout
     * reports true.
     */
    public boolean shown;
    /**
     * Kept in a field so that the exact instance added on attach can be removed on detach.
     */
    public final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkShown();
        }
    };

    public FavorPersonalizeView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        // initViews calls the callbacks here, so they must be non-null and their data ready before
        // construction. The data is read once and never refreshed.
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public static String textOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A number in the value (for example "85", 85.0 or "85%"), kept within 0 to 100.
     */
    public static int percentOf(Object value) {
        // Every non-digit, non-dot character is stripped before parsing. "85%" becomes 85, 85.5
        // rounds to 86, "-20" becomes 20 because the minus is dropped, "150" is capped at 100, and
        // "1.2.3" fails to parse and gives 0.
        String text = textOf(value).replaceAll("[^0-9.]", "");
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(100, (int) Math.round(Double.parseDouble(text))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);
        int pad = dpToPx(16);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(Color.WHITE);

        Map exponent = callbacks.getExponent();
        // The title is null when there is no exponent map, and empty when the key is missing. Both
        // fall back to the default title.
        String title = exponent == null ? null : textOf(exponent.get("title"));
        TextView titleView = new TextView(context);
        titleView.setText(TextUtils.isEmpty(title) ? "購屋熱門指數" : title);
        titleView.setTextSize(17F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.parseColor("#333333"));
        addView(titleView);

        // Without an exponent map, only the title and the buyer-group rows are shown.
        if (exponent != null) {
            int score = percentOf(exponent.get("score"));
            LinearLayout scoreRow = new LinearLayout(context);
            scoreRow.setOrientation(HORIZONTAL);
            scoreRow.setGravity(Gravity.CENTER_VERTICAL);
            scoreRow.setPadding(0, dpToPx(10), 0, dpToPx(4));
            addView(scoreRow);
            // Zero width with weight 1 lets the bar fill whatever width the score text leaves.
            scoreRow.addView(createBar(score), new LayoutParams(0, dpToPx(10), 1F));
            TextView scoreText = new TextView(context);
            scoreText.setText(String.valueOf(score));
            scoreText.setTextSize(20F);
            scoreText.setTypeface(Typeface.DEFAULT_BOLD);
            scoreText.setTextColor(BAR_COLOR);
            scoreText.setPadding(dpToPx(12), 0, 0, 0);
            scoreRow.addView(scoreText);
            String desc = textOf(exponent.get("desc"));
            if (!TextUtils.isEmpty(desc)) {
                TextView descView = new TextView(context);
                descView.setText(desc);
                descView.setTextSize(13F);
                descView.setTextColor(Color.parseColor("#666666"));
                addView(descView);
            }
        }

        List personalize = callbacks.getPersonalize();
        if (personalize != null) {
            for (Object entry : personalize) {
                // Entries that are not maps are skipped. A missing name shows as empty text, and a
                // missing value shows as 0.
                if (!(entry instanceof Map)) {
                    continue;
                }
                Map map = (Map) entry;
                int value = percentOf(map.get("value"));
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dpToPx(8), 0, 0);
                addView(row);
                TextView name = new TextView(context);
                name.setText(textOf(map.get("name")));
                name.setTextSize(14F);
                name.setTextColor(Color.parseColor("#333333"));
                // Fixed 96dp name and 48dp value columns keep all the bars aligned from row to
                // row.
                row.addView(name, new LayoutParams(dpToPx(96), ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(createBar(value), new LayoutParams(0, dpToPx(8), 1F));
                TextView valueText = new TextView(context);
                valueText.setText(String.format("%d%%", value));
                valueText.setTextSize(13F);
                valueText.setTextColor(Color.parseColor("#666666"));
                valueText.setGravity(Gravity.RIGHT);
                row.addView(valueText, new LayoutParams(dpToPx(48), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public final ProgressBar createBar(int percent) {
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        GradientDrawable track = new GradientDrawable();
        track.setColor(Color.parseColor("#EEEEEE"));
        track.setCornerRadius(dpToPx(4));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(BAR_COLOR);
        fill.setCornerRadius(dpToPx(4));
        // The layer ids let ProgressBar find its track and its fill. The ClipDrawable shows the
        // fill from the left up to the progress level, and with max 100 a score of 85 fills 85% of
        // the width.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track,
                new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        bar.setProgressDrawable(layers);
        bar.setMax(100);
        bar.setProgress(percent);
        return bar;
    }

    /**
     * Tells the host when the section enters or leaves the visible part of the screen.
     */
    public final void checkShown() {
        // isShown needs this view and all its ancestors to be visible, and getGlobalVisibleRect is
        // false once the view is fully clipped. A single visible pixel counts as shown.
        boolean visible = isShown() && getGlobalVisibleRect(new Rect());
        // Only a change is passed on, so the many scroll events in a row do not repeat the call.
        if (visible != shown) {
            shown = visible;
            callbacks.onSelectionChanged(this, visible);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer belongs to the attached window, so the listener is added here rather than
        // in the constructor.
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // If the section was shown, the host is told it is gone, so it is not left holding a stale
        // true after the view leaves the window.
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        if (shown) {
            shown = false;
            callbacks.onSelectionChanged(this, false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Also checks after each layout, so the section's first appearance and any size change are
        // caught even without scrolling.
        checkShown();
    }
}
