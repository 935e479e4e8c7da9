/*
 * Builds styled Spanned text from fragments, each holding its own text, colour, size, typeface
 * style, underline and optional click action. The first add puts the instance itself at the head
 * of its children list and appends the added fragments after it, so toSpanned renders them in that
 * order. joinSpanned concatenates only each fragment's own spans, and joinAll flattens one level
 * of children before joining. Relative sizing turns a fragment's size into a ratio against a base
 * size, and children added afterwards with a size of their own inherit that base.
 */
package com.zennotia.mobile.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class StyledText {
    private static final Logger logger = LoggerFactory.getLogger(StyledText.class);

    private final String text;
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    /**
     * A raw int passed to Paint.setColor by the click span. setTextColor and setTextColorRes each
     * clear the other, so at most one colour source is set.
     */
    private Integer colorRes;

    /**
     * 0 means no size span is added.
     */
    private int textSize;
    private String textColor;
    private ClickableSpan clickSpan;

    private boolean useRelativeSize = false;
    /**
     * Used only when useRelativeSize is set; the rendered size is then textSize /
     * relativeBaseSize.
     */
    private int relativeBaseSize = 18;

    /**
     * Empty until the first add; after that, element 0 is this instance itself, followed by the
     * added fragments in order.
     */
    private final List<StyledText> children = new ArrayList<>();

    public static Spanned joinAll(List<StyledText> list) {
        // A fragment without children adds itself, and one with children adds its list, which
        // already starts with itself. For example, [a, b] where a.add(c) was called becomes [a, c,
        // b].
        List<StyledText> grandChildren = new ArrayList<>();
        for (StyledText styledText : list) {
            if (styledText.children.isEmpty()) {
                grandChildren.add(styledText);
            } else {
                grandChildren.addAll(styledText.children);
            }
        }
        return joinSpanned(grandChildren);
    }

    public static Spanned joinSpanned(List<StyledText> list) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (StyledText styledText : list) {
            Spanned spanned = styledText.buildSpanned();
            sb.append(spanned);
        }
        return sb;
    }

    /**
     * 加入子StyledText；若(this)使用相對字型大小，有設定字型大小的子StyledText會沿用相同的基準
     */
    public StyledText add(StyledText styledText) {
        // Puts this instance first so its own text renders before the added fragments;
        // a.add(b).add(c) yields [a, b, c]. A null argument still runs this step but adds nothing.
        if (this.children.isEmpty()) {
            this.children.add(this);
        }
        if (styledText != null) {
            // Only fragments added after relative mode is on, and with a size of their own, take
            // the base. With base 18, a child of size 27 renders at 1.5 times.
            if (this.useRelativeSize && styledText.textSize > 0) {
                styledText.useRelativeSize = true;
                styledText.relativeBaseSize = this.relativeBaseSize;
            }
            this.children.add(styledText);
        }
        return this;
    }

    public Spanned toSpanned() {
        if (this.children.isEmpty()) {
            return this.buildSpanned();
        } else {
            return joinSpanned(children);
        }
    }

    //產生SpannedString
    private Spanned buildSpanned() {
        // Requires non-null text. Every span covers the whole text with SPAN_EXCLUSIVE_EXCLUSIVE,
        // so text later inserted at either edge is not styled.
        String targetStr = this.text;
        int length = targetStr.length();
        SpannableString spannableString = new SpannableString(targetStr);

        //字體顏色
        if (StringUtils.isNotEmpty(this.textColor)) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(this.textColor)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //字型大小
        if (this.textSize > 0) {
            if (this.useRelativeSize) {// 比例
                int sz = this.relativeBaseSize;
                if (sz <= 0) {
                    // 未設定基準時以18為準
                    sz = 18;
                }
                // For example, textSize 14 against base 18 gives about 0.78.
                float proportion = (float) this.textSize / sz;
                spannableString.setSpan(new RelativeSizeSpan(proportion), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {// 絕對
                boolean dip = true;
                // true means the size is in dip and is scaled by screen density.
                spannableString.setSpan(new AbsoluteSizeSpan(this.textSize, dip), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        //粗體、斜體
        int typefaceStyle = Typeface.NORMAL;
        if (this.italic && this.bold) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (this.bold) {
            typefaceStyle = Typeface.BOLD;
        } else if (this.italic) {
            typefaceStyle = Typeface.ITALIC;
        }
        // Added even when the style is NORMAL.
        spannableString.setSpan(new StyleSpan(typefaceStyle), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //底線
        if (this.underline) {
            spannableString.setSpan(new UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        //點擊事件
        if (this.clickSpan != null) {
            // colorRes is not applied in this method; it only affects text through the click
            // span's updateDrawState.
            spannableString.setSpan(this.clickSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    //------------ builder pattern ------------
    public StyledText(String text) {
        this.text = text;
    }

    public StyledText(String text, int textSize) {
        this.text = text;
        this.textSize = textSize;
    }

    public StyledText(String text, int textSize, String textColor) {
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
    }

    public StyledText bold() {
        return setBold(true);
    }

    public StyledText setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /**
     * The span reads underline and the colours through StyledText.this when drawing, so later
     * setter calls still apply. It is attached only if this runs before the Spanned is built, and
     * the target needs LinkMovementMethod for taps to reach it.
     */
    public StyledText setClickListener(final Runnable action, TextView target) {
        //點擊事件
        this.clickSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                if (StyledText.this.underline) {
                    paint.setUnderlineText(true);
                }
                if (StringUtils.isNotEmpty(StyledText.this.textColor)) {
                    paint.setColor(Color.parseColor(StyledText.this.textColor));
                }
                if (StyledText.this.colorRes != null) {
                    paint.setColor(StyledText.this.colorRes);
                }
            }
        };
        target.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    /**
     * @param textColor 以井字號開頭，ex: #30FF3F
     */
    public StyledText setTextColor(String textColor) {
        this.colorRes = null;
        this.textColor = textColor;
        return this;
    }

    public StyledText setTextColorRes(int colorRes) {
        this.textColor = null;
        this.colorRes = colorRes;
        return this;
    }

    public StyledText setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public StyledText underline() {
        return this.setUnderline(true);
    }

    public StyledText setUnderline(boolean underline) {
        this.underline = underline;
        return this;
    }

    /**
     * 需要先{@link StyledText#setTextSize(int)}
     */
    public StyledText setRelativeSize(boolean relativeBaseString) {
        // Uses the fragment's own size as base, so the fragment itself renders at ratio 1.0 and
        // children added afterwards scale against it. It throws while textSize is still 0.
        if (this.textSize == 0) {
            throw new RuntimeException("需要先#setTextSize(int textSize)");
        }
        this.setRelative(relativeBaseString, this.textSize);
        return this;
    }

    public StyledText setRelative(boolean relativeBaseString, int base) {
        this.useRelativeSize = relativeBaseString;
        // A base of 0 or less becomes 18.
        this.relativeBaseSize = base > 0 ? base : 18;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out element 0 of children, the instance itself, so only the added fragments are
        // listed.
        return "SpannedTextFormater{" +
                "mText='" + this.text + '\'' +
                ", isBold=" + this.bold +
                ", isItalic=" + this.italic +
                ", isUnderline=" + this.underline +
                ", textColor='" + this.textColor + '\'' +
                ", textSize=" + this.textSize +
                ", list=" + (this.children.isEmpty() ? this.children : this.children.subList(1, this.children.size())) +
                '}';
    }
}
