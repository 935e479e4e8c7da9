package com.zennotia.mobile.util;

import android.text.Layout;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Waits for a view's next layout and then tells whether its content fits in the space it got:
 * onMeasured(true) means it overflows (a TextView whose text needs more than one line or more
 * width than it has, or is ellipsized; any view whose right edge passes its parent's content
 * area). A view that is hidden by then reports false. If the view leaves its window before it is
 * laid out, onCancelled is called instead. Each observe call reports once.
 */
public class ViewMeasureObserver implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {

    public interface Callback {
        void onMeasured(boolean overflowing);

        void onCancelled();
    }

    public final View view;
    public final Callback callback;
    public boolean done;

    public ViewMeasureObserver(View view, Callback callback) {
        this.view = view;
        this.callback = callback;
    }

    public static ViewMeasureObserver observe(View view, Callback callback) {
        ViewMeasureObserver observer = new ViewMeasureObserver(view, callback);
        view.getViewTreeObserver().addOnGlobalLayoutListener(observer);
        view.addOnAttachStateChangeListener(observer);
        return observer;
    }

    @Override
    public void onGlobalLayout() {
        if (done) {
            return;
        }
        // A pass that has not laid this view out yet (or left it dirty) is skipped, unless the
        // view is gone, since parents do not lay out gone views.
        if (view.getVisibility() != View.GONE && (!view.isLaidOut() || view.isLayoutRequested())) {
            return;
        }
        finish();
        callback.onMeasured(view.getVisibility() == View.VISIBLE && isOverflowing(view));
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (done) {
            return;
        }
        finish();
        callback.onCancelled();
    }

    public void finish() {
        done = true;
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.removeOnGlobalLayoutListener(this);
        }
        view.removeOnAttachStateChangeListener(this);
    }

    public static boolean isOverflowing(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text != null && text.length() > 0) {
                int available = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
                if (available <= 0) {
                    return true;
                }
                Layout layout = tv.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines > 1 || (lines == 1 && layout.getEllipsisCount(0) > 0)) {
                        return true;
                    }
                }
                if (Layout.getDesiredWidth(text, tv.getPaint()) > available + 0.5f) {
                    return true;
                }
            }
        }
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View p = (View) parent;
            if (view.getRight() > p.getWidth() - p.getPaddingRight()) {
                return true;
            }
        }
        return false;
    }
}
