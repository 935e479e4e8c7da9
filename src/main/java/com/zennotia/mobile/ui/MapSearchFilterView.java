/*
 * Builds a tab bar and a hidden panel in code, and keeps one working ItemSearchCondition that the
 * panel's blocks edit. bind copies the host's condition and loads the options once. buildPanels
 * then puts every group's blocks into one MapSearchFilterBlockView, and showGroup narrows it to
 * the open tab. Opening a tab shows the panel, notifies the host and queues a count search through
 * SearchBlockListener, whose results reach MenuRootViewHolder and label the count button.
 * Confirming snapshots the working condition as lastSearchCondition and hands the host the area
 * level and a copy with tracking values. Until bind has set ready, the tabs and most entry points
 * do nothing.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemTotalCountData;
import com.zennotia.mobile.manager.SrchMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.browser.ViewUtils;

/**
 * Filter bar of the map search (layout id filterView): one tab per filter group (地區 / 房型 / 總價 /
 * 更多). A tab opens its panel of filter blocks ({@link MapSearchFilterBlockView}, each block made of
 * {@link FilterFuncView}s) over the map, with a button showing how many listings the picks find;
 * that button hands the condition to the host. The panel edits a working copy of the condition
 * the host bound.
 */
public class MapSearchFilterView extends LinearLayout {

    public static final Logger LOG = LoggerFactory.getLogger(MapSearchFilterView.class);

    public static final int TEXT_COLOR = Color.parseColor("#333333");
    public static final int HIGHLIGHT_COLOR = Color.parseColor("#FF8A00");
    /**
     * selectedTextColor is the same value as HIGHLIGHT_COLOR. Tabs use it while picked or open,
     * and defaultTextColor otherwise.
     */
    public static final int selectedTextColor = HIGHLIGHT_COLOR;
    public static final int defaultTextColor = Color.parseColor("#666666");

    /**
     * Condition key of the listing status chosen on the map (kept across conditions).
     */
    public static final String statusSetKey = "status";

    /**
     * One filter function; its name is its condition key.
     */
    public enum FilterFunc {
        /**
         * The flags are, in order: multiple, hasClearButton, hasCustomInput, hasNoneOption. city
         * is single-pick with every flag off, and hasPicks never counts it.
         */
        city("縣市", false, false, false, false),
        zipcode("行政區", true, false, false, true),
        price("總價", false, true, true, true),
        room("房型", true, true, false, true),
        size("坪數", false, true, true, true),
        age("屋齡", false, true, true, true),
        floor("樓層", true, true, false, true),
        agetype("屋況", true, true, false, true),
        parking("車位", true, true, false, true),
        direction("座向", true, true, false, true),
        provider("刊登者", true, true, false, true),
        feature("特色", true, true, false, true),
        /**
         * none has no title and every flag off.
         */
        none(null, false, false, false, false);

        public final String funcTitle;
        public final boolean multiple;
        public final boolean hasClearButton;
        public final boolean hasCustomInput;
        /**
         * Whether the options hold "不限" (value "0"), which stands for an empty pick.
         */
        public final boolean hasNoneOption;

        FilterFunc(String funcTitle, boolean multiple, boolean hasClearButton, boolean hasCustomInput,
                   boolean hasNoneOption) {
            this.funcTitle = funcTitle;
            this.multiple = multiple;
            this.hasClearButton = hasClearButton;
            this.hasCustomInput = hasCustomInput;
            this.hasNoneOption = hasNoneOption;
        }
    }

    /**
     * The tabs of the bar.
     */
    public enum FilterFuncGroup {
        /**
         * Declaration order is tab order, because initViews and updateTabs both iterate values().
         */
        cityArea("地區"),
        houseType("房型"),
        price("總價"),
        more("更多");

        public final String title;

        FilterFuncGroup(String title) {
            this.title = title;
        }
    }

    /**
     * The blocks of the panels; each block's options are looked up by it.
     */
    public enum FilterFuncBlock {
        /**
         * Blocks are separate from FilterFunc because one block, area, covers two functions: city
         * and zipcode.
         */
        area, room, price, size, age, floor, agetype, parking, direction, provider, feature
    }

    /**
     * One block: its main function and, for two-level blocks, the function under it.
     */
    public static class FilterBlockEntry {

        /**
         * A function as a block shows it; menuItem describes its custom range input, if any.
         */
        public static class FilterFuncSpec {

            public static class FilterMenuItem {
                public final String firstHint;
                public final String secondHint;
                public final String unit;

                public FilterMenuItem(String firstHint, String secondHint, String unit) {
                    this.firstHint = firstHint;
                    this.secondHint = secondHint;
                    this.unit = unit;
                }
            }

            public final FilterFunc func;
            public final FilterMenuItem menuItem;

            public FilterFuncSpec(FilterFunc func, FilterMenuItem menuItem) {
                this.func = func;
                this.menuItem = menuItem;
            }
        }

        public final FilterFuncBlock block;
        public final FilterFuncSpec mainSpec;
        /**
         * This is null for one-level blocks, and loadOptions, buildPanels and updateTabs all skip
         * a null sub spec.
         */
        public final FilterFuncSpec subSpec;

        public FilterBlockEntry(FilterFuncBlock block, FilterFuncSpec mainSpec, FilterFuncSpec subSpec) {
            this.block = block;
            this.mainSpec = mainSpec;
            this.subSpec = subSpec;
        }
    }

    /**
     * A tab's blocks.
     */
    public static class FilterGroupSpec {
        public final FilterFuncGroup group;
        public final List<FilterBlockEntry> entries;

        public FilterGroupSpec(FilterFuncGroup group, FilterBlockEntry... entries) {
            this.group = group;
            // Arrays.asList returns a fixed-size list backed by the varargs array, so entries
            // cannot be added or removed.
            this.entries = Arrays.asList(entries);
        }
    }

    public interface FilterListener {
        Activity getActivity();

        /**
         * The list link of the bar was tapped.
         */
        void onLinkClicked();

        /**
         * The area of a confirmed search: the pin level ("city" or "zipcode") and the picks.
         */
        void onSearchWithTitle(String mapPinLevelStr, String city, String zipcode);

        /**
         * Search with the confirmed condition; trackingParams describe the picks.
         */
        void onSearch(ItemSearchCondition theFilterCondition, Map<String, String> trackingParams);

        /**
         * A panel opened; the host folds what would cover it.
         */
        void onCollapse();
    }

    public static FilterBlockEntry.FilterFuncSpec spec(FilterFunc func) {
        return new FilterBlockEntry.FilterFuncSpec(func, null);
    }

    /**
     * Range inputs get the "最低" and "最高" hints and the given unit; spec gives a function no menu
     * item at all.
     */
    public static FilterBlockEntry.FilterFuncSpec rangeSpec(FilterFunc func, String unit) {
        return new FilterBlockEntry.FilterFuncSpec(func,
                new FilterBlockEntry.FilterFuncSpec.FilterMenuItem("最低", "最高", unit));
    }

    /**
     * Within each group, blocks are built and checked in this order. Only the area block has a sub
     * function, and only price, size and age have range inputs.
     */
    public static final List<FilterGroupSpec> GROUP_SPECS = Arrays.asList(
            new FilterGroupSpec(FilterFuncGroup.cityArea,
                    new FilterBlockEntry(FilterFuncBlock.area, spec(FilterFunc.city), spec(FilterFunc.zipcode))),
            new FilterGroupSpec(FilterFuncGroup.houseType,
                    new FilterBlockEntry(FilterFuncBlock.room, spec(FilterFunc.room), null)),
            new FilterGroupSpec(FilterFuncGroup.price,
                    new FilterBlockEntry(FilterFuncBlock.price, rangeSpec(FilterFunc.price, "萬"), null)),
            new FilterGroupSpec(FilterFuncGroup.more,
                    new FilterBlockEntry(FilterFuncBlock.size, rangeSpec(FilterFunc.size, "坪"), null),
                    new FilterBlockEntry(FilterFuncBlock.age, rangeSpec(FilterFunc.age, "年"), null),
                    new FilterBlockEntry(FilterFuncBlock.floor, spec(FilterFunc.floor), null),
                    new FilterBlockEntry(FilterFuncBlock.agetype, spec(FilterFunc.agetype), null),
                    new FilterBlockEntry(FilterFuncBlock.parking, spec(FilterFunc.parking), null),
                    new FilterBlockEntry(FilterFuncBlock.direction, spec(FilterFunc.direction), null),
                    new FilterBlockEntry(FilterFuncBlock.provider, spec(FilterFunc.provider), null),
                    new FilterBlockEntry(FilterFuncBlock.feature, spec(FilterFunc.feature), null)));

    /**
     * The open panel: its blocks, its count button and the count requests.
     */
    public static class MenuRootViewHolder {
        public final MapSearchFilterView filterView;
        public final MapSearchFilterBlockView blockView;
        public final TextView countButton;
        /**
         * These are synchronized wrappers: single add and remove calls are locked, but iterating
         * either list needs a synchronized block on that list.
         */
        public final List<ItemSearchCondition> pendingConditions = Collections.synchronizedList(new ArrayList<ItemSearchCondition>());
        public final List<ApiRequest> requests = Collections.synchronizedList(new ArrayList<ApiRequest>());
        /**
         * This stays null until a count arrives, and becomes null again after a null result.
         */
        public Integer totalCount;

        public MenuRootViewHolder(MapSearchFilterView filterView, MapSearchFilterBlockView blockView, TextView countButton) {
            this.filterView = filterView;
            this.blockView = blockView;
            this.countButton = countButton;
        }

        /**
         * The view the blocks hang a sub menu on: the block view's current function view.
         */
        public static FilterFuncView getFilterFuncView(MapSearchFilterBlockView blockView) {
            // A null block view gives null instead of throwing.
            return blockView == null ? null : blockView.currentMainView;
        }

        /**
         * Re-checks the picks against the options and relabels the tabs.
         */
        public static void updateSelection(MenuRootViewHolder holder) {
            // The block view is updated first, then the tab labels, which read the working
            // condition.
            holder.blockView.updateSelection();
            holder.filterView.updateTabs();
        }

        /**
         * Shows the known count again (the panel changed size or content).
         */
        public static void refreshCount(MenuRootViewHolder holder) {
            holder.showCount();
        }

        public static List<ItemSearchCondition> getPendingConditions(MenuRootViewHolder holder) {
            return holder.pendingConditions;
        }

        public static List<ApiRequest> getRequests(MenuRootViewHolder holder) {
            return holder.requests;
        }

        public static void applyCount(MenuRootViewHolder holder, ItemTotalCountData data) {
            // Null data clears the count, so the button falls back to its plain label.
            holder.totalCount = data == null ? null : data.getTotal();
            holder.showCount();
        }

        /**
         * The house type block changed: the tabs are relabelled.
         */
        public void refreshView() {
            filterView.updateTabs();
        }

        public final void showCount() {
            // Example: 42 gives "查看 42 筆物件", while null gives "查看物件".
            countButton.setText(totalCount == null ? "查看物件" : String.format("查看 %d 筆物件", totalCount));
        }
    }

    public FilterListener listener;
    public boolean fromHomeFragment;
    public ItemSearchCondition searchCondition;
    public ItemSearchCondition lastSearchCondition;
    /**
     * This is null until the first bind. Each block maps to its functions' options, and a block
     * may map to an empty map.
     */
    public Map<FilterFuncBlock, Map<FilterFunc, ItemSearchOption2>> allOptions;
    public final Map<FilterFuncGroup, TextView> tabs = new EnumMap<>(FilterFuncGroup.class);
    /**
     * This is null while the panel is closed, otherwise it holds the group whose blocks are shown.
     */
    public FilterFuncGroup openGroup;
    public LinearLayout panel;
    public MenuRootViewHolder holder;
    public SearchBlockListener blockListener;
    /**
     * False until bind has built the panels; toggleGroup, refreshForLogin and selectCity return
     * early before then.
     */
    public boolean ready;

    public MapSearchFilterView(Context context) {
        this(context, null);
    }

    public MapSearchFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44)));
        // Each group gets one tab of equal weight, and the list link takes only the width it needs
        // at the end.
        for (final FilterFuncGroup group : FilterFuncGroup.values()) {
            TextView tab = new TextView(context);
            tab.setText(group.title);
            tab.setTextSize(14F);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setTextColor(defaultTextColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroup(group);
                }
            });
            tabs.put(group, tab);
            bar.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
        }
        TextView link = new TextView(context);
        link.setText("列表");
        link.setTextSize(14F);
        link.setTypeface(Typeface.DEFAULT_BOLD);
        link.setTextColor(HIGHLIGHT_COLOR);
        link.setGravity(Gravity.CENTER);
        link.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        link.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link works even before bind once a listener is set; while the listener is
                // null it does nothing.
                if (listener != null) {
                    listener.onLinkClicked();
                }
            }
        });
        bar.addView(link, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // The panel starts hidden, and toggleGroup shows it.
        panel.setVisibility(GONE);
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new CappedScrollView(context);
        // Blocks for every group live in this one block view, and showGroup picks which are
        // visible.
        MapSearchFilterBlockView blockView = new MapSearchFilterBlockView(context);
        scroll.addView(blockView, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        int pad = dpToPx(8);
        buttons.setPadding(dpToPx(16), pad, dpToPx(16), pad);
        panel.addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView reset = createButton("重設", Color.parseColor("#999999"));
        reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only touches the open group's views, and does nothing while no group is
                // open.
                if (openGroup != null) {
                    holder.blockView.resetGroupViews(openGroup);
                }
            }
        });
        // With weights 2 and 3, reset gets 2/5 and the count button 3/5 of the width left after
        // the margin.
        LayoutParams resetParams = new LayoutParams(0, dpToPx(40), 2F);
        resetParams.rightMargin = pad;
        buttons.addView(reset, resetParams);

        TextView count = createButton("查看物件", HIGHLIGHT_COLOR);
        count.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(count, new LayoutParams(0, dpToPx(40), 3F));

        // The holder is created last because it needs both the block view and the count button.
        // blockListener is built on it and then used by buildPanels and toggleGroup.
        holder = new MenuRootViewHolder(this, blockView, count);
        blockListener = new SearchBlockListener(holder);
    }

    public final TextView createButton(String text, int color) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(15F);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(4));
        // Each button gets its own background drawable.
        ViewUtils.setBackgroundDrawable(button, bg);
        return button;
    }

    /**
     * A ScrollView no taller than 60% of the screen, so the buttons under it stay visible.
     */
    public static class CappedScrollView extends ScrollView {
        public CappedScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: a display 2000 pixels tall gives a cap of 1200 pixels.
            int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.6F);
            // The parent's height spec is replaced entirely, so the view is measured only against
            // this cap.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
    }

    // ---- binding

    /**
     * Shows the filter for a condition. The panels edit a copy of it; the first bind loads the
     * search options.
     */
    public void bind(ItemSearchCondition condition, FilterListener listener, boolean fromHomeFragment) {
        this.listener = listener;
        this.fromHomeFragment = fromHomeFragment;
        // The panels edit this copyOf result, not the caller's object, and the host gets its picks
        // back only through confirm.
        this.searchCondition = copyOf(condition);
        // Options are loaded only on the first bind; refreshForLogin reloads them.
        if (allOptions == null) {
            allOptions = loadOptions(getContext());
        }
        buildPanels();
        // ready becomes true only after the panels exist.
        ready = true;
    }

    public static ItemSearchCondition copyOf(ItemSearchCondition condition) {
        // A null condition becomes a fresh, empty one.
        ItemSearchCondition copy = condition == null ? new ItemSearchCondition() : (ItemSearchCondition) condition.clone();
        // A missing map becomes an empty LinkedHashMap, so callers can put into getCondition()
        // without a null check.
        if (copy.getCondition() == null) {
            copy.setCondition(new LinkedHashMap<String, Set<String>>());
        }
        return copy;
    }

    /**
     * The sale search options, by block and function (an option's key is its function's name).
     */
    public static Map<FilterFuncBlock, Map<FilterFunc, ItemSearchOption2>> loadOptions(Context context) {
        // A null result is treated as no options, which leaves every block with an empty map.
        List<ItemSearchOption2> options = new SrchMgr(context).loadOptions("S");
        Map<String, ItemSearchOption2> byKey = new LinkedHashMap<>();
        if (options != null) {
            for (ItemSearchOption2 option : options) {
                // When two options share a key name, the later one overwrites the earlier.
                byKey.put(option.getKeyName(), option);
            }
        }
        Map<FilterFuncBlock, Map<FilterFunc, ItemSearchOption2>> result = new EnumMap<>(FilterFuncBlock.class);
        for (FilterGroupSpec groupSpec : GROUP_SPECS) {
            for (FilterBlockEntry entry : groupSpec.entries) {
                Map<FilterFunc, ItemSearchOption2> blockOptions = new EnumMap<>(FilterFunc.class);
                // Both of the area block's functions are looked up, and missing ones are simply
                // left out. Every block still gets an entry, even an empty one.
                for (FilterBlockEntry.FilterFuncSpec spec : Arrays.asList(entry.mainSpec, entry.subSpec)) {
                    if (spec != null && byKey.containsKey(spec.func.name())) {
                        blockOptions.put(spec.func, byKey.get(spec.func.name()));
                    }
                }
                result.put(entry.block, blockOptions);
            }
        }
        return result;
    }

    /**
     * Builds every group's blocks over the working condition; a block whose options are missing
     * is left out.
     */
    public final void buildPanels() {
        MapSearchFilterBlockView blockView = holder.blockView;
        blockView.removeAllViews();
        blockView.blockViews.clear();
        for (FilterGroupSpec groupSpec : GROUP_SPECS) {
            List<FilterBlockEntry> available = new ArrayList<>();
            for (FilterBlockEntry entry : groupSpec.entries) {
                Map<FilterFunc, ItemSearchOption2> blockOptions = allOptions.get(entry.block);
                // A block is kept only when its main options exist and, for two-level blocks, its
                // sub options too. For example, an area block with city options but no zipcode
                // options is dropped.
                if (blockOptions != null && blockOptions.containsKey(entry.mainSpec.func)
                        && (entry.subSpec == null || blockOptions.containsKey(entry.subSpec.func))) {
                    available.add(entry);
                }
            }
            // A group with no available block is still passed on, with an empty entry list.
            FilterGroupSpec spec = new FilterGroupSpec(groupSpec.group, available.toArray(new FilterBlockEntry[0]));
            blockView.buildBlocks(spec, allOptions, searchCondition, blockListener);
        }
        // The rebuild removed every view, so the open group has to be shown again.
        if (openGroup != null) {
            blockView.showGroup(openGroup);
        }
        updateTabs();
    }

    public final void toggleGroup(FilterFuncGroup group) {
        if (!ready) {
            return;
        }
        // Tapping the open tab closes the panel.
        if (group == openGroup) {
            closePanel();
            return;
        }
        // Switching tabs does not close the panel first: it stays visible and shows the other
        // group.
        openGroup = group;
        holder.blockView.showGroup(group);
        panel.setVisibility(VISIBLE);
        updateTabs();
        if (listener != null) {
            listener.onCollapse();
        }
        // The count is asked for the current working condition every time a tab opens.
        blockListener.queueCountSearch(searchCondition);
    }

    public final void closePanel() {
        // Closing only hides the panel. The working condition keeps its edits, and rebuilding the
        // panels does not clear them; only the next bind replaces the condition.
        openGroup = null;
        panel.setVisibility(GONE);
        updateTabs();
    }

    /**
     * Tab labels: the group name, or the picks of its first function, highlighted while picked or
     * open.
     */
    public final void updateTabs() {
        Map<String, Set<String>> condition = searchCondition == null ? null : searchCondition.getCondition();
        for (FilterFuncGroup group : FilterFuncGroup.values()) {
            TextView tab = tabs.get(group);
            boolean picked = false;
            for (FilterGroupSpec spec : GROUP_SPECS) {
                if (spec.group != group) {
                    continue;
                }
                for (FilterBlockEntry entry : spec.entries) {
                    // Any block in the group with a pick highlights the tab. city never counts, so
                    // the area tab depends on zipcode picks alone.
                    picked |= hasPicks(condition, entry.mainSpec.func) || (entry.subSpec != null && hasPicks(condition, entry.subSpec.func));
                }
            }
            tab.setTextColor(picked || group == openGroup ? selectedTextColor : defaultTextColor);
            // The open tab gets ▲ after its title, and every other tab gets ▼.
            tab.setText(group == openGroup ? group.title + " ▲" : group.title + " ▼");
        }
    }

    public static boolean hasPicks(Map<String, Set<String>> condition, FilterFunc func) {
        if (condition == null || func == FilterFunc.city) {
            return false;
        }
        Set<String> values = condition.get(func.name());
        if (values == null) {
            return false;
        }
        for (String value : values) {
            // String.matches needs the whole value to match, so only "*", "0" and "0,0" count as
            // no pick. For example, {"0"} gives false, while {"0","3"} and "0,500" give true.
            if (value != null && !value.matches("\\*|^0$|^0,0$")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The picks become the last search: the host gets a copy of them to search with.
     */
    public final void confirm() {
        // The panel is closed first, so the tabs are relabelled before the host is called.
        closePanel();
        lastSearchCondition = copyOf(searchCondition);
        // Without a listener, the snapshot is still stored as the last search.
        if (listener == null) {
            return;
        }
        Map<String, Set<String>> condition = lastSearchCondition.getCondition();
        Map<String, String> tracking = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : condition.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                // Null or empty sets are skipped. Example: room {"2","3"} gives "2,3", in whatever
                // order the set iterates.
                tracking.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
        }
        Set<String> zipcodes = condition.get(FilterFunc.zipcode.name());
        String city = SrchMgr.firstValue(condition, FilterFunc.city.name());
        // Zipcode level applies only when the zipcode set is non-empty and lacks "0". For example,
        // {"0"} or an empty set gives city level with a null zipcode.
        boolean byZipcode = zipcodes != null && !zipcodes.isEmpty() && !zipcodes.contains("0");
        listener.onSearchWithTitle(byZipcode ? FilterFunc.zipcode.name() : FilterFunc.city.name(), city,
                byZipcode ? TextUtils.join(",", zipcodes) : null);
        // The host gets a copyOf result, not the stored lastSearchCondition object.
        listener.onSearch(copyOf(lastSearchCondition), tracking);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The condition last confirmed, or the bound one while none was.
     */
    public ItemSearchCondition getLastSearchCondition() {
        // Before the first confirm, this returns the working condition object itself.
        return lastSearchCondition != null ? lastSearchCondition : searchCondition;
    }

    /**
     * After a login the options are loaded again and the panels rebuilt on the working condition.
     */
    public void refreshForLogin() {
        if (!ready) {
            return;
        }
        // The options are reloaded and the panels rebuilt, while the working condition and the
        // open group are kept.
        allOptions = loadOptions(getContext());
        buildPanels();
    }

    /**
     * Switches the area to a city and district. Returns false when the filter has no condition.
     */
    public boolean selectCity(String city, String cityCode) {
        if (!ready || TextUtils.isEmpty(city)) {
            return false;
        }
        Map<String, Set<String>> condition = searchCondition.getCondition();
        // Both keys get single-value sets. Example: city "X" with an empty cityCode gives an empty
        // zipcode set, so no district stays picked.
        condition.put(FilterFunc.city.name(), new HashSet<>(Collections.singletonList(city)));
        condition.put(FilterFunc.zipcode.name(), TextUtils.isEmpty(cityCode) ? new HashSet<String>()
                : new HashSet<>(Collections.singletonList(cityCode)));
        buildPanels();
        // The result is also stored as the last search, without calling the host.
        lastSearchCondition = copyOf(searchCondition);
        return true;
    }

    /**
     * Whether a listing status is chosen.
     */
    public boolean hasSelection() {
        Map<String, Set<String>> condition = searchCondition == null ? null : searchCondition.getCondition();
        // A missing condition or a missing status key counts as no selection.
        Set<String> status = condition == null ? null : condition.get(statusSetKey);
        return status != null && !status.isEmpty();
    }

    /**
     * Chooses the listing status value; label, when given, is logged with it.
     */
    public void setSelection(String value, String label) {
        if (searchCondition == null) {
            // This works even before bind, by starting from an empty condition.
            searchCondition = copyOf(null);
        }
        // Any earlier status set is replaced by one holding just this value.
        searchCondition.getCondition().put(statusSetKey, new HashSet<>(Collections.singletonList(value)));
        LOG.debug(String.format("status: %s (%s)", value, label));
    }

    // ---- statics used by the block listeners

    public static FilterListener getHost(MapSearchFilterView filterView) {
        // These static accessors let the block listeners, which live in other classes, reach this
        // view's state.
        return filterView.listener;
    }

    public static MapSearchFilterBlockView getBlockView(MapSearchFilterView filterView) {
        return filterView.holder.blockView;
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static ItemSearchCondition getSearchCondition(MapSearchFilterView filterView) {
        return filterView.searchCondition;
    }

    public static Context getContext(MapSearchFilterView filterView) {
        return filterView.getContext();
    }

    /**
     * The count request for a condition: a copy asking for the first page. Null when the
     * condition has no map.
     */
    public static ItemSearchCondition buildCountCondition(ItemSearchCondition condition) {
        // A null condition, or one without a map, gets no count request.
        if (condition == null || condition.getCondition() == null) {
            return null;
        }
        ItemSearchCondition count = (ItemSearchCondition) condition.clone();
        Map<String, Set<String>> map = count.getCondition();
        // page becomes "1" and offset "8", replacing any values already stored under those keys.
        map.put("page", new HashSet<>(Collections.singletonList("1")));
        map.put("offset", new HashSet<>(Collections.singletonList("8")));
        return count;
    }
}
