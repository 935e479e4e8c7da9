/*
 * Builds a deprecated card view: a centered column holding a sized container whose RelativeLayout
 * stacks a rounded card, with a top text, a white separator and a bottom text, under a close
 * button at the top right. init runs from the constructor and creates every child in order, so
 * setTexts and setVisible can be called any time after construction. The card width comes from the
 * screen width split in three and capped, and tapping the close button reports the card through
 * OnSelectListener; data is only stored and returned for callers.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennotia.mobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The select card
 */
@Deprecated()
public class SelectCard extends LinearLayout {

    // the Logger
    public static final Logger logger = LoggerFactory.getLogger(SelectCard.class);

    //-- [1-1] object

    // context
    public Context context;

    // children view
    public LinearLayout container;
    public RelativeLayout contentLayout;
    public TextView closeButton;

    // children view 2
    public TextView topText;
    public View separator;
    public TextView bottomText;

    // 圖卡使用的資料
    public Object data;

    // listener
    public OnSelectListener listener;

    // close button callback
    public interface OnSelectListener {
        /**
         * Receives the card itself, so the handler can read getDat from it.
         */
        void onSelected(SelectCard card);
    }


    //-- [1-2] constructor --------------   00/00

    /**
     * constructor
     */
    public SelectCard(Context context) {
        super(context);

        init(context);

    }


    //-- [1-x] algorithm api  --------------   00/00

    // dp to px
    public int dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 114 dp at density 3 gives 342.5, stored as 342.
        return (int) (dp * scale + 0.5f);
    }


    //-- [1-x] initialization  --------------   00/00

    /**
     * builds the card views
     *
     * @param context   the UI context
     */
    public void init(Context context) {
        this.context = context;

        // 結構
        LinearLayout con = new LinearLayout(context);

        // Computed before any child exists, from the display metrics alone.
        int width = getWitdh();
        logger.debug("mWidth: " + width);

        // 調整 卡片
        LinearLayout.LayoutParams param_root =
                new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        con.setLayoutParams(param_root);

        container = con;


        // 卡片佈局
        RelativeLayout rel = new RelativeLayout(this.context);

        LinearLayout.LayoutParams param_con =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rel.setLayoutParams(param_con);
        con.addView(rel);

        contentLayout = rel;
        // Centers the sized container inside this layout.
        this.setGravity(Gravity.CENTER);

        // setupCon must run after rel exists and before addCloseButton, so the close button is
        // added last to the RelativeLayout and drawn above the card.
        addView(con);
        setupCon(rel);

        // close 按鈕, 添加至 contentLayout
        addCloseButton();
    }

    public void setTexts(String top, String bottom) {
        // topText and bottomText exist once the constructor has run init.
        topText.setText(top);
        bottomText.setText(bottom);
    }

    public void addCloseButton() {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // No vertical rule is added, so the button stays at the RelativeLayout's top, pinned to
        // the right.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        TextView tv = new TextView(context);
        tv.setLayoutParams(params);

        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);

        tv.setBackground(getResources().getDrawable(R.drawable.rectangle_rec_round_h6_5));

        contentLayout.addView(tv);
        this.closeButton = tv;

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener == null) {
                    return;
                }
                // Tapping does nothing until setHand registers a listener.
                listener.onSelected(SelectCard.this);
            }
        });
    }


    //-- [2-2] accessor  --------------   00/00

    public Object getDat() {
        return this.data;
    }

    // shows or hides the top text and the separator
    public void setVisible(boolean bVisible) {
        // Hides with GONE, so the top text and separator give up their space and the card shrinks
        // to the bottom text.
        int vis = View.VISIBLE;
        if(!bVisible) {
            vis = View.GONE;
        }

        topText.setVisibility(vis);
        separator.setVisibility(vis);
    }


    //-- [2-3] accessor  --------------   00/00

    // card width = (全画面 - margins)/3, at most 114 dp
    public int getWitdh() {
        DisplayMetrics dm = new DisplayMetrics();
        // The context must be an Activity, or this cast throws ClassCastException.
        WindowManager wm = ((Activity) getContext()).getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);

        int uw = dm.widthPixels;

        // 兩個 open-space outer, 共三個卡片間的空間（三個數目： inner）
        uw = uw - dpToPx(10) * 2 - dpToPx(8) * (3 + 1);

        // Example on a 1080 px wide screen at density 3: 1080 - 30*2 - 24*4 = 924, split in three
        // gives 308, below the 342 px cap, so the card is 308 px wide.
        int iCard = uw / 3;

        // 若太大限制
        int mWidth = dpToPx(114);
        if(iCard > mWidth) {
            return mWidth;
        }
        else {
            return iCard;
        }
    }



    /**
     * for view loader to identify or distribute user data
     * @param d     the object data
     */
    public void setDat(Object d) {
        this.data = d;
    }

    /**
     * register function
     * @param s     the listener
     */
    public void setHand(OnSelectListener s) {
        this.listener = s;
    }


    //-- [2-x] construction  --------------   00/00

    public void setupCon(ViewGroup con) {
        // 個別間距
        final int outer = dpToPx(6);
        final int inner = dpToPx(6);

        // 個別容器
        LinearLayout llContainer = new LinearLayout(context);

        // 調整 容器：調整 Card
        llContainer.setBackgroundResource(R.drawable.rectangle_rec_white_h8_r12);
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llContainer.setLayoutParams(param);

        llContainer.setOrientation(LinearLayout.VERTICAL);

        // wrapper with top and right padding around the card
        LinearLayout year = new LinearLayout(context);
        // 6 dp of top and right padding move the card away from the RelativeLayout's top right
        // corner, where the close button sits.
        year.setPadding(0, outer, inner, 0);
        year.setOrientation(LinearLayout.VERTICAL);
        year.setLayoutParams(param);
        con.addView(year);

        year.addView(llContainer);

        // 4 dp padding on every side of both texts.
        int minHeight = dpToPx(4);
        // One params object is shared by both texts, so both take the card's full width.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        {
            TextView tv = new TextView(context);
            tv.setPadding(minHeight, minHeight, minHeight, minHeight);

            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            llContainer.addView(tv);
            topText = tv;
        }

        // 分隔線
        setupSep(llContainer);

        {
            TextView tv = new TextView(context);
            tv.setPadding(minHeight, minHeight, minHeight, minHeight);

            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            llContainer.addView(tv);
            bottomText = tv;
        }
    }

    /**
     * adds the white separator line
     * @param container     the parent of the separator
     */
    public void setupSep(ViewGroup container) {
        // 2 dp margins on every side and a 2 dp height give a thin line inset from the card's
        // edges; the minimum height repeats the same 2 dp.
        final int margin = dpToPx(2);
        final int h_sep = dpToPx(2);
        LinearLayout.LayoutParams parm =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(2f));

        // margin
        parm.setMargins(margin, margin, margin, margin);

        View v = new View(context);
        v.setBackgroundColor(Color.WHITE);
        v.setLayoutParams(parm);
        v.setMinimumHeight(h_sep);

        container.addView(v);
        // Stored so setVisible can hide it together with the top text.
        this.separator = v;
    }


}
