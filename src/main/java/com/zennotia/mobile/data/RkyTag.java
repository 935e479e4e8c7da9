package com.zennotia.mobile.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The small labels of a listing row: newly listed, hot selling, and the listing's own keyword tags
 * (special, one label per keyword tag).
 */
public enum RkyTag {
    newArrival("新上架", "#FF7D0A"),
    hotSell("熱銷", "#DE2635"),
    special(null, "#2A8AD4");

    private final String label;
    private final String color;

    RkyTag(String label, String color) {
        this.label = label;
        this.color = color;
    }

    /**
     * The labels a listing row shows besides the newly-listed badge: hotSell when the listing
     * sells well, then one special per keyword tag, in the keyword tags' order.
     */
    public static List<RkyTag> getRkyTags(Item item) {
        List<RkyTag> tags = new ArrayList<>();
        if (item == null) {
            return tags;
        }
        if (item.isHotSell()) {
            tags.add(hotSell);
        }
        List<String> keywordTags = item.getKeywordTags();
        if (keywordTags != null) {
            for (int i = 0; i < keywordTags.size(); i++) {
                tags.add(special);
            }
        }
        return tags;
    }

    public TextView getRkyTag(Context context) {
        return getRkyTag(context, null);
    }

    /**
     * A label view: a rounded outline in the tag's colour around its text; text replaces the
     * fixed label (a special tag shows its keyword tag).
     */
    public TextView getRkyTag(Context context, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        int tagColor = Color.parseColor(color);

        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setCornerRadius(2 * density);
        border.setStroke(Math.max(1, Math.round(density)), tagColor);

        TextView view = new TextView(context);
        view.setText(text != null ? text : (label != null ? label : ""));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        view.setTextColor(tagColor);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        int padX = Math.round(4 * density);
        int padY = Math.round(1 * density);
        view.setPadding(padX, padY, padX, padY);
        view.setBackground(border);
        return view;
    }
}
