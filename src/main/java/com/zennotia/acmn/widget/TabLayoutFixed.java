package com.zennotia.acmn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout whose tab views can be given one padding (setTabPadding, kept for tabs added later),
 * with a shorter name for adding a selection listener. A TabItem's android:tag becomes its tab's tag.
 */
public class TabLayoutFixed extends TabLayout {

    public int tabPaddingStart = -1;
    public int tabPaddingTop = -1;
    public int tabPaddingEnd = -1;
    public int tabPaddingBottom = -1;

    public TabLayoutFixed(Context context) {
        super(context);
    }

    public TabLayoutFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayoutFixed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTabSelectListener(OnTabSelectedListener listener) {
        addOnTabSelectedListener(listener);
    }

    /**
     * Pads every tab view, the present ones and those added later.
     */
    public void setTabPadding(int start, int top, int end, int bottom) {
        tabPaddingStart = start;
        tabPaddingTop = top;
        tabPaddingEnd = end;
        tabPaddingBottom = bottom;
        for (int i = 0; i < getTabCount(); i++) {
            applyTabPadding(getTabAt(i));
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        if (child instanceof TabItem && child.getTag() != null) {
            getTabAt(getTabCount() - 1).setTag(child.getTag());
        }
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        applyTabPadding(tab);
    }

    public final void applyTabPadding(Tab tab) {
        if (tab == null || tab.view == null || tabPaddingStart < 0) {
            return;
        }
        ViewCompat.setPaddingRelative(tab.view, tabPaddingStart, tabPaddingTop, tabPaddingEnd, tabPaddingBottom);
    }
}
