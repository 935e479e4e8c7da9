/*
 * Builds a ConstraintLayout holding one single-line TextView, centered both ways, whose text is
 * the constructor string and whose color changes with press and selection state. The constructor
 * stores the text before calling buildLayout, which reads it, and the built view is kept in label
 * for callers.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.browser.ViewUtils;

/**
 * label layout
 */
public class LabelLayout extends ConstraintLayout{


    //-- [1-1] object --------------   00/00


    // [Input] title string
    public String text;

    // the built label view
    public TextView label;


    //-- [1-2] constructor --------------   00/00

    /**
     * normal constructor
     *
     * @param context   base context
     * @param text      the title text
     */
    public LabelLayout(Context context, String text) {
        super(context);

        // Must be assigned before buildLayout runs, because the label copies this.text when it is
        // created.
        this.text = text;

        buildLayout();
    }

    // builds the label and centers it in this layout
    public void buildLayout(){
        // Each call adds another label and gives this layout a new generated id, so buildLayout is
        // run once, from the constructor.
        this.setId(ViewUtils.newViewId());

        {
            // -- text label -- //
            Context context = getContext();
            TextView v = new TextView(context);
            label = v;

            final int viewId = ViewUtils.newViewId();
            v.setId(viewId);
            v.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
            ));

            v.setText(this.text);

            v.setGravity(Gravity.CENTER_VERTICAL);
            v.setSingleLine();
            v.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            // Matched top to bottom and the first match wins: pressed or selected pick the first
            // two colors, and the empty set matches any state, so it must stay last as the
            // fallback.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed },
                    new int[] { android.R.attr.state_selected },
                    new int[] { },
            };
            final String cBlue = "#409eff";
            final String cGray = "#909399";
            int[] colors = new int[] {
                    Color.parseColor(cBlue),
                    Color.parseColor(cBlue),
                    Color.parseColor(cGray),
            };
            ColorStateList l = new ColorStateList(states, colors);
            v.setTextColor(l);


            addView(v);

            // -- constraint -- //
            androidx.constraintlayout.widget.ConstraintSet cs = new androidx.constraintlayout.widget.ConstraintSet();
            // Cloned after addView so the label's id is in the set; applyTo then centers it
            // against the parent on both axes.
            cs.clone(this);
            cs.centerVertically(viewId, ConstraintLayout.LayoutParams.PARENT_ID);
            cs.centerHorizontally(viewId, ConstraintLayout.LayoutParams.PARENT_ID);
            cs.applyTo(this);
        }
    }


}
