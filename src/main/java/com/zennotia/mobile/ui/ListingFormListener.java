/*
 * Builds a scrollable analysis screen in code once, then redraws it from the Map the host returns
 * from data() each time refresh() runs. refresh fills the area and buyer texts and rebuilds the
 * ranking tabs and rows. A tap on a tab or on the expand toggle changes selectedTab or expanded,
 * tells the host, and rebuilds only those parts. The area link, the introduction link and the
 * listings button only forward their taps. showWorkAreaPicker opens a full-screen Dialog holding a
 * SellMktAnalyzeAreaFormView built on a copy of the picked area, and reports the result through
 * onPicked.
 */
package com.zennotia.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.ViewUtils;

/**
 * Seller market analysis view: the picked area with a button to change it, the number of
 * potential buyers, one tab per area ranking (each ranking shows its first rows and can be
 * expanded), a link to the introduction and a button to the in-stock listings. It reads
 * everything from its host's data() map on each refresh():
 * <ul>
 * <li>buyerNum: Integer, -1 when unknown;</li>
 * <li>areaRanksData: List&lt;AreaRankItem&gt;;</li>
 * <li>workAreaData: List&lt;SellMktAnalyzeAreaFormView.SellMktAreaCity&gt; for the area picker;</li>
 * <li>picked: Map with cityId, city, zipcode and area of the shown area.</li>
 * </ul>
 */
public class ListingFormListener extends FrameLayout {

    public static final Logger LOG = LoggerFactory.getLogger(ListingFormListener.class);

    /**
     * Rows shown for a ranking before it is expanded.
     */
    public static final int COLLAPSED_ROWS = 5;

    /**
     * One area ranking, as sent in the analysis result.
     */
    public static class AreaRankItem implements Serializable {
        /**
         * Ranking key, reported to the host on tab and expand taps.
         */
        public String key;
        public String title;
        /**
         * What the values measure (for example a unit), shown as the value column title.
         */
        public String type;
        /**
         * This starts empty, and bindRanks also treats a null list as empty.
         */
        public List<RankRow> ranks = new ArrayList<>();
    }

    public static class RankRow implements Serializable {
        public int rank;
        public String name;
        /**
         * The value is shown exactly as sent, with no formatting.
         */
        public String value;
    }

    public interface SellMktAnalyzeViewListener {
        Map data();

        void gotoSellInStockActivity();

        void onPicked(Map<String, String> selected);

        void onNav(View view);

        void onWorkArea(View view);

        void onTab(String key);

        /**
         * Called after the expand toggle flips. This view passes the ranking's type as data1,
         * together with the new expanded state.
         */
        void onMore(String key, String data1, boolean expanded);
    }

    public final SellMktAnalyzeViewListener listener;
    public LinearLayout content;
    public TextView areaText;
    public TextView buyerText;
    public LinearLayout tabBar;
    public LinearLayout rankLayout;
    /**
     * Kept so that a second call does not open another picker while one is showing.
     */
    public Dialog pickerDialog;

    /**
     * refresh stores the host's list object itself here, or a new empty list when the key is
     * missing.
     */
    public List<AreaRankItem> ranks = new ArrayList<>();
    /**
     * This is an index into ranks. refresh and tab taps keep it valid, and it survives refreshes
     * while the index still exists.
     */
    public int selectedTab;
    /**
     * True when every row of the selected ranking is shown. refresh and tab changes reset it to
     * false.
     */
    public boolean expanded;

    public ListingFormListener(Context context, SellMktAnalyzeViewListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    /**
     * Each call makes a new drawable, so no two cards share one instance.
     */
    public final GradientDrawable cardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dpToPx(6));
        return bg;
    }

    /**
     * The card has a bottom margin of 0, so the gap between cards comes from the next card's 12dp
     * top margin.
     */
    public final LinearLayout addCard(ViewGroup parent) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        card.setPadding(pad, pad, pad, pad);
        ViewUtils.setBackgroundDrawable(card, cardBackground());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), 0);
        parent.addView(card, params);
        return card;
    }

    /**
     * The text is added to parent before it is returned, so callers only set its content and
     * layout afterwards.
     */
    public final TextView addText(ViewGroup parent, float size, int color, boolean bold) {
        TextView text = new TextView(getContext());
        text.setTextSize(size);
        text.setTextColor(color);
        if (bold) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }
        parent.addView(text);
        return text;
    }

    public final void initViews() {
        Context context = getContext();
        // A ScrollView takes a single child, so all content goes into the one vertical
        // LinearLayout created below.
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(scroll);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dpToPx(16));
        scroll.addView(content, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // area card
        LinearLayout areaCard = addCard(content);
        LinearLayout areaRow = new LinearLayout(context);
        areaRow.setOrientation(LinearLayout.HORIZONTAL);
        areaRow.setGravity(Gravity.CENTER_VERTICAL);
        areaCard.addView(areaRow);
        areaText = new TextView(context);
        areaText.setTextSize(18F);
        areaText.setTypeface(Typeface.DEFAULT_BOLD);
        areaText.setTextColor(Color.parseColor("#333333"));
        // Width 0 with weight 1 lets the area name take all the row space the change link leaves.
        areaRow.addView(areaText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        TextView change = new TextView(context);
        change.setText("更換區域");
        change.setTextSize(14F);
        change.setTextColor(Color.parseColor("#FF8A00"));
        change.setPadding(dpToPx(8), dpToPx(8), 0, dpToPx(8));
        change.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only forwards the tap; the picker itself is opened by showWorkAreaPicker.
                listener.onWorkArea(v);
            }
        });
        areaRow.addView(change);
        buyerText = addText(areaCard, 15F, Color.parseColor("#666666"), false);
        buyerText.setPadding(0, dpToPx(8), 0, 0);

        // ranking card
        LinearLayout rankCard = addCard(content);
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        // The tab bar has a fixed 40dp height, and bindTabs fills it.
        rankCard.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
        rankLayout = new LinearLayout(context);
        rankLayout.setOrientation(LinearLayout.VERTICAL);
        rankLayout.setPadding(0, dpToPx(8), 0, 0);
        rankCard.addView(rankLayout);

        // introduction link
        TextView nav = new TextView(context);
        nav.setText("什麼是賣屋市場分析？");
        nav.setTextSize(14F);
        nav.setTextColor(Color.parseColor("#1A73E8"));
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(0, dpToPx(16), 0, dpToPx(8));
        nav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNav(v);
            }
        });
        content.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button stock = new Button(context);
        stock.setText("委託刊登賣屋");
        stock.setTextColor(Color.WHITE);
        stock.setTextSize(17F);
        GradientDrawable stockBg = new GradientDrawable();
        stockBg.setColor(Color.parseColor("#FF8A00"));
        stockBg.setCornerRadius(dpToPx(6));
        ViewUtils.setBackgroundDrawable(stock, stockBg);
        stock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.gotoSellInStockActivity();
            }
        });
        LinearLayout.LayoutParams stockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(48));
        stockParams.setMargins(dpToPx(12), dpToPx(8), dpToPx(12), 0);
        content.addView(stock, stockParams);
    }

    /**
     * Reads the host's data() again and redraws everything.
     */
    public void refresh() {
        Map data = listener.data();
        // This is an unchecked cast, so a non-Map value under "picked" throws ClassCastException
        // here.
        Map<String, String> picked = (Map<String, String>) data.get("picked");
        // City and area are joined with no separator, and missing parts count as "". For example,
        // city "X" without an area gives "X", and no picked map at all gives "".
        String area = picked == null ? "" : String.format("%s%s",
                picked.get("city") == null ? "" : picked.get("city"),
                picked.get("area") == null ? "" : picked.get("area"));
        areaText.setText(area);

        Object buyers = data.get("buyerNum");
        // Any Number is accepted, with fractions truncated; anything else, including a missing
        // key, means -1. For example, 12.9 gives 12, while the String "12" gives -1.
        int buyerNum = buyers instanceof Number ? ((Number) buyers).intValue() : -1;
        // A negative count shows the fixed text without a number.
        buyerText.setText(buyerNum < 0 ? "潛在買方：資料統計中" : String.format("潛在買方：%d 人", buyerNum));

        List<AreaRankItem> list = (List<AreaRankItem>) data.get("areaRanksData");
        ranks = list == null ? new ArrayList<AreaRankItem>() : list;
        // Example: tab 2 is selected and the new data has only 2 rankings, so the selection falls
        // back to 0.
        if (selectedTab >= ranks.size()) {
            selectedTab = 0;
        }
        // Every refresh shows each ranking collapsed again.
        expanded = false;
        bindTabs();
        bindRanks();
    }

    public final void bindTabs() {
        // The tabs are rebuilt from scratch, and each click listener captures its own index and
        // item.
        tabBar.removeAllViews();
        for (int i = 0; i < ranks.size(); i++) {
            final int index = i;
            final AreaRankItem rank = ranks.get(i);
            TextView tab = new TextView(getContext());
            tab.setText(rank.title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(15F);
            boolean selected = i == selectedTab;
            tab.setTextColor(selected ? Color.parseColor("#FF8A00") : Color.parseColor("#666666"));
            tab.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing, and the host gets no
                    // onTab call.
                    if (selectedTab == index) {
                        return;
                    }
                    selectedTab = index;
                    expanded = false;
                    // The host is told about the new key before the tabs and rows are redrawn.
                    listener.onTab(rank.key);
                    bindTabs();
                    bindRanks();
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
        }
        // With no rankings the bar is hidden, and bindRanks shows its placeholder text instead.
        tabBar.setVisibility(ranks.isEmpty() ? GONE : VISIBLE);
    }

    public final void bindRanks() {
        rankLayout.removeAllViews();
        // The placeholder replaces all row views and ends the method, so no unit, rows or toggle
        // are added.
        if (ranks.isEmpty()) {
            TextView empty = addText(rankLayout, 14F, Color.parseColor("#999999"), false);
            empty.setText("目前尚無排行資料");
            return;
        }
        // selectedTab is in range here, because refresh clamps it and tab taps only set indexes
        // that exist.
        final AreaRankItem rank = ranks.get(selectedTab);
        if (!TextUtils.isEmpty(rank.type)) {
            TextView unit = addText(rankLayout, 12F, Color.parseColor("#999999"), false);
            unit.setGravity(Gravity.RIGHT);
            unit.setText(rank.type);
        }
        List<RankRow> rows = rank.ranks == null ? new ArrayList<RankRow>() : rank.ranks;
        // Example: with 8 rows, collapsed shows 5 plus the toggle and expanded shows 8. With 3
        // rows, 3 are shown either way.
        int shown = expanded ? rows.size() : Math.min(rows.size(), COLLAPSED_ROWS);
        for (int i = 0; i < shown; i++) {
            RankRow row = rows.get(i);
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(0, dpToPx(6), 0, dpToPx(6));
            TextView no = new TextView(getContext());
            // The sent rank is used when it is positive; otherwise the list position is shown, so
            // a third row with rank 0 shows 3.
            no.setText(String.valueOf(row.rank > 0 ? row.rank : i + 1));
            no.setTextColor(Color.parseColor("#FF8A00"));
            no.setTypeface(Typeface.DEFAULT_BOLD);
            line.addView(no, new LinearLayout.LayoutParams(dpToPx(28), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView name = new TextView(getContext());
            name.setText(row.name);
            name.setTextColor(Color.parseColor("#333333"));
            line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
            TextView value = new TextView(getContext());
            value.setText(row.value);
            value.setTextColor(Color.parseColor("#333333"));
            line.addView(value);
            rankLayout.addView(line);
        }
        // The toggle only appears when the rows exceed COLLAPSED_ROWS, so exactly 5 rows get none.
        if (rows.size() > COLLAPSED_ROWS) {
            TextView more = addText(rankLayout, 14F, Color.parseColor("#1A73E8"), false);
            more.setGravity(Gravity.CENTER);
            more.setPadding(0, dpToPx(8), 0, 0);
            more.setText(expanded ? "收合" : "看更多");
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle flips the state, reports it, and redraws only the rows; the tabs
                    // stay as they are.
                    expanded = !expanded;
                    listener.onMore(rank.key, rank.type, expanded);
                    bindRanks();
                }
            });
        }
    }

    /**
     * Opens the area picker over the screen, starting at the shown area. Picking an area closes
     * it and hands the choice to the host (onPicked).
     */
    public void showWorkAreaPicker() {
        Map data = listener.data();
        List<SellMktAnalyzeAreaFormView.SellMktAreaCity> cities =
                (List<SellMktAnalyzeAreaFormView.SellMktAreaCity>) data.get("workAreaData");
        Map<String, String> picked = (Map<String, String>) data.get("picked");
        // Both the city list and the picked area are needed; without either, the call only logs a
        // warning.
        if (cities == null || picked == null) {
            LOG.warn("no work area data");
            return;
        }
        // A dismissed dialog stays in the field, but isShowing is then false, so a new picker can
        // open.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            return;
        }
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Light_NoTitleBar);
        // The form gets a HashMap copy of picked, so its edits do not touch the host's map; the
        // host sees the choice only through done.
        SellMktAnalyzeAreaFormView form = new SellMktAnalyzeAreaFormView(getContext(), cities,
                new HashMap<>(picked), new SellMktAnalyzeAreaFormView.AreaFormCallback() {
            @Override
            public void done(Map<String, String> result) {
                // The dialog is dismissed before onPicked. cancel also dismisses it but makes no
                // host call.
                dialog.dismiss();
                listener.onPicked(result);
            }

            @Override
            public void cancel() {
                dialog.dismiss();
            }
        });
        dialog.setContentView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pickerDialog = dialog;
        dialog.show();
    }
}
