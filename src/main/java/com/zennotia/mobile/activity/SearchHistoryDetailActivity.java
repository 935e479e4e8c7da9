/*
 * Shows the saved conditions of one search history and offers to reopen it. onCreate reads
 * searchHistory, objind and optionsList from the intent extras, sorts the options by their sort
 * key, and inflates a title/description row for each condition that is set. MRT and school
 * conditions are split into two rows. Each option's input range, if present, is collected into
 * rangeList. Two buttons then open the sell or rent search screen chosen by objind, passing the
 * history, rangeList and a school or MRT type key; they differ only in the search flag they send.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.browser.ViewUtils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.ItemSearchOptonInputRange;
import com.zennotia.mobile.data.SearchHistory;
import com.zennotia.mobile.data.SearchHistoryDetail;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class SearchHistoryDetailActivity extends AppBaseActivity {

    /**
     * Orders details by ascending getSort() through its compareTo; a null sort value on the left
     * side throws.
     */
    public class DetailSortComparator implements Comparator<SearchHistoryDetail> {
        @Override
        public int compare(SearchHistoryDetail o1, SearchHistoryDetail o2) {
            return o1.getSort().compareTo(o2.getSort());
        }
    }

    public String className = SearchHistoryDetailActivity.class.getName();
    /**
     * Filled in onCreate. hasMrtCondition, hasSchoolCondition and both click listeners iterate it,
     * so they rely on onCreate having read the extras.
     */
    public ArrayList<SearchHistoryDetail> optionsList;
    public SearchHistory searchHistory;
    public String objind;
    /**
     * Gets the range of every option, including options whose rows are skipped, and is sent onward
     * only when non-empty.
     */
    public ArrayList<ItemSearchOptonInputRange> rangeList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_history_detail);
        new ToolbarController(this)
                .setBarVisibility(View.GONE)
                .setTitle(getString(R.string.title_activity_search_history_detail));

        try {
            Bundle b = getIntent().getExtras();
            // Without extras the screen keeps only its layout and toolbar; no rows and no buttons
            // are added.
            if (b == null) return;
            searchHistory = (SearchHistory) b.getSerializable("searchHistory");
            Objects.toString(searchHistory);
            objind = b.getString("objind");
            optionsList = (ArrayList<SearchHistoryDetail>) b.getSerializable("optionsList");
            // Sorting before the loop fixes the order in which rows are added to layoutDetail.
            Collections.sort(optionsList, new DetailSortComparator());
            Objects.toString(optionsList);

            LinearLayout layout = findViewById(R.id.layoutDetail);
            LayoutInflater lf = this.getSelf().getLayoutInflater();
            for (SearchHistoryDetail detail : optionsList) {
                // An empty description or "不限" (no limit) counts as unset, so no row is shown; the
                // range check after this block still runs for such options.
                if (detail.getDesc().equals("") || detail.getDesc().equals("不限")) {
                    continue;
                } else {
                    View item = lf.inflate(R.layout.history_detail_item, null);
                    TextView tvTitle = item.findViewById(R.id.tvListItem_Title);
                    TextView tvDesc = item.findViewById(R.id.tvListItem_Desc);

                    // MRT and school descriptions hold two parts split on "/". The first part goes
                    // in this row beside the title and the second in an extra row below. For
                    // example, "A/B" shows "A" here and "B" under the station-name or school-name
                    // label. With any other part count, both rows keep the layout's own text but
                    // are still added.
                    if (detail.getKeyName().equals("mrt_l")) {
                        String[] array = detail.getDesc().split("/");
                        if (array.length == 2) {
                            tvTitle.setText(detail.getTitle() + ": ");
                            tvDesc.setText(array[0]);
                        }
                    } else if (detail.getKeyName().equals("sch_l")) {
                        String[] array = detail.getDesc().split("/");
                        if (array.length == 2) {
                            tvTitle.setText(detail.getTitle() + ": ");
                            tvDesc.setText(array[0]);
                        }
                    } else {
                        tvTitle.setText(detail.getTitle() + ": ");
                        tvDesc.setText(detail.getDesc());
                    }

                    // The same params object is reused for the extra MRT or school row below.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layout.addView(item, layoutParams);

                    if (detail.getKeyName().equals("mrt_l")) {
                        View item2 = lf.inflate(R.layout.history_detail_item, null);
                        TextView tvTitle2 = item2.findViewById(R.id.tvListItem_Title);
                        TextView tvDesc2 = item2.findViewById(R.id.tvListItem_Desc);
                        String[] array = detail.getDesc().split("/");
                        if (array.length == 2) {
                            tvTitle2.setText("捷運站名: ");
                            tvDesc2.setText(array[1]);
                        }
                        layout.addView(item2, layoutParams);
                    } else if (detail.getKeyName().equals("sch_l")) {
                        View item2 = lf.inflate(R.layout.history_detail_item, null);
                        TextView tvTitle2 = item2.findViewById(R.id.tvListItem_Title);
                        TextView tvDesc2 = item2.findViewById(R.id.tvListItem_Desc);
                        String[] array = detail.getDesc().split("/");
                        if (array.length == 2) {
                            tvTitle2.setText("學校名稱: ");
                            tvDesc2.setText(array[1]);
                        }
                        layout.addView(item2, layoutParams);
                    }
                }

                // Ranges are collected outside the display branch, so a skipped condition can
                // still pass its range on.
                if (detail.getItemSearchOptonInputRange() != null) {
                    rangeList.add(detail.getItemSearchOptonInputRange());
                }
            }

            // The button row is added last, after every condition row.
            LinearLayout layoutButton = buildButtonRow(this);
            layout.addView(layoutButton);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Toast.makeText(ZennotiaApplication.getInstance(), "物件發生點小問題 無法開啟物件", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Uses onCreate's skip rule: true as soon as one MRT option has a description that is neither
     * empty nor "不限".
     */
    public boolean hasMrtCondition() {
        for (SearchHistoryDetail detail : optionsList) {
            if (!detail.getDesc().equals("")
                && !detail.getDesc().equals("不限")
                && detail.getKeyName().equals("mrt_l")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test for the school key. The listeners check it first, so a history with both
     * conditions is sent with the school type.
     */
    public boolean hasSchoolCondition() {
        for (SearchHistoryDetail detail : optionsList) {
            if (!detail.getDesc().equals("")
                && !detail.getDesc().equals("不限")
                && detail.getKeyName().equals("sch_l")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a horizontal row of two buttons. Each has zero width and weight 0.5, so LinearLayout
     * splits the free space evenly. Each is 40dp tall, with a 155dp minimum width and 16dp side
     * margins.
     */
    public final LinearLayout buildButtonRow(Context ctx) {
        // Layout for view/search buttons
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = lp1.bottomMargin = this.dpToPx(16);
        LinearLayout wraperLayout = new LinearLayout(ctx);
        wraperLayout.setLayoutParams(lp1);
        wraperLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Button of view(TWO BUTTON)
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                0, this.dpToPx(40));
        lp2.weight = 0.5f;
        lp2.leftMargin = this.dpToPx(16);
        Button btnView = new Button(ctx);
        btnView.setLayoutParams(lp2);
        btnView.setTextSize(16);
        btnView.setBackgroundColor(Color.parseColor("#999999"));
        btnView.setTextColor(this.getResources().getColor(R.color.white));
        btnView.setText(R.string.view);
        btnView.setMinWidth(this.dpToPx(155));
        // View sends search=false and Search sends search=true; the search screen tells the two
        // buttons apart by this flag.
        btnView.setOnClickListener(new ViewHistoryClickListener());

        wraperLayout.addView(btnView, lp2);

        // Button of search
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                0, this.dpToPx(40));
        lp3.weight = 0.5f;
        lp3.leftMargin = lp3.rightMargin = this.dpToPx(16);
        Button btnSearch = new Button(ctx);
        btnSearch.setLayoutParams(lp3);
        btnSearch.setTextSize(16);

        int[] color = new int[2];
        color[0] = Color.parseColor("#FF6100");
        color[1] = Color.parseColor("#FF9F00");
        // The search button gets a top-to-bottom two-colour gradient, while the view button has a
        // flat background colour.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
        ViewUtils.setBackgroundDrawable(btnSearch, drawable);

        btnSearch.setTextColor(this.getResources().getColor(R.color.white));
        btnSearch.setText(R.string.search);
        btnSearch.setMinWidth(this.dpToPx(155));
        btnSearch.setOnClickListener(new SearchHistoryClickListener());

        wraperLayout.addView(btnSearch, lp3);

        return wraperLayout;
    }

    public class ViewHistoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                Intent i = null;
                // objind "S" selects the sell search screen; any other value opens the rent search
                // screen.
                if (objind.equals("S")) {
                    i = new Intent(SearchHistoryDetailActivity.this, SellSearchActivity2.class);
                } else {
                    i = new Intent(SearchHistoryDetailActivity.this, RentSearchActivity2.class);
                }

                // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target already in the task is
                // reused and the activities above it are closed, rather than a new one being
                // stacked.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                b.putSerializable("searchHistory", searchHistory);
                b.putBoolean("search", false);

                // School takes priority over MRT. When neither condition is set, KEY_TYPE is left
                // out.
                if(hasSchoolCondition()) {
                    b.putString(ItemSearchActivity.KEY_TYPE, ItemSearchActivity.TYPE_SCHOOL);
                }
                else if (hasMrtCondition()) {
                    b.putString(ItemSearchActivity.KEY_TYPE, ItemSearchActivity.TYPE_MRT);
                }

                // rangeList is attached only when at least one option carried a range.
                if (!rangeList.isEmpty()) {
                    b.putSerializable("rangeList", rangeList);
                }
                i.putExtras(b);

                // finish() removes this screen, so going back from the search screen does not
                // return here.
                finish();
                startActivityMaybe(i, false);
            } catch(IndexOutOfBoundsException e){
                e.printStackTrace();
                Toast.makeText(ZennotiaApplication.getInstance(), "物件發生點小問題 無法開啟物件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class SearchHistoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                Intent i = null;
                if (objind.equals("S")) {
                    i = new Intent(SearchHistoryDetailActivity.this, SellSearchActivity2.class);
                } else {
                    i = new Intent(SearchHistoryDetailActivity.this, RentSearchActivity2.class);
                }

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                b.putSerializable("searchHistory", searchHistory);
                // Same extras as the view listener, except that search is true.
                b.putBoolean("search", true);

                if(hasSchoolCondition()) {
                    b.putString(ItemSearchActivity.KEY_TYPE, ItemSearchActivity.TYPE_SCHOOL);
                }
                else if (hasMrtCondition()) {
                    b.putString(ItemSearchActivity.KEY_TYPE, ItemSearchActivity.TYPE_MRT);
                }

                if (!rangeList.isEmpty()) {
                    b.putSerializable("rangeList", rangeList);
                }
                i.putExtras(b);

                finish();
                startActivityMaybe(i, false);
            } catch(IndexOutOfBoundsException e){
                e.printStackTrace();
                Toast.makeText(ZennotiaApplication.getInstance(), "物件發生點小問題 無法開啟物件", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
