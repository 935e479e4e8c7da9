/*
 * Builds and manages a vertical stack of filter blocks for one filter group: city/area, house
 * type, price, or "more". buildBlocks stores the group, option data, search condition and host,
 * then creates one block view per entry with the group's create method and adds it to this layout.
 * Each create method registers its block in blockViews, keyed by group, together with the
 * FilterFuncViews inside it. The reset, refresh, title, keyword, visibility and height methods all
 * look blocks up there. Selection callbacks from each FilterFuncView come back through
 * refreshGroupState, which ends by calling the host. buildBlocks must run before the other
 * methods, because it sets host and searchCondition and they dereference them.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.ForeignCollection;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;
import com.zennotia.mobile.util.ItemFilter;
import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 將一個篩選功能群組(地區/房型/總價/更多) 轉換成 一個或多個區塊View 的集合.
 */
public class MapSearchFilterBlockView extends LinearLayout {
    public Logger logger = LoggerFactory.getLogger(MapSearchFilterBlockView.class);
    /**
     * Label and toggle-icon colour, shared with MapSearchFilterView so both views draw text the
     * same way.
     */
    public final int textColor = MapSearchFilterView.TEXT_COLOR;
    public final int highlightColor = MapSearchFilterView.HIGHLIGHT_COLOR;
    /**
     * Each list element is a single-entry map from one block container to its FilterFuncViews. The
     * views are in creation order: main then sub, or zip then city for cityArea. Readers take
     * iterator().next(), so each map must hold exactly one entry.
     */
    public Map<MapSearchFilterView.FilterFuncGroup, List<Map<View, List<FilterFuncView>>>> blockViews = new HashMap<>(); // 依照FilterFuncGroup儲存 區塊View 與其 FilterFuncView (地區/房型/總價/更多).
    public Context context;
    public ItemSearchCondition searchCondition;
    /**
     * Set by buildBlocks to the full option map passed in.
     */
    public Map<MapSearchFilterView.FilterFuncBlock, Map<MapSearchFilterView.FilterFunc, ItemSearchOption2>> optionsByBlock; // 各FuncBlock對應的option資料.
    public MapSearchFilterView.FilterFuncGroup currentGroup;
    /**
     * Assigned only through setCurrentFilter. In this class that happens only when a feature block
     * is built, so it stays null for every other group.
     */
    public FilterFuncView currentMainView; // 目前的Function View.
    /**
     * Assigned by both createPriceBlock and createSingleFuncBlock, so it holds whichever of those
     * views was created last.
     */
    public FilterFuncView priceView;
    public MapSearchFilterView.FilterBlockEntry.FilterFuncSpec currentFuncSpec; // 目前的選單規格.
    /**
     * Unfiltered detail list. updateSelection re-filters it against the live condition on every
     * call instead of reusing an earlier filtered result.
     */
    public List<ItemSearchOptionDetail2> currentOptions;
    /**
     * Set in buildBlocks. addBlockViews and every option callback call into it, so the create
     * methods only work after it is assigned.
     */
    public FilterHost host;

    public MapSearchFilterBlockView(Context context) {
        this(context, null);
    }

    public MapSearchFilterBlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapSearchFilterBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor lands here. Vertical orientation makes successive addView calls in
     * buildBlocks stack the blocks top to bottom.
     */
    public MapSearchFilterBlockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        self = this;
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public MapSearchFilterBlockView self; // 因為程式中, 有若干anoymous, 會需要 MapSearchFilterBlockView本身 參考, 有了這個手段, 作内部呼叫比較方便.

    /**
     * Owner of this view. refreshGroup runs at the end of every refreshGroupState, and
     * onContentChanged after any FilterFuncView reports new options. onBlockChanged is called from
     * HeightFitViewPager while measuring. getActivity feeds both the callbacks and the
     * keyboard-hiding touch listener.
     */
    public interface FilterHost {
        void refreshGroup(MapSearchFilterView.FilterFuncGroup group);

        void updateHouseTypeView();

        FilterFuncView getSubView();

        void onBlockChanged(); // Block大小有變

        void onContentChanged();

        Activity getActivity();
    }

    /**
     * 依目前檢索條件更新Option選項, 並比較已選項目是否仍有效.
     *
     * @return true if different.
     */
    public boolean updateSelection() {
        // Only acts once setCurrentFilter has supplied a view, spec and options; otherwise it
        // returns false and touches nothing. It filters currentOptions by usecodes against the
        // current condition and collects the surviving values. It flags a difference if any
        // selected value is missing, then hands both the filtered list and the flag to setOptions.
        // Example: selection {A, B} and surviving values {A, C} give B missing, so the result is
        // true. With nothing selected the flag stays false, but the view still receives the
        // filtered options.
        boolean different = false;
        if (currentMainView != null && currentFuncSpec != null && currentOptions != null) {
            Map<String, Set<String>> condition = searchCondition.getCondition();
            List<ItemSearchOptionDetail2> options = ItemFilter.filterByUsecodes(currentOptions, condition);
            List<ItemSearchOptionDetail2> curTypeSelected = currentMainView.getCurrentOptionSelected();
            if (curTypeSelected != null && !curTypeSelected.isEmpty()) {
                Set<String> validValues = new HashSet<>();
                for (ItemSearchOptionDetail2 opd : options) {
                    final String value = opd.getValue();
                    validValues.add(value);
                }

                // There is no early exit, but one missing value is enough to make the result true.
                for (ItemSearchOptionDetail2 sel : curTypeSelected) {
                    if (!validValues.contains(sel.getValue())) {
                        different = true;
                    }
                }
            }
            // Called whether or not anything was selected, so the option list always follows the
            // latest condition.
            currentMainView.setOptions(options, different);
        }
        return different;
    }

    /**
     * Used as the selection-changed hook for every FilterFuncView built here. For cityArea it
     * writes the name of the first zip selection into the toggle-bar label. For houseType it also
     * asks the host to update its view. Every group then ends with host.refreshGroup.
     */
    public final void refreshGroupState(MapSearchFilterView.FilterFuncGroup group) {
        if (group == MapSearchFilterView.FilterFuncGroup.cityArea) {
            List<Map<View, List<FilterFuncView>>> blockViews = getBlockViews(group);
            if (blockViews != null && !blockViews.isEmpty()) {
                // 地區 相關.
                // 此block用來放 地區, 前面已經新增.
                Map<View, List<FilterFuncView>> delegateBlockViews = blockViews.get(0);
                // The cityArea group holds one block, and its only map entry is the container
                // built by createCityAreaBlock.
                Map.Entry<View, List<FilterFuncView>> entry = delegateBlockViews.entrySet().iterator().next();
                LinearLayout linear = (LinearLayout) entry.getKey(); // 此 View 由 createCityAreaBlock()回傳
                List<FilterFuncView> views = entry.getValue();
                // Index 0 is the zip view and index 1 the city view, matching the list order in
                // createCityAreaBlock.
                FilterFuncView zipView = views.get(0), cityView = views.get(1);
                List<ItemSearchOptionDetail2> zipSel = zipView.getCurrentOptionSelected();
                if (zipSel != null && !zipSel.isEmpty()) {
                    // Child 0 of the container is the toggle bar, and its child 0 is cityLabel
                    // because that label was added first.
                    RelativeLayout topPanel = (RelativeLayout) linear.getChildAt(0);
                    TextView tv = (TextView) (topPanel).getChildAt(0);
                    Iterator<ItemSearchOptionDetail2> iterator = zipSel.iterator();
                    // Only the first element in the selection's iteration order is shown, even
                    // when several are selected.
                    ItemSearchOptionDetail2 detail = iterator.next();
                    tv.setText(detail.getName());
                }
            }
        }
        if (group == MapSearchFilterView.FilterFuncGroup.houseType) {
            host.updateHouseTypeView();
        }
        host.refreshGroup(group);
    }

    /**
     * 重設群組內各FilterFuncView.
     *
     * @param group
     */
    public void resetGroupViews(MapSearchFilterView.FilterFuncGroup group) {
        List<Map<View, List<FilterFuncView>>> blockViews = this.blockViews.get(group);
        blockViews = getBlockViews(group);
        // A group that was never built, or has no blocks, is left untouched.
        if (blockViews == null || blockViews.isEmpty())
            return;
        for (Map<View, List<FilterFuncView>> blockView : blockViews) {
            Map.Entry<View, List<FilterFuncView>> entry = blockView.entrySet().iterator().next();
            switch (group) {
                case cityArea: {
                    // 地區 相關.
                    // 此block用來放 地區, 前面已經新增.
                    LinearLayout areaShow = (LinearLayout) entry.getKey(); // 此 View 由 createCityAreaBlock()回傳
                    List<FilterFuncView> views = entry.getValue();
                    FilterFuncView zipView = views.get(0), cityView = views.get(1);

                    // Child 1 of the area container is the pager; child 0 is the toggle bar.
                    HeightFitViewPager page = (HeightFitViewPager) areaShow.getChildAt(1);
                    int curIndex = page.getCurrentItem();
                    // 選單有階層關係: 在縣市頁時只重設縣市.
                    if (curIndex == 1) {
                        cityView.performDefaultClick();
                    } else {
                        cityView.performDefaultClick();
                        zipView.performDefaultClick();
                    }

                }
                break;
                case houseType:
                case price:
                case more: {
                    // Index 0 is the main view and index 1 the optional sub view. Single-level
                    // blocks register only one view, so subView stays null for them.
                    FilterFuncView mainView = null, subView = null;
                    List<FilterFuncView> views = entry.getValue();
                    int count = views.size();
                    if (count > 0)
                        mainView = views.get(0);
                    if (count > 1)
                        subView = views.get(1);
                    // The sub view is reset before the main view.
                    if (subView != null) {
                        subView.performDefaultClick();
                    }
                    if (mainView != null) {
                        mainView.performDefaultClick();
                    }
                }
                break;
            }
        }
    }

    /**
     * Stores the three values updateSelection needs. All three must be non-null, or
     * updateSelection does nothing.
     */
    public final void setCurrentFilter(FilterFuncView filterFuncView, MapSearchFilterView.FilterBlockEntry.FilterFuncSpec spec, List<ItemSearchOptionDetail2> options) {
        this.currentMainView = filterFuncView; // 目前的Function View.
        this.currentFuncSpec = spec;
        this.currentOptions = options; // 目前的選項集合, 更新時用其計算 options 與 selection.
    }

    public FilterFuncView getPriceView() {
        return priceView;
    }

    /**
     * Same label update as the cityArea branch of refreshGroupState, but keyed on currentGroup
     * rather than a parameter. buildBlocks runs it after adding each block, and applyKeywordFilter
     * runs it after a successful keyword match. For any other group it does nothing.
     */
    public final void updateTitleText() {
        if (currentGroup == MapSearchFilterView.FilterFuncGroup.cityArea) {
            List<Map<View, List<FilterFuncView>>> blockViews = getBlockViews(currentGroup);
            if (blockViews == null || blockViews.isEmpty())
                return;

            // 地區 相關.
            // 此block用來放 地區, 前面已經新增.
            Map<View, List<FilterFuncView>> delegateBlockViews = blockViews.get(0);
            Map.Entry<View, List<FilterFuncView>> entry = delegateBlockViews.entrySet().iterator().next();
            LinearLayout linear = (LinearLayout) entry.getKey(); // 此 View 由 createCityAreaBlock()回傳
            List<FilterFuncView> views = entry.getValue();
            FilterFuncView zipView = views.get(0), cityView = views.get(1);
            if (!zipView.getCurrentOptionSelected().isEmpty()) {
                RelativeLayout topPanel = (RelativeLayout) linear.getChildAt(0);
                TextView tv = (TextView) (topPanel).getChildAt(0);
                Iterator<ItemSearchOptionDetail2> iterator = zipView.getCurrentOptionSelected().iterator();
                ItemSearchOptionDetail2 detail = iterator.next();
                tv.setText(detail.getName());
            }
        }
    }


    /**
     * 取得群組的區塊View集合. Map 的 key 為區塊View, value 為其中的FilterFuncView.
     *
     * @param group FilterFuncGroup
     * @return View 和 List 相對的Views
     */
    public List<Map<View, List<FilterFuncView>>> getBlockViews(MapSearchFilterView.FilterFuncGroup group) {
        // Returns null for a group with no registered blocks, and callers treat null and an empty
        // list the same.
        return (blockViews != null && blockViews.containsKey(group)) ? blockViews.get(group) : null;
    }

    public final List<ItemSearchOptionDetail2> toDetailList(ForeignCollection<ItemSearchOptionDetail2> details) {
        // Copies the foreign collection into a new ArrayList, so ItemFilter and FilterFuncView
        // work on a plain list.
        List<ItemSearchOptionDetail2> list = new ArrayList<>();
        list.addAll(details);
        return list;
    }

    public final Set<String> getConditionSet(MapSearchFilterView.FilterFunc func) {
        // The set is keyed by the enum constant's name. An empty set is put into the condition map
        // on first request, and the set found under that key is returned.
        Map<String, Set<String>> condition = searchCondition.getCondition();
        final String key = func.name();
        if (!condition.containsKey(key))
            condition.put(key, new HashSet<String>());
        return condition.get(key);
    }

    public final void onBlocksChanged() {

    }

    public int getGroupHeight(MapSearchFilterView.FilterFuncGroup group) {
        // Sums getHeight of every block container in the group, which is 0 for an unknown group.
        // Heights are layout results, so before the first layout pass they read 0.
        int heightSum = 0;
        List<Map<View, List<FilterFuncView>>> blockViews = getBlockViews(group);
        if (blockViews == null)
            return 0;
        for (Map<View, List<FilterFuncView>> map : blockViews) {
            for (View view : map.keySet()) {
                heightSum += view.getHeight();
            }
        }
        return heightSum;
    }

    /**
     * 依據各函數的選單內容, 生成相對的Function Block View.
     *
     * @param spec       函数群組與其區塊
     * @param allOptions 各區塊的選項資料, 格式為<Block, <Function, Option>>
     * @param condition  檢索條件
     */
    public void buildBlocks(MapSearchFilterView.FilterGroupSpec spec, Map<MapSearchFilterView.FilterFuncBlock, Map<MapSearchFilterView.FilterFunc, ItemSearchOption2>> allOptions, ItemSearchCondition condition, FilterHost host) {
        // The remaining parameters are stored before the loop because the create methods read
        // searchCondition and host while building.
        currentGroup = spec.group; // 暫存目前函数群組
        List<MapSearchFilterView.FilterBlockEntry> blocks = spec.entries; // 對照到目前函数群組的所有區塊
        searchCondition = condition; // 檢索條件
        optionsByBlock = allOptions; // 各區塊的特徵函数選項內容
        this.host = host;
        List<View> blockViews = new ArrayList<>();
        for (MapSearchFilterView.FilterBlockEntry block : blocks) {
            // Each entry's option map is looked up by its block key, and the group decides which
            // builder receives it.
            Map<MapSearchFilterView.FilterFunc, ItemSearchOption2> blockOption = allOptions.get(block.block); // 以block資料, 找出相對的option 集合
            View view = null;
            switch (currentGroup) {
                case cityArea:
                    view = createCityAreaBlock(currentGroup, block, blockOption);
                    break;
                case houseType:
                    view = createHouseTypeBlock(currentGroup, block, blockOption);
                    break;
                case price:
                    view = createPriceBlock(currentGroup, block, blockOption);
                    break;
                case more:
                    // The "more" group uses the single-function builder, so each of its entries
                    // becomes one FilterFuncView.
                    view = createSingleFuncBlock(currentGroup, block, blockOption);
                    break;
                default:
                    break;
            }
            // A null view is skipped. createSingleFuncBlock returns null when its option is
            // missing, and the default case also leaves the view null.
            if (view != null) {
                addView(view);
                updateTitleText();
            }
        }
    }

    /**
     * Builds a vertical container: a toggle bar (cityLabel on the left, the hidden "修改縣市" label on
     * the right) above a two-page pager. Page 0 shows zipCodeView and page 1 shows cityView. The
     * container is registered with the list [zipCodeView, cityView], an order every cityArea
     * reader depends on.
     */
    public final View createCityAreaBlock(MapSearchFilterView.FilterFuncGroup currentGroup, MapSearchFilterView.FilterBlockEntry block, Map<MapSearchFilterView.FilterFunc, ItemSearchOption2> blockOption) {
        MapSearchFilterView.FilterFuncBlock funcBlock = block.block;
        MapSearchFilterView.FilterBlockEntry.FilterFuncSpec zipSpec = block.mainSpec; // 郵遞區號
        MapSearchFilterView.FilterBlockEntry.FilterFuncSpec citySpec = block.subSpec; // 行政區
        final FilterFuncView zipCodeView = new FilterFuncView(context), cityView = new FilterFuncView(context); // 郵遞區号, 行政區
        final HeightFitViewPager areaShow = new HeightFitViewPager(context);

        // cityView is bound first because zipCodeView receives it as its linked view in the next
        // call.
        cityView.injectDataAndBind(citySpec, toDetailList(blockOption.get(citySpec.func).getDetails()), getConditionSet(citySpec.func), null, new FilterFuncView.DefaultFilterCallback() {
            @Override
            public Activity getActivity() {
                return host.getActivity();
            }

            @Override
            public void onOptionsUpdated() {
                self.requestLayout();
                host.onContentChanged();
            }

            @Override
            public void onSelectionChanged() {
                self.refreshGroupState(currentGroup);
            }
        });

        // The fourth argument links cityView to this view, and getParentFilterView defers to the
        // host's sub view.
        zipCodeView.injectDataAndBind(zipSpec, toDetailList(blockOption.get(zipSpec.func).getDetails()), getConditionSet(zipSpec.func), cityView, new FilterFuncView.FilterCallback() {
            @Override
            public Activity getActivity() {
                return host.getActivity();
            }

            @Override
            public FilterFuncView getParentFilterView() {
                return host.getSubView();
            }

            @Override
            public void onOptionsUpdated() {
                self.requestLayout();
                host.onContentChanged();
            }

            @Override
            public void onSelectionChanged() {
                self.refreshGroupState(currentGroup);
            }

            @Override
            public void onSelectionCleared() {
                // When the zip selection is cleared, the pager moves to the city page.
                areaShow.setCurrentItem(1);
            }
        });

        final LinearLayout areaLinear = new LinearLayout(context);
        areaLinear.setOrientation(LinearLayout.VERTICAL);
        areaLinear.setLayoutParams(newMatchParams());

        // area toggle bar
        RelativeLayout areaToggle = new RelativeLayout(context);
        areaToggle.setLayoutParams(newMatchParams());
        final TextView cityLabel = new TextView(context), zipCodeLabel = new TextView(context);

        // The zip label sits at the right edge, vertically centred. cityLabel gets no rules, so it
        // stays at the top left.
        RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        reParams.addRule(RelativeLayout.CENTER_VERTICAL);
        zipCodeLabel.setText("修改縣市");
        zipCodeLabel.setTextColor(textColor);
        zipCodeLabel.setLayoutParams(reParams);
        zipCodeLabel.setVisibility(GONE); // 預設在郵遞區號頁, 不用修改縣市.

        zipCodeLabel.setOnClickListener(new OnClickListener() { // click here to switch back to the zip code panel.
            @Override
            public void onClick(View v) {
                areaShow.setCurrentItem(0); // click 修改縣市, 就切換回郵遞區號的畫面.
            }
        });

        // 點擊切換 郵遞區號/縣市 頁面.
        cityLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // item will switch between true/false.
                areaShow.setCurrentItem((areaShow.getCurrentItem() == 0) ? 1 : 0);
            }
        });

        cityLabel.setTextColor(textColor);
        areaToggle.addView(cityLabel);
        areaToggle.addView(zipCodeLabel);
        areaLinear.addView(areaToggle);
        // The icon starts in its page-0 state, matching the pager's initial page.
        updateToggleIcon(cityLabel, true);

        areaShow.setLayoutParams(newMatchParams());

        // The page object is the FilterFuncView itself, so isViewFromObject can compare by
        // identity. instantiateItem re-adds the same instance each time, so a page removed by
        // destroyItem returns with its state.
        areaShow.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                return (o == view);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View destroy = (View) object;
                container.removeView(destroy);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FilterFuncView observerCurrent = null;
                switch (position) {
                    case 0:
                        observerCurrent = zipCodeView;
                        break;
                    // Any position other than 0 maps to cityView. With getCount at 2, that only
                    // happens for position 1.
                    default:
                        observerCurrent = cityView;
                        break;
                }
                container.addView(observerCurrent);
                return observerCurrent;
            }
        });

        // On each page change, requestLayout makes HeightFitViewPager re-measure to the new page's
        // height. The icon is swapped, and the "修改縣市" label is shown only on page 1.
        areaShow.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                areaShow.requestLayout();
                updateToggleIcon(cityLabel, position == 0);
                zipCodeLabel.setVisibility(position == 0 ? GONE : VISIBLE);
            }
        });

        areaLinear.addView(areaShow);
        // The anonymous ArrayList fixes the order: zip first, then city.
        addBlockViews(currentGroup, areaLinear, new ArrayList<FilterFuncView>() {
            {
                add(zipCodeView);
                add(cityView);
            }
        });
        return areaLinear;
    }

    /**
     * Builds one FilterFuncView that is its own block. For the feature function the options are
     * first filtered by usecodes, and the view becomes currentMainView with the unfiltered list,
     * so updateSelection can re-filter later. The size function is bound with injectCountData and
     * the whole searchCondition instead of one condition set.
     */
    public final View createSingleFuncBlock(MapSearchFilterView.FilterFuncGroup currentGroup, MapSearchFilterView.FilterBlockEntry block, Map<MapSearchFilterView.FilterFunc, ItemSearchOption2> blockOption) {
        MapSearchFilterView.FilterFuncBlock funcBlock = block.block;
        MapSearchFilterView.FilterBlockEntry.FilterFuncSpec funcSpec = block.mainSpec;

        final FilterFuncView funcBlockView = new FilterFuncView(context);
        // priceView is assigned before the null check below, so it points at this view even when
        // the method returns null.
        priceView = funcBlockView;

        ItemSearchOption2 itemSearchOption = blockOption.get(funcSpec.func);
        // With no option for the function, nothing is registered and buildBlocks skips the block.
        if (itemSearchOption == null)
            return null;
        List<ItemSearchOptionDetail2> allDetails = toDetailList(itemSearchOption.getDetails());
        List<ItemSearchOptionDetail2> details = allDetails;
        if (funcSpec.func == MapSearchFilterView.FilterFunc.feature) {
            details = ItemFilter.filterByUsecodes(allDetails, searchCondition.getCondition());
        }
        FilterFuncView.DefaultFilterCallback callback = new FilterFuncView.DefaultFilterCallback() {
            @Override
            public Activity getActivity() {
                return host.getActivity();
            }

            @Override
            public void onOptionsUpdated() {
                self.requestLayout();
                host.onContentChanged();
            }

            @Override
            public void onSelectionChanged() {
                refreshGroupState(currentGroup); // 異動類型選擇時, 重新刷新
            }
        };
        if (funcSpec.func == MapSearchFilterView.FilterFunc.size) {
            funcBlockView.injectCountData(funcSpec, details, searchCondition, null, callback);
        } else {
            funcBlockView.injectDataAndBind(funcSpec, details, getConditionSet(funcSpec.func), null, callback);
        }

        if (funcSpec.func == MapSearchFilterView.FilterFunc.feature) {
            setCurrentFilter(funcBlockView, funcSpec, allDetails);
        }

        // The block container and its only function view are the same object.
        registerBlock(currentGroup, funcBlockView, funcBlockView); // 此Filter特別之處: 只有單層

        return funcBlockView;
    }


    public final View createPriceBlock(MapSearchFilterView.FilterFuncGroup currentGroup, MapSearchFilterView.FilterBlockEntry block, Map<MapSearchFilterView.FilterFunc, ItemSearchOption2> blockOption) {
        MapSearchFilterView.FilterFuncBlock funcBlock = block.block;
        MapSearchFilterView.FilterBlockEntry.FilterFuncSpec mainFunc = block.mainSpec;

        final FilterFuncView mainView = new FilterFuncView(context);
        // The price view is kept in priceView, which getPriceView returns.
        priceView = mainView;
        mainView.injectDataAndBind(mainFunc, toDetailList(blockOption.get(mainFunc.func).getDetails()), getConditionSet(mainFunc.func), null, new FilterFuncView.DefaultFilterCallback() {
            @Override
            public Activity getActivity() {
                return host.getActivity();
            }

            @Override
            public void onOptionsUpdated() {
                self.requestLayout();
                host.onContentChanged();
            }

            @Override
            public void onSelectionChanged() {
                refreshGroupState(currentGroup); // 異動type選單時.
            }
        });
        // A single-level block, so the container and the function view are the same object.
        registerBlock(currentGroup, mainView, mainView); // 此Filter特別之處: 只有單層
        return mainView;
    }

    public final View createHouseTypeBlock(MapSearchFilterView.FilterFuncGroup currentGroup, MapSearchFilterView.FilterBlockEntry block, Map<MapSearchFilterView.FilterFunc, ItemSearchOption2> blockOption) {
        MapSearchFilterView.FilterFuncBlock funcBlock = block.block;
        // mainSpec and subSpec supply the two levels of the house-type menu.
        MapSearchFilterView.FilterBlockEntry.FilterFuncSpec mainFunc = block.mainSpec, subFunc = block.subSpec; // subFunc 可能為 null, 此時只有主選單.
        final FilterFuncView mainView = new FilterFuncView(context);
        // When subFunc is null, the block has only the main menu and registers one view.
        final FilterFuncView subView = subFunc == null ? null : new FilterFuncView(context);
        // The sub view is bound before the main view because the main view receives it as its
        // linked view.
        if (subView != null)
            subView.injectDataAndBind(subFunc, toDetailList(blockOption.get(subFunc.func).getDetails()), getConditionSet(subFunc.func), null, new FilterFuncView.DefaultFilterCallback() {
                @Override
                public Activity getActivity() {
                    return host.getActivity();
                }

                @Override
                public void onOptionsUpdated() {
                    self.requestLayout();
                    host.onContentChanged();
                }

                @Override
                public void onSelectionChanged() {
                    refreshGroupState(currentGroup); // 異動類型選單時.
                }
            });
        mainView.injectDataAndBind(mainFunc, toDetailList(blockOption.get(mainFunc.func).getDetails()), getConditionSet(mainFunc.func), subView, new FilterFuncView.DefaultFilterCallback() {
            @Override
            public Activity getActivity() {
                return host.getActivity();
            }

            @Override
            public void onOptionsUpdated() {
                self.requestLayout();
                host.onContentChanged();
            }

            @Override
            public void onSelectionChanged() {
                refreshGroupState(currentGroup); // 異動type選單時.
            }
        });

        LinearLayout typeLinear = new LinearLayout(context);
        typeLinear.setOrientation(LinearLayout.VERTICAL);
        typeLinear.setLayoutParams(newMatchParams());

        typeLinear.addView(mainView);
        if (subView != null)
            typeLinear.addView(subView);
        // Registers [mainView, subView], or only [mainView] when there is no sub menu, under the
        // group.
        registerBlockViews(currentGroup, typeLinear, mainView, subView);
        return typeLinear;
    }

    public final void updateToggleIcon(final TextView cityLabel, final boolean cityPage) {
        // toggle_switch is used for page 0 and toggle_switch2 otherwise. The drawable is wrapped
        // before tinting with textColor in SRC_IN mode.
        Drawable drawable = ContextCompat.getDrawable(context, cityPage ? R.drawable.toggle_switch : R.drawable.toggle_switch2);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, textColor);
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        }
        // If the resource lookup returned null, the right compound drawable is cleared.
        cityLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // The padding is 3 dp on page 0 (0 + 3) and 5 dp on page 1 (2 + 3).
        int padding = cityPage ? 0 : 2;
        padding += 3; // 增加右邊箭頭長度, 當成統一向右挪移的補正值.
        cityLabel.setCompoundDrawablePadding(ViewUtils.dpToPx(context, padding)); // 右移一點.
    }

    public final LinearLayout.LayoutParams newMatchParams() {
        // Both width and height are MATCH_PARENT.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public final void registerBlock(MapSearchFilterView.FilterFuncGroup currentGroup, final View block, final FilterFuncView funcBlockView) {
        // Shortcut for a block with a single function view.
        registerBlockViews(currentGroup, block, funcBlockView, null);
    }

    public final void registerBlockViews(MapSearchFilterView.FilterFuncGroup currentGroup, final View block, final FilterFuncView funcBlockView, final FilterFuncView funcBlockView2) {
        // The list holds one or two views; a null second view is left out rather than stored.
        addBlockViews(currentGroup, block, new ArrayList<FilterFuncView>() {
            {
                add(funcBlockView);
                if (funcBlockView2 != null)
                    add(funcBlockView2);
            }
        });
    }

    public final void addBlockViews(final MapSearchFilterView.FilterFuncGroup group, final View blockView, List<FilterFuncView> funcViews) {
        // The field is initialised at declaration, so this guard only matters if it is later set
        // to null.
        if (blockViews == null)
            return;
        // Touches on the block go to the keyboard-hiding listener, which needs host already set.
        blockView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(host.getActivity()));
        // Wraps the block in a single-entry map, the shape all readers of blockViews expect.
        final Map<View, List<FilterFuncView>> blockMap = new HashMap<View, List<FilterFuncView>>() {
            {
                put(blockView, funcViews);
            }
        };

        // The block is appended to the group's list, which is created on the group's first block.
        if (blockViews.containsKey(group)) {
            List<Map<View, List<FilterFuncView>>> blockViews = this.blockViews.get(group);
            blockViews.add(blockMap);
        } else {
            this.blockViews.put(group, new ArrayList<Map<View, List<FilterFuncView>>>() {
                {
                    add(blockMap);
                }
            });
        }
        onBlocksChanged();
    }

    /**
     * search keyword填選單內容時, 刷新選單區域
     *
     * @param city
     * @param zipCode
     */
    public boolean applyKeywordFilter(String city, String zipCode) {
        // Works only while cityArea is the current group and its block exists. Both the zip and
        // city views are asked to match the keyword values. The label is refreshed and true
        // returned if either view selected something.
        if (currentGroup != MapSearchFilterView.FilterFuncGroup.cityArea)
            return false;
        List<Map<View, List<FilterFuncView>>> blockViews = this.blockViews.get(currentGroup);
        blockViews = getBlockViews(currentGroup);
        if (blockViews == null || blockViews.isEmpty()) {
            return false;
        }
        Map.Entry<View, List<FilterFuncView>> entry = blockViews.get(0).entrySet().iterator().next();
        LinearLayout areaShow = (LinearLayout) entry.getKey(); // 此 View 由 createCityAreaBlock()回傳
        List<FilterFuncView> views = entry.getValue();
        FilterFuncView zipView = views.get(0), cityView = views.get(1);
        // Both selections run before the OR test, so the city view is always tried even when the
        // zip view already matched.
        boolean selZip = zipView.selectCityOrZip(city, zipCode);
        boolean selCity = cityView.selectCityOrZip(city, zipCode);
        if (selZip || selCity) {
            updateTitleText();
            return true;
        }
        return false;
    }

    /**
     * Makes the requested group's blocks visible and refreshes every function view's grid in them.
     * Blocks of every other group are set GONE but keep their selections. An unknown group
     * therefore hides everything.
     */
    public void showGroup(MapSearchFilterView.FilterFuncGroup group) {
        onBlocksChanged();
        if (blockViews == null)
            return;
        if (blockViews.containsKey(group)) {
            List<Map<View, List<FilterFuncView>>> blockViews = this.blockViews.get(group);
            for (Map<View, List<FilterFuncView>> views : blockViews) {
                for (final View view : views.keySet()) {

                    view.setVisibility(View.VISIBLE);

                    if (group == MapSearchFilterView.FilterFuncGroup.cityArea) {
                        // Runs 50 ms later on this view's message queue and reads searchCondition
                        // at that moment, not when posted. It picks page 1 when the zipcode set
                        // exists, is non-empty and its first element is not "0"; otherwise page 0.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout linear = (LinearLayout) view;
                                String zKey = MapSearchFilterView.FilterFunc.zipcode.name();
                                ItemSearchCondition condition = searchCondition;
                                Map<String, Set<String>> conditionMap;
                                Set<String> zipSet;
                                // 條件中已有郵遞區號(非 "0")時, 切換到第二頁.
                                final boolean isZip = condition != null
                                        && (conditionMap = condition.getCondition()).containsKey(zKey)
                                        && (zipSet = conditionMap.get(zKey)) != null
                                        && !zipSet.isEmpty()
                                        && !zipSet.iterator().next().equals("0");

                                // Child 1 of the area container is the pager, as built in
                                // createCityAreaBlock.
                                HeightFitViewPager switchPage = (HeightFitViewPager) linear.getChildAt(1); // pager
                                switchPage.setCurrentItem(isZip ? 1 : 0);

                            }
                        }, 50);
                    }
                    // Each block container maps to its own function views, and each of them gets
                    // refreshGrid.
                    List<FilterFuncView> funcViews = views.get(view);
                    for (FilterFuncView filterFuncView : funcViews) {
                        filterFuncView.refreshGrid();
                    }
                }
            }
        }
        // Walks every registered group and skips only the one just shown.
        for (MapSearchFilterView.FilterFuncGroup otherGroup : blockViews.keySet()) {
            if (otherGroup == group)
                continue; // skip target
            List<Map<View, List<FilterFuncView>>> blockViews = this.blockViews.get(otherGroup);
            for (Map<View, List<FilterFuncView>> views : blockViews) {
                for (View view : views.keySet()) {
                    view.setVisibility(View.GONE); // 其他group, 不要顯示(保留原選項及狀態)
                }
            }
        }
    }

    /**
     * True only after setCurrentFilter has run, which happens only for a feature block.
     */
    public boolean hasSubView() {
        return currentMainView != null;
    }

    /**
     * 高度會跟著 child resize. 以避免 child收合變動, 造成viewer 遮蓋view.
     */
    public class HeightFitViewPager extends BaseViewPager {
        /**
         * Declared as an inner class so its onMeasure can reach the enclosing host.
         */
        public HeightFitViewPager(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //we only need to calculate and set the size of current item.
            int height = 0;

            // Only the child whose index equals the current page number is measured, with
            // unbounded height. That height becomes the exact height passed to ViewPager. If no
            // child sits at that index, the height stays 0.
            int current = getCurrentItem();

            for (int i = 0; i < getChildCount(); i++) {
                if (i == current) {
                    View child = getChildAt(i);
                    // The width spec is kept and the height is unspecified, so the child reports
                    // its full content height.
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int h = child.getMeasuredHeight();
                    if (h > height) height = h;
                    // Reported to the host each time the current child is measured, so the host
                    // hears about every height change during layout.
                    host.onBlockChanged();
                }
            }

            // 以目前頁面量得的高度作為固定高度.
            int measureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, measureSpec);
        }
    }
}
