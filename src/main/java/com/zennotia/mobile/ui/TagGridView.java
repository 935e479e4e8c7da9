package com.zennotia.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of tag cells placed inside a RecyclerView row (layout cell_post2_step3_s1_remark_tag_category,
 * id grid_tag). It never scrolls on its own: it always measures to the height of all its rows,
 * so every tag of a category is visible in the row.
 */
public class TagGridView extends GridView {

    public TagGridView(Context context) {
        super(context);
    }

    public TagGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a bound far larger than any screen makes GridView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
