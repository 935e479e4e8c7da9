/*
 * Adapts the shared SrchAdapter for an option panel that picks within fixed value sets. Handle is
 * a minimal SearchHost whose callbacks do nothing and which supplies unit labels. The constructor
 * parses defaultValues as a JSON map from key to value set and adds a filter that makes every
 * group selectable. getDetailsForOption narrows a child option's details to those grouped under
 * its parent's picked value, or the parent's first configured value. The remaining overrides set
 * how many cells a key uses per row, cell and child margins, and how a range string splits into
 * bounds.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.google.gson.Gson;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;

import filter.ItemFilter;
import model.OptionNode;
import com.zennotia.mobile.ui.SearchHistoryView.SearchHistoryCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

public class SrchOptChildAlterAdapter extends SrchAdapter {
    public static class Handle implements SearchHost {
        /**
         * Unit strings keyed by option key, handed to the adapter through getAltLabels.
         */
        public Map<String, String> unitLabels = new HashMap<String, String>() {{
            put("price", "萬");
            put("floor", "樓");
            put("age", "年");
            put("size", "坪");
            put("room", "房");
        }};

        @Override
        public AtomicInteger getLoadingCounter() {
            // Every call builds a new counter starting at zero.
            return new AtomicInteger();
        }

        /**
         * This host returns fixed answers for the split index, area flag and search callback, and
         * leaves the change callbacks below empty.
         */
        @Override
        public int getSplitIndex() {
            return -1;
        }

        @Override
        public boolean isAreaEnabled() {
            return false;
        }

        @Override
        public SearchHistoryCallback getSearchCallback() {
            return null;
        }

        @Override
        public void onCityPicked(String city) {

        }

        @Override
        public void onPicksChanged() {

        }

        @Override
        public void notifyDataChanged() {
        }

        @Override
        public Map<String, String> getAltLabels() {
            return unitLabels;
        }
    }

    public Map<String, Set<String>> valueOptions;//可選值集合

    public SrchOptChildAlterAdapter(List<? extends OptionNode> customOpts,
                                    Handle handle,
                                    String defaultValues
    ) {
        super(customOpts, handle, defaultValues);

        //可選值集合
        this.valueOptions = (Map<String, Set<String>>)
                new Gson().fromJson(defaultValues, new TypeToken<Map<String, Set<String>>>(){}.getType());

        addMainFilter(new SelectableFilter());
    }

    public class SelectableFilter implements ItemFilter {
        @Override
        public boolean isSelectable(int groupId) {
            // Every group id is accepted.
            return true;
        }
    }

    /**
     * 依父項的值過濾出此選項的明細
     */
    @Override
    public List<ItemSearchOptionDetail2> getDetailsForOption(OptionNode optNode) {
        OptionNode.OptionDetailGroup<? extends ItemSearchOptionDetail2> gr = getDefaultGroup(optNode);
        ItemSearchOption2 option = (ItemSearchOption2) optNode.getOption();
        String parentGroupId = option.getParentOption();
        String gid = option.getKeyName();

        // An option with no parent shows every detail of its default group, as a copy.
        if (StringUtils.isEmpty(parentGroupId)) return new ArrayList<>(gr.getItems());

        //父項沒有已選值時，改用 valueOptions 中的第一個值
        String firstPicked = getFirstPicked(parentGroupId);
        if (StringUtils.isEmpty(firstPicked)) {
            firstPicked = firstValueOf(parentGroupId);
            if (StringUtils.isEmpty(firstPicked)) {
                return new ArrayList<>();
            }
        }


        List<ItemSearchOptionDetail2> details = new ArrayList<>();
        for(ItemSearchOptionDetail2 detail : (List<ItemSearchOptionDetail2>) gr.getItems()) {
            String groupId = detail.getGroupId();
            // Only details whose groupId equals the chosen parent value are kept; for example, a
            // parent value X keeps just the details grouped under X.
            if (groupId == null || !groupId.equals(firstPicked)) continue;
            details.add(detail);
        }
        return details;
    }

    //選項需要幾個項目排成一列
    @Override
    public int columnsForKey(final String key) {
        //4個項目
        String[] keys1 = new String[]{"city", "zipcode", "usecode", "typecode", "areaUrban", "areaNonUrban"};
        // binarySearch needs sorted input, and a result of zero or more means found: zipcode gives
        // 4, feature gives 3, and any other key such as price gives 1.
        Arrays.sort(keys1);
        int c1 = Arrays.binarySearch(keys1, key);
        if (c1 >= 0) {
            return 4;
        }

        //3個項目
        String[] keys2 = new String[]{"directon", "feature"};
        Arrays.sort(keys2);
        int c2 = Arrays.binarySearch(keys2, key);
        if (c2 >= 0) {
            return 3;
        }


        //單個項目
        return 1;
    }

    @Override
    public OptionHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        OptionHolder holder = super.onCreateGroupViewHolder(parent, viewType);
        // The arrow is hidden, and the clear view loses its right margin; its layout params must
        // be LinearLayout ones for this cast.
        holder.arrowView.setVisibility(View.GONE);
        LinearLayout.LayoutParams count = (LinearLayout.LayoutParams)holder.clearView.getLayoutParams();
        count.rightMargin = 0;
        return holder;
    }

    //控制所有的選項長怎樣
    @Override
    public TableRow.LayoutParams createCellParams(Context context, int position, int columns, int rows) {
        // -2 is WRAP_CONTENT, kept for single-column rows.
        int width = -2;

        //NOTE: 給寬度是為了要對齊
        if (columns == 3) { //per row 3 cells
            // Fixed widths make cells line up in columns from row to row.
            width = dpToPx(context, 104f);
        } else if (columns == 4) { //per row 4 cells
            width = dpToPx(context, 79f);
        }

        TableRow.LayoutParams tlp = new TableRow.LayoutParams(width, -2);
        tlp.leftMargin = tlp.rightMargin = dpToPx(context, 2f);


        // Every row but the last gets a bottom gap. With 4 columns and 3 rows, position 9 is in
        // row 9/4 = 2, the last row, so it gets none; position 3 is in row 0 and gets 4dp.
        if (Math.floor(position/columns) != (rows-1)) { //not last row
            int bottomMargin = (columns == 1) ? 16 : 4;
            tlp.bottomMargin = dpToPx(context, bottomMargin);
        }

        // The edge cells lose their outer margin: position 3 of 4 columns is the last column, so
        // its right margin is 0. With one column every cell is column 0, so only the left margin
        // is cleared.
        int column = (position % columns);
        if (column == 0) { //first column
            tlp.leftMargin = 0;
            return tlp;
        } else if (column == (columns - 1)) { //last column
            tlp.rightMargin = 0;
            return tlp;
        }
        return tlp;
    }

    @Override
    public LinearLayout.LayoutParams createChildParams(Context context) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 16dp gap separates stacked children.
        lp.bottomMargin = dpToPx(context, 16);
        return lp;
    }

    @Override
    public String[] parseCustomValueArray(String csv0) {
        // After trimming, A~B becomes A,B and splits into two values, and ~A becomes ,A, which
        // splits into an empty lower bound and A.
        String csv = csv0.trim();
        if (csv.matches("^.+?\\~.+$")) { // A ~ B
            csv = csv.replace("~", ",");
        }
        else if (csv.matches("^\\~.+")) { // ~ A
            csv = String.format(",%s", csv.replace("~", ""));
        }
        else if (csv.matches(".+?\\~$")) { // A ~
            csv = String.format("%s,", csv.replace("~", ""));
        }

        // ~55
        if (csv.matches("^\\~.+")) {
            return new String[] { "", csv.replaceAll("~", "") };
        }

        // 50000~
        if (csv.matches(".+?\\~$")) {
            return new String[] { csv.replaceAll("~", ""), "" };
        }

        return csv.split(",");
    }

    /**
     * 取出集合中的第一個值
     */
    public String firstValueOf(String gid) {
        // Returns the first value in iteration order, or null when the map, the entry or its
        // values are missing or empty.
        if (this.valueOptions == null) return null;
        Set<String> values = this.valueOptions.get(gid);
        if (values == null || values.isEmpty()) return null;
        for (String v : values) {
            return v;
        }
        return null;
    }

}
