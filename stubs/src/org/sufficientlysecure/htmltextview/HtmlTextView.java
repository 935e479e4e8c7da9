// Stand-in for org.sufficientlysecure.htmltextview.HtmlTextView (html-textview, not served here): a TextView
// that shows HTML through Html.fromHtml and makes its <a> links tappable, asking an OnClickATagListener first.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html) {
        // This stub parses with the platform's Html.fromHtml alone, while the library passes its
        // own tag handler, which also renders lists and code blocks and can load images.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new ATagSpan(span.getURL()), start, end, flags);
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnClickATagListener(OnClickATagListener listener) {
        this.onClickATagListener = listener;
    }

    private class ATagSpan extends URLSpan {
        ATagSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            if (onClickATagListener != null) {
                CharSequence shown = ((TextView) widget).getText();
                String spannedText = "";
                if (shown instanceof Spanned) {
                    Spanned spanned = (Spanned) shown;
                    spannedText = spanned.subSequence(spanned.getSpanStart(this), spanned.getSpanEnd(this)).toString();
                }
                if (onClickATagListener.onClick(widget, spannedText, getURL())) {
                    return;
                }
            }
            super.onClick(widget);
        }
    }
}
