/*
 * Builds one listing row in code: an optional condition line on top, then a fixed-size cover frame
 * with two overlays and a text column beside it. Each text line starts hidden, and its setter
 * shows or hides it through showText, so a row fed empty values collapses those lines. Size and
 * layout are kept in fields and merged by updateInfo, because they share one line. The badge is
 * the only text with no hide rule: it stays visible and shows whatever setMaxPrice gives it.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.ViewUtils;

/**
 * One listing row of the notification item list: cover photo on the left (with the tag badge and
 * the seen label over it) and the listing texts on the right. Empty texts hide their line.
 */
public class ItemCardView extends LinearLayout {

    public ImageView coverImage;
    /**
     * Badge over the top left of the cover; the adapter sets its background, setMaxPrice its text.
     */
    public TextView tagView;
    /**
     * Label over the bottom of the cover that shows when the listing was seen.
     */
    public TextView thumbnail;
    public TextView titleView;
    public TextView condView;
    public TextView typeView;
    public TextView infoView;
    public TextView addrView;
    public TextView communityView;
    public TextView priceView;

    /**
     * Kept because setSquareFeet and setPattern each rebuild the shared info line from both
     * values.
     */
    public String squareFeet;
    public String pattern;

    public ItemCardView(Context context) {
        super(context);
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dpToPx(12);
        setPadding(pad, pad, pad, pad);

        condView = createText(13F, Color.parseColor("#FF8A00"));
        // Bottom padding separates the condition line from the photo row when the line is shown.
        condView.setPadding(0, 0, 0, dpToPx(8));
        addView(condView);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(row);

        FrameLayout cover = new FrameLayout(context);
        // The cover frame is a fixed 120 x 90 dp. The image fills it with center crop, so the
        // frame size never depends on the photo.
        cover.setLayoutParams(new LayoutParams(dpToPx(120), dpToPx(90)));
        row.addView(cover);

        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setBackgroundColor(Color.parseColor("#EEEEEE"));
        coverImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cover.addView(coverImage);

        tagView = new TextView(context);
        tagView.setTextSize(11F);
        tagView.setTextColor(Color.WHITE);
        tagView.setGravity(Gravity.CENTER);
        tagView.setPadding(dpToPx(4), dpToPx(1), dpToPx(4), dpToPx(1));
        // Pinned to the top left corner; it draws above the image because it is added after it.
        tagView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.TOP));
        cover.addView(tagView);

        thumbnail = new TextView(context);
        thumbnail.setTextSize(11F);
        thumbnail.setTextColor(Color.WHITE);
        thumbnail.setGravity(Gravity.CENTER);
        // A dark translucent fill behind the white label text, laid over the bottom of the cover.
        thumbnail.setBackgroundColor(Color.parseColor("#99000000"));
        thumbnail.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Hidden until setSeen receives non-empty text.
        thumbnail.setVisibility(GONE);
        cover.addView(thumbnail);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take all the row width left after the
        // cover and the 10 dp gap.
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F);
        textsParams.leftMargin = dpToPx(10);
        texts.setLayoutParams(textsParams);
        row.addView(texts);

        titleView = createText(16F, Color.parseColor("#333333"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);

        typeView = createText(13F, Color.parseColor("#666666"));
        texts.addView(typeView);
        infoView = createText(13F, Color.parseColor("#666666"));
        texts.addView(infoView);
        addrView = createText(13F, Color.parseColor("#666666"));
        addrView.setSingleLine(true);
        addrView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(addrView);
        communityView = createText(13F, Color.parseColor("#666666"));
        texts.addView(communityView);

        priceView = createText(17F, Color.parseColor("#E4393C"));
        priceView.setTypeface(Typeface.DEFAULT_BOLD);
        priceView.setGravity(Gravity.RIGHT);
        texts.addView(priceView);
    }

    public final TextView createText(float size, int color) {
        TextView text = new TextView(getContext());
        text.setTextSize(size);
        text.setTextColor(color);
        text.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every line built here starts hidden; only showText with non-empty text reveals it.
        text.setVisibility(GONE);
        return text;
    }

    public final void showText(TextView view, String text) {
        view.setText(text);
        // Null and empty both hide the view, but the text is still set, so a reused row never
        // keeps stale text from an earlier listing.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Sets the bold title, which wraps to two lines and then ellipsizes.
     */
    public void setHanme(String hname) {
        showText(titleView, hname);
    }

    public void setSquareFeet(String squareFeet) {
        this.squareFeet = squareFeet;
        // Either setter alone is enough, because the line is rebuilt from whatever the other field
        // currently holds.
        updateInfo();
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        updateInfo();
    }

    /**
     * Size and layout share one line, "size | layout", either part left out when empty.
     */
    public final void updateInfo() {
        // For example, squareFeet "A" and pattern "B" give "A | B", only pattern "B" gives "B",
        // and both empty hide the line.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(squareFeet)) {
            sb.append(squareFeet);
        }
        if (!TextUtils.isEmpty(pattern)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(pattern);
        }
        showText(infoView, sb.toString());
    }

    public void setPrice(String price) {
        showText(priceView, price);
    }

    public void setAddr(String addr) {
        showText(addrView, addr);
    }

    public void setType(String type) {
        showText(typeView, type);
    }

    public void setCommunity(String community) {
        showText(communityView, community);
    }

    /**
     * seen is the visited time text; empty hides the label over the cover.
     */
    public void setSeen(String seen) {
        showText(thumbnail, seen);
    }

    /**
     * The search-condition line above the row; null hides it.
     */
    public void setCond(String cond) {
        showText(condView, cond);
    }

    /**
     * The badge over the cover carries the maximum price text.
     */
    public void setMaxPrice(String maxPrice) {
        // Only the text changes: the badge keeps its visibility even when maxPrice is empty or
        // null.
        tagView.setText(maxPrice);
    }
}
