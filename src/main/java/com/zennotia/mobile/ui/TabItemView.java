/*
 * Builds a tab view in code: a centered horizontal row holding a 24 dp icon and a text row, which
 * holds a label followed by a 6 dp red unread dot. Two public flags, selected and unread, drive
 * every visual detail. updateAppearance rebuilds the rounded background and reapplies the icon
 * tint, label color, font weight and dot visibility from those flags. setTabSelected and setRead
 * change a flag and then redraw, so writing the public fields directly needs a separate
 * updateAppearance call.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.widget.ImageViewCompat;
import app.browser.ViewUtils;

public class TabItemView extends FrameLayout {
    public final TextView label;
    public final View unreadDot;
    public final ImageView icon;
    public final LinearLayout container;
    /**
     * Selected state uses this orange for both the icon tint and the label; unselected tints only
     * the icon gray and gives the label COLOR_TEXT.
     */
    public static final int COLOR_SELECTED = Color.parseColor("#FF7D0A");
    public static final int COLOR_UNSELECTED = Color.parseColor("#B9B9B9");
    public static final int COLOR_TEXT = Color.parseColor("#2D2D2D");
    public static final int COLOR_SELECTED_BACKGROUND = Color.parseColor("#FFF6E6");
    public boolean selected;
    public boolean unread;

    public TabItemView(Context context, String text, int iconRes) {
        super(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        LayoutParams conlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        conlp.gravity = Gravity.CENTER;
        addView(container, conlp);

        icon = new ImageView(context);
        icon.setImageResource(iconRes);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        // A 6 dp end margin separates the icon from the text row.
        ilp.setMargins(0, 0, dpToPx(6), 0);
        container.addView(icon, ilp);

        LinearLayout textRow = new LinearLayout(context);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(textRow, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        label = new TextView(context);
        label.setText(text);
        label.setTextSize(14);
        label.setIncludeFontPadding(false);
        textRow.addView(label, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        unreadDot = new View(context);
        int dosize = dpToPx(6);
        LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(dosize, dosize);
        // A start margin, rather than a left one, keeps the 4 dp gap after the label in both
        // left-to-right and right-to-left layouts.
        MarginLayoutParamsCompat.setMarginStart(dotlp, dpToPx(4));
        GradientDrawable dotbac = new GradientDrawable();
        dotbac.setShape(GradientDrawable.OVAL);
        dotbac.setColor(Color.parseColor("#FF3B30"));
        unreadDot.setBackground(dotbac);
        unreadDot.setVisibility(GONE);
        textRow.addView(unreadDot, dotlp);

        // Set before updateAppearance so the first drawing shows the unselected, read state.
        selected = false;
        unread = false;
        updateAppearance();
    }

    public final void updateAppearance() {
        // A fresh drawable with 5 dp corners is built on each call; the color is the only part
        // that depends on state.
        GradientDrawable bac = new GradientDrawable();
        bac.setCornerRadius(dpToPx(5));
        bac.setColor(selected ? COLOR_SELECTED_BACKGROUND : Color.WHITE);
        setBackground(bac);

        int tint = selected ? COLOR_SELECTED : COLOR_UNSELECTED;
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(tint));
        label.setTextColor(selected ? COLOR_SELECTED : COLOR_TEXT);
        label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        unreadDot.setVisibility(unread ? VISIBLE : GONE);
    }

    public void setTabSelected(boolean sel) {
        this.selected = sel;
        updateAppearance();
    }

    public void setRead(boolean read) {
        // Stored inverted: setRead(false) sets unread to true, which shows the dot.
        this.unread = !read;
        updateAppearance();
    }

    public boolean isRead() {
        return !unread;
    }

    /**
     * Goes through ViewUtils with this view's context, which super(context) has already set, so
     * the constructor can call it.
     */
    public final int dpToPx(float dpVal) {
        return ViewUtils.dpToPx(getContext(), dpVal);
    }
}
