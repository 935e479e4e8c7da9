// Stand-in for org.sufficientlysecure.htmltextview.OnClickATagListener (html-textview, not served here):
// told about a tap on an <a> link of an HtmlTextView.
package org.sufficientlysecure.htmltextview;

import android.view.View;

public interface OnClickATagListener {
    /** Returns true when it handled the tap; otherwise the link opens as usual. */
    boolean onClick(View widget, String spannedText, String href);
}
