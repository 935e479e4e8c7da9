/*
 * A LinearLayout widget that shows one search-filter block as a grid of selectable options, with
 * two optional numeric range inputs and, for the size function, two category tabs. Data enters
 * through injectDataAndBind or injectCountData. Both lead to injectData, which removes
 * input-format specs and category data from the option list and stores the selection set. It also
 * binds the title, the clear button and the input watchers. The adapter paints each cell from
 * displayOptions, selectedDatas, selectedOptions and selectedValues. Cell clicks go through
 * addSelection, deselectOption or resetSelection and end in notifySelectionChanged, which passes
 * the first selected option to a linked view's setParentOption and reports to the FilterCallback.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;
import com.zennotia.mobile.data.NullItemSearchOptionDetail2;
import com.zennotia.mobile.ui.MapSearchFilterView.FilterBlockEntry;
import com.zennotia.mobile.ui.MapSearchFilterView.FilterFunc;
import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import androidx.core.content.ContextCompat;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterFuncView extends LinearLayout {

    /**
     * Used for the debug traces in the adapter's last-cell handling and in hasCustomInputValue.
     */
    private final Logger logger = LoggerFactory.getLogger(FilterFuncView.class);

    private TextView titleView;
    private TextView clearButton;
    private RelativeLayout rowContainer;
    private GridView gridView;
    private View clearContainer;
    /**
     * The two range inputs; getCustomInputData joins their texts as "first,second" to form a
     * custom selection value.
     */
    private FormEditText firstInput;
    private FormEditText secondInput;
    private TextView firstHintLabel;
    private TextView secondHintLabel;
    private OptionAdapter adapter;
    /**
     * Cached from getContext() in initViews and used for inflation, drawables and dp conversion.
     */
    private Context context;

    /**
     * clicked 狀態顏色
     */
    private final int selectedColor = MapSearchFilterView.selectedTextColor;

    /**
     * 預設狀態顏色
     */
    private final int unselectedColor = MapSearchFilterView.defaultTextColor;

    /**
     * 自身參照
     */
    private FilterFuncView parentView;

    /**
     * 選項數量
     */
    private Map<String, String> optionCounts;

    /**
     * 判斷是否有設置選項數量
     */
    private boolean optionCountsSet = false;

    /**
     * 整個區塊資料
     */
    private FilterBlockEntry.FilterFuncSpec filterBlock;

    /**
     * 螢幕顯示的選單資料
     */
    private List<ItemSearchOptionDetail2> displayOptions = new ArrayList<>();

    /**
     * 整個選單資料包含群組代號 對照顯示的資料
     */
    private List<ItemSearchOptionDetail2> allOptions = new ArrayList<>();

    /**
     * 實際被選取的數據
     */
    private Set<String> selectedDatas = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 暫存自訂數值, 重整選取時還原至 {@link #selectedDatas}
     */
    private Set<String> selectedValues = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 目前被選取的選項資料
     */
    private List<ItemSearchOptionDetail2> selectedOptions =
            Collections.synchronizedList(new ArrayList<ItemSearchOptionDetail2>());

    /**
     * 上層選單選取的選項
     */
    private ItemSearchOptionDetail2 selectedGroup;

    /**
     * 回調介面
     */
    private FilterCallback callback;

    /**
     * 依本選單選取結果連動更新的選單視圖
     */
    private FilterFuncView parentFilterView;

    /**
     * Value of the "none" option. hasNoneOption looks for it among displayed options, and it is
     * put back into the selection when nothing else is chosen.
     */
    private final String emptyValue = "0";

    /**
     * 自訂輸入框是否已設定
     */
    private boolean filterInitialized = false;

    /**
     * 上層選項是否有改變
     */
    boolean groupChanged;

    /**
     * 標記輸入焦點有無在自訂輸入框上
     */
    boolean inputFocused;

    /**
     * Guards writes to inputFocused from the shared focus listener.
     */
    private final Object lock = new Object();

    /**
     * 任一選單項目被點擊
     */
    private boolean anyOptionSelected;

    /**
     * Kept as a field so performDefaultClick can click the first category tab again.
     */
    private TextView firstTabView;

    private boolean enabled = true;

    public FilterFuncView(Context context) {
        this(context, null);
    }

    public FilterFuncView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterFuncView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Only this constructor calls initViews; the shorter ones delegate here with null attributes
     * and zero styles.
     */
    public FilterFuncView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        this.context = getContext();
        this.parentView = this;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout, so the findViewById calls below search them.
        inflater.inflate(R.layout.auto_regroup_map_search_filter_view, this);

        rowContainer = (RelativeLayout) findViewById(R.id.rowLayoutRoot);
        titleView = (TextView) findViewById(R.id.tvTitle);
        clearButton = (TextView) findViewById(R.id.search_menu_reset_button);
        clearContainer = findViewById(R.id.field_size_clear_layout);
        firstInput = (FormEditText) findViewById(R.id.number_input_first);
        secondInput = (FormEditText) findViewById(R.id.number_input_second);
        firstHintLabel = (TextView) findViewById(R.id.field_size_min_title);
        secondHintLabel = (TextView) findViewById(R.id.field_size_max_title);


        gridView = (GridView) findViewById(R.id.gridView);
        // The adapter reads displayOptions, which starts as an empty list, so the grid shows
        // nothing until data is injected.
        adapter = new OptionAdapter(this.context);
        gridView.setAdapter(adapter);
    }

    /**
     * 依選項數量重新繪製指定欄位, 此方法限定坪數
     */
    public void injectCountData(final FilterBlockEntry.FilterFuncSpec displayData, List<ItemSearchOptionDetail2> data,
                                final ItemSearchCondition selected,
                                final FilterFuncView filterFuncView,
                                final FilterCallback callback) {
        // Only the size function has category tabs; other functions are expected to go through
        // injectDataAndBind.
        if (displayData.func != FilterFunc.size) {
            throw new RuntimeException("只限坪數功能呼叫, 其他請呼叫 {@link #injectData(MapSearchFilterView.FilterMenuFuncBlock.FilterMenuFunc, List, Set, MapSearchFilterFuncView, Handler)}");
        }

        // Must be set before parseOptionCounts, because tryParseOptionCounts checks
        // filterBlock.func.
        filterBlock = displayData;

        // Yields null when no option named "坪數" is found, which leads to the hidden branch below.
        final List<Map<String, String>> optionCountSelections = parseOptionCounts(data);

        // 沒有指定資料或只有一筆選單, 不需要呈現, 改為隱藏
        if (optionCountSelections == null || optionCountSelections.size() < 2) {
            // Two tabs are built from the first two entries, so fewer than two categories hide the
            // whole block.
            setVisibility(GONE);
            return;
        }

        // Marks tab mode: bindFilterBlock then hides the title, and injectDataAndBind no longer
        // rejects the size function.
        this.getDisplayOptions = true;

        // 準備分類name
        final String key1, key2;
        final String funcName1, funcName2;
        Map<String, String> item1 = optionCountSelections.get(0);
        Map<String, String> item2 = optionCountSelections.get(1);

        // Each map is read for its first entry only: the key names the condition set and the value
        // is the tab label, e.g. [{"a":"X"},{"b":"Y"}] gives key1 "a" with label "X" and key2 "b"
        // with label "Y".
        key1 = item1.keySet().iterator().next();
        funcName1 = item1.values().iterator().next();

        key2 = item2.keySet().iterator().next();
        funcName2 = item2.values().iterator().next();

        // 處理key不存在的情況
        for (String key : new String[]{key1, key2}) {
            // Missing or null condition entries get an empty synchronized set, so the casts and
            // the tab handlers below always work on a real set.
            if (!selected.getCondition().containsKey(key) || selected.getCondition().get(key) == null) {
                selected.getCondition().put(key, Collections.synchronizedSet(new HashSet<String>()));
            }
        }

        // Unchecked cast; the condition map must hold Set<String> values under these keys.
        final Set<String> selectedDatas1 = (Set<String>) selected.getCondition().get(key1);
        final Set<String> selectedDatas2 = (Set<String>) selected.getCondition().get(key2);

        // 自訂按鈕群組調整
        boolean isDatas1EmptyOnInit = selectedDatas1.isEmpty();
        boolean isDatas2EmptyOnInit = selectedDatas2.isEmpty();

        final LinearLayout countCategoryButtonGroup = new LinearLayout(context);
        countCategoryButtonGroup.setOrientation(LinearLayout.HORIZONTAL);

        // FIXME 特別調整LAYOUT透過改程式的方式達成
        countCategoryButtonGroup.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView.setVisibility(GONE);

        firstTabView = new TextView(context);

        final TextView secondTabView = new TextView(context);

        int padding = ViewUtils.dpToPx(context, 5);
        LayoutParams countCategoryButtonParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        firstTabView.setLayoutParams(countCategoryButtonParam);
        firstTabView.setText(funcName1);
        firstTabView.setPadding(0, 0, 0, padding);
        firstTabView.setTypeface(null, Typeface.BOLD);

        countCategoryButtonParam.leftMargin = padding * 2;

        secondTabView.setLayoutParams(countCategoryButtonParam);
        secondTabView.setText(funcName2);
        secondTabView.setPadding(0, 0, 0, padding);
        secondTabView.setTypeface(null, Typeface.BOLD);

        countCategoryButtonGroup.addView(firstTabView);
        countCategoryButtonGroup.addView(secondTabView);

        rowContainer.addView(countCategoryButtonGroup);

        // The active color also marks tab state: each handler compares the tab's current text
        // color with it to see whether the tab is already active.
        final int activeColor = selectedColor;
        final int inactiveColor = Color.parseColor("#919191");

        final Set<String> parentSelections = parentView.selectedDatas;
        final Drawable selectedBackground = ContextCompat.getDrawable(context, R.drawable.search_menu_tab_selected);

        firstTabView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 判斷按鈕是否被按
                if (firstTabView.getCurrentTextColor() == activeColor) {
                    return;
                }

                // 調整FIRST TAB VIEW 狀態
                firstTabView.setTextColor(activeColor);
                ViewUtils.setBackgroundDrawable(firstTabView, selectedBackground);

                // 調整SECOND TAB VIEW 狀態
                ViewUtils.setBackgroundDrawable(secondTabView, null);
                secondTabView.setTextColor(inactiveColor);

                // Values move into the first category's set, so only the active tab's key holds a
                // selection; that set becomes this view's live selection through injectData.
                selectedDatas1.addAll(selectedDatas2);
                selectedDatas2.clear();

                // injectData stores the given callback and notifies once; the next line notifies
                // again through that stored callback.
                injectData(displayData, data, selectedDatas1, null, callback);
                FilterFuncView.this.callback.onSelectionChanged();
            }
        });

        secondTabView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判斷按鈕是否被按
                if (secondTabView.getCurrentTextColor() == activeColor) {
                    return;
                }

                // 調整SECOND TAB VIEW 狀態
                secondTabView.setTextColor(activeColor);
                ViewUtils.setBackgroundDrawable(secondTabView, selectedBackground);

                // 調整FIRST TAB VIEW 狀態
                ViewUtils.setBackgroundDrawable(firstTabView, null);
                firstTabView.setTextColor(inactiveColor);

                // Mirrors the first tab, and also clears this view's current selection set
                // (parentView is this view) before injectData switches to selectedDatas2.
                selectedDatas2.addAll(selectedDatas1);
                selectedDatas1.clear();
                parentView.selectedDatas.clear();

                injectData(displayData, data, selectedDatas2, null, callback);
            }
        });

        /* 調整初始狀態 */
        // 僅第二組有選取資料時選取第二頁籤, 其餘選取第一頁籤
        if (isDatas1EmptyOnInit && !isDatas2EmptyOnInit) {
            // performClick runs the listener synchronously, so this initial click is what first
            // calls injectData for the size block.
            secondTabView.performClick();
        } else {
            firstTabView.performClick();
        }

    }

    /**
     * Public entry for recomputing the grid height from the current displayOptions.
     */
    public void refreshGrid() {
        updateGridHeight();
    }

    /**
     * 依整體資料重新繪製
     *
     * @see #injectCountData
     * @see #injectDataAndBind
     */
    private void injectData(final FilterBlockEntry.FilterFuncSpec funcView,
                            List<ItemSearchOptionDetail2> data,
                            final Set<String> selected,
                            final FilterFuncView parentFilterView,
                            final FilterCallback callback) {
        // Stored first because getGridViewNumColumns and filterDisplayOptions both read
        // filterBlock.func.
        this.filterBlock = funcView;

        gridView.setNumColumns(getGridViewNumColumns());

        this.callback = callback;
        // Along the way this configures the range inputs once and refreshes parsedOptionCounts;
        // spec and category entries are left out of the result.
        List<ItemSearchOptionDetail2> options = filterDisplayOptions(data);

        // An empty selection gets the none value when the function has a none option, so that cell
        // shows as selected. The caller's set is changed here.
        if (selected.isEmpty() && funcView.func.hasNoneOption) {
            selected.add(emptyValue);
        }

        // The synchronized wrapper is backed by the caller's set, so every later add or clear is
        // written through to it (for the size tabs, the ItemSearchCondition entry).
        this.selectedDatas = Collections.synchronizedSet(selected);
        // Both fields point to the same list until setParentOption narrows displayOptions to one
        // group.
        this.allOptions = options;
        this.displayOptions = options;
        this.parentFilterView = parentFilterView;
        // rebuildSelected appends without clearing; containsValue keeps it from adding the same
        // value twice.
        rebuildSelected();

        bindFilterBlock();
        adapter.notifyDataSetChanged();
        this.callback.onSelectionChanged();
    }

    /**
     * 解析選單數值, 資料結構為
     * <pre>
     * [{key: 名稱}, {key2: 名稱}]
     * </pre>
     *
     * @return keys -> [key, key2]
     */
    private List<Map<String, String>> parseOptionCounts(List<ItemSearchOptionDetail2> optionDetailList) {
        // Stops at the first option that parses. If none parses, the field keeps whatever it held
        // before, which is null on first use.
        for (ItemSearchOptionDetail2 detail : optionDetailList) {
            if (tryParseOptionCounts(detail)) {
                break;
            }
        }

        return parsedOptionCounts;
    }

    /**
     * Filled by tryParseOptionCounts, which filterDisplayOptions also calls for every option.
     */
    private List<Map<String, String>> parsedOptionCounts;

    /**
     * Only a size-function option named "坪數" is parsed, its value read as a JSON list of
     * single-entry maps; true tells filterDisplayOptions to leave it out of the grid.
     */
    private boolean tryParseOptionCounts(ItemSearchOptionDetail2 detail) {
        Gson gson;
        if (filterBlock.func == FilterFunc.size) {
            if (detail.getName().equals("坪數")) {
                gson = new Gson();
                parsedOptionCounts = gson.fromJson(detail.getValue(), new TypeToken<List<Map<String, String>>>() {
                }.getType());
                return true;
            }
        }
        return false;
    }

    /**
     * 是否以分類頁籤顯示, 此時不顯示欄位標題
     */
    boolean getDisplayOptions;

    /**
     * 目前綁定在自訂輸入框上的監聽
     */
    private TextWatcher inputWatcher;

    /**
     * 顯示欄位標題, 重設與輸入框
     */
    private void bindFilterBlock() {
        final FilterFunc func = filterBlock.func;
        FilterBlockEntry.FilterFuncSpec.FilterMenuItem item = filterBlock.menuItem;

        // 預設的清空標題與按鈕
        clearContainer.setVisibility(item == null ? GONE : VISIBLE);
        clearButton.setVisibility(func.hasClearButton ? VISIBLE : GONE);
        // resetSelection(true) clears the inputs and the selection, then restores the none option
        // if one is displayed. A selection that is already only the none value is left as is.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelection(true);
            }
        });

        if (item != null) {
            TextWatcher watcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 輸入焦點不在自訂輸入框, 手動觸發事件
                    if (!inputFocused) {
                        callback.onSelectionChanged();
                        return;
                    }

                    // 先清除其餘選項後再處理自定項目
                    syncSelection(false);

                    // 手動變更時, 需更新selectedDatas
                    String result = getCustomInputData();
                    // Both inputs empty: syncSelection(true) puts the none value back when that
                    // option is displayed.
                    if (StringUtils.isEmpty(result)) {
                        syncSelection(true);
                        return;
                    }

                    // Adds the raw range, e.g. "10" and "" gives "10,". No cell has that value, so
                    // no cell becomes selected.
                    selectedDatas.add(result);
                    adapter.notifyDataSetChanged();

                    callback.onSelectionChanged();
                }
            };

            firstInput.setHint(String.format("%s", item.firstHint));
            secondInput.setHint(String.format("%s", item.secondHint, item.unit));
            firstHintLabel.setText(item.unit);
            secondHintLabel.setText(item.unit);
            // Removes the previous watcher before adding the new one, so one edit does not run the
            // handler twice.
            if (inputWatcher != null) {
                firstInput.removeTextChangedListener(inputWatcher);
                secondInput.removeTextChangedListener(inputWatcher);
            }
            inputWatcher = watcher;
            firstInput.addTextChangedListener(watcher);
            secondInput.addTextChangedListener(watcher);

            // 焦點變更監聽
            View.OnFocusChangeListener l = new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Both inputs share this listener. Moving focus from one input to the other
                    // fires false and then true, so the flag ends true.
                    synchronized (lock) {
                        inputFocused = hasFocus;
                    }
                }
            };
            firstInput.setOnFocusChangeListener(l);
            secondInput.setOnFocusChangeListener(l);
        }

        // In tab mode the tabs replace the title, so the title stays hidden.
        if (func.funcTitle != null && !getDisplayOptions) {
            titleView.setText(func.funcTitle);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Uses one flag for both "keep a none-only selection" and "restore the none value after
     * clearing".
     */
    private void syncSelection(boolean clearInput) {
        syncSelectionState(clearInput, clearInput);
    }

    private void syncSelectionState(boolean skipNoneCheck, boolean skipResetFirst) {
        // count tallies a non-empty data set, a non-empty option list and skipNoneCheck, one each.
        // It only decides whether to refresh, and with skipNoneCheck true it is always at least 1.
        int count = selectedDatas != null && !selectedDatas.isEmpty() ? 1 : 0;

        // 只選取預設值時不需重設
        if (skipNoneCheck && count > 0 && selectedDatas.size() == 1 && selectedDatas.contains(emptyValue)) {
            return;
        }

        count += selectedOptions == null || selectedOptions.isEmpty() ? 0 : 1;
        count += skipNoneCheck ? 1 : 0;

        // 重整選取資料
        reconcileSelection(skipResetFirst);
        // With skipNoneCheck false, only the linked views get the new parent option; there is no
        // adapter refresh or callback.
        notifySelectionChanged(skipNoneCheck && count > 0);
    }

    /**
     * 清除整個區塊內容值與自訂輸入資料
     */
    private void resetSelection(boolean clearInput) {
        clearCustomInput(false);
        syncSelection(clearInput);
    }

    /**
     * 調整選取資料
     *
     * @param skipResetCheck 是否恢復預設選取
     */
    private void reconcileSelection(boolean skipResetCheck) {
        // Read here but not used in this method.
        boolean hasCustomInput = filterBlock.func.hasCustomInput;
        // True only after a group change on a single-choice custom-input function whose first
        // selected value is not the none value. That value is stashed in selectedValues so it
        // survives the clear.
        boolean isTypeMatched = isCustomInputSelected();
        if (isTypeMatched) {
            selectedValues.add(selectedDatas.iterator().next());
        }

        selectedDatas.clear();
        selectedOptions.clear();

        // 有預設選項時恢復選取狀態
        if (hasNoneOption() && skipResetCheck) {

            // 恢復自訂選取
            if (isTypeMatched) {
                selectedDatas.add(selectedValues.iterator().next());
            } else {
                selectedDatas.add(emptyValue);
            }
        }

        // Re-links the restored value to its displayed option, if one has that value.
        rebuildSelected();

        // 自訂數值以 "~" 分隔時, 改以 "," 分隔
        if (selectedOptions.isEmpty() && hasNoneOption() && skipResetCheck &&
                isTypeMatched && !selectedDatas.isEmpty()) {
            String singleSelection = selectedDatas.iterator().next();
            if (singleSelection.indexOf("~") != -1) {
                selectedDatas.clear();
                selectedDatas.add(singleSelection.replaceAll("~", ","));
            }
        }
    }

    /**
     * 清空輸入
     */
    private void clearCustomInput(boolean requestFocus) {
        // Nothing to clear when the input row is hidden.
        if (clearContainer.getVisibility() != VISIBLE) {
            return;
        }

        // setText fires both the bindFilterBlock and configureInputs watchers before focus is
        // cleared.
        firstInput.setText("");
        secondInput.setText("");
        clearInputFocus();
    }

    /**
     * Hides the soft keyboard for this view's window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void clearInputFocus() {
        FormEditText[] editTexts = new FormEditText[]{firstInput, secondInput};
        for (FormEditText editText : editTexts) {
            editText.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Null only when both inputs are empty. Otherwise an empty side is kept, e.g. "" and "30" give
     * ",30".
     */
    private String getCustomInputData() {
        String firstValue = firstInput.getText().toString();
        String secondValue = secondInput.getText().toString();
        if (StringUtils.isEmpty(firstValue) && StringUtils.isEmpty(secondValue)) {
            return null;
        }
        return String.format("%s,%s", firstValue, secondValue);
    }

    /**
     * 轉Gridviewcolumn數目
     */
    private int getGridViewNumColumns() {
        if (filterBlock.func == FilterFunc.price) {
            return 2;
        }

        List<FilterFunc> multiOptionFuncList = Arrays.asList(
                FilterFunc.room, FilterFunc.size, FilterFunc.age, FilterFunc.floor, FilterFunc.agetype,
                FilterFunc.parking, FilterFunc.direction, FilterFunc.provider, FilterFunc.feature
        );

        if (multiOptionFuncList.contains(filterBlock.func)) {
            return 3;
        }

        return 4;
    }

    /**
     * 更新 GridView 的高度，使其正確容納所有項目。 換算公式如下：
     * <pre>
     * 列數 = ⌈ 項目數 ÷ 每列單元數 ⌉
     * 總高度 = ((每列高度 × 列數) + (間距 × (列數 - 1))) × 螢幕縮放比例
     * </pre>
     */
    private void updateGridHeight() {
        // 防呆機制
        if (gridView == null || displayOptions == null || displayOptions.isEmpty() ||
                adapter == null) {
            // Leaves the current height when there is nothing to measure.
            return;
        }

        // 取得 GridView 單列單元數
        int columns = getGridViewNumColumns();

        // dp to px for padding
        int minPadding = ViewUtils.dpToPx(context, 21);

        // 計算單元文字行的像素高度（預設大小 12.0f）
        int lineHeight = this.measureTextHeight(12.0f);
        // One cell's height is a 12sp text line plus 21dp of padding.
        int itemHeight = (int) Math.ceil(lineHeight + minPadding);

        // 取得行間距離
        int verticalSpacing = gridView.getVerticalSpacing();

        // 計算總項目數與總列數
        int totalItems = displayOptions.size();
        // Ceiling division, e.g. 7 options in 3 columns give 2 full rows plus 1 partial row, so 3
        // rows.
        int size = totalItems / columns;
        int endRow = totalItems % columns > 0 ? 1 : 0;
        int totalRows = size + endRow;

        float densityFactor = getDensityScale();

        // 計算總高度，計算方式：(每列高度 × 列數) + (間距 × (列數 - 1))
        int totalHeight = itemHeight * totalRows + (totalRows - 1) * verticalSpacing;
        int height = (int) Math.ceil(totalHeight * densityFactor);

        // 設置最終高度
        gridView.getLayoutParams().height = height;
    }

    /**
     * scaledDensity includes the user's font scale, so the value tracks how the 12sp cell text is
     * really drawn.
     */
    private float toScaledPixels(float spValue) {
        return spValue * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Uses a default-typeface Paint; bottom minus top spans the font's full vertical extent,
     * rounded up to whole pixels.
     */
    public int measureTextHeight(float spValue) {
        float textSize = toScaledPixels(spValue);

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
    }

    /**
     * 取得螢幕縮放比例
     *
     * @return 根據密度, 回傳縮放的比例值
     */
    private float getDensityScale() {
        int stepSize = 20; // 調整的階梯大小
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Averages the physical x and y dpi, then rounds up to a multiple of 20 for the base.
        float averageDensity = (metrics.xdpi + metrics.ydpi) / 2.0f;
        int baseDensity = (int) (Math.ceil(averageDensity / stepSize) * stepSize);
        // Example: xdpi = ydpi = 401 gives a base of 420. With densityDpi 480 (79 above 401) the
        // factor is 480/420 ≈ 1.14; with densityDpi 420 the difference is 19, so the factor is 1.
        return metrics.densityDpi - averageDensity > stepSize ? metrics.densityDpi / (float) baseDensity : 1;
    }

    /**
     * 依選取數值建立被選取的選項資料
     */
    private void rebuildSelected() {
        for (ItemSearchOptionDetail2 detail : displayOptions) {
            String value = detail.getValue();
            if (selectedDatas.contains(value) && !containsValue(value)) {
                selectedOptions.add(detail);
            }
        }
    }

    /**
     * 過濾Option item 將屬於指定群組的Option item列出
     *
     * @param parentOption 上層選單選項
     */
    private List<ItemSearchOptionDetail2> filterByGroup(ItemSearchOptionDetail2 parentOption) {
        // With no parent option the full list is returned, the same instance as allOptions.
        if (parentOption == null) {
            return allOptions;
        }

        String groupId = parentOption.getValue();
        List<ItemSearchOptionDetail2> result = new ArrayList<>();
        for (ItemSearchOptionDetail2 detail : this.allOptions) {
            // An option belongs to a group when its group id equals the parent option's value.
            if (detail.getGroupId().equals(groupId)) {
                result.add(detail);
            }
        }
        return result;
    }

    /**
     * GridView 選項 Adapter
     */
    private class OptionAdapter extends BaseAdapter {

        private Context context;

        /**
         * Matches the 12sp used by measureTextHeight in updateGridHeight.
         */
        private final int textSizeSp = 12;

        public OptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return displayOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return displayOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = null;
            // New cells get size, centering and 9dp vertical padding. Recycled cells keep those
            // settings and have their state set again below.
            if (convertView == null) {
                view = new TextView(FilterFuncView.this.context);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);

                view.setGravity(Gravity.CENTER);
                int minPadding = ViewUtils.dpToPx(FilterFuncView.this.context, 9);
                view.setPadding(0, minPadding, 0, minPadding);

                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                view = (TextView) convertView;
            }

            Object object = getItem(position);
            // The placeholder inserted into direction lists takes a grid slot but is hidden and
            // cannot be clicked.
            if (object instanceof NullItemSearchOptionDetail2) {
                view.setClickable(false);
                view.setVisibility(View.GONE);
                return view;
            }

            final ItemSearchOptionDetail2 detail = (ItemSearchOptionDetail2) object;
            final String value = detail.getValue();

            // Counts are shown only for values that have an entry, e.g. name "A" with count "15"
            // shows "A  (15)".
            boolean hasOptionCounts = optionCounts != null && optionCounts.keySet().contains(value);
            if (hasOptionCounts) {
                view.setText(String.format("%s  (%s)", detail.getName(), optionCounts.get(value)));
            } else {
                view.setText(detail.getName());
            }

            // 維護初始被選狀態, 剩餘則透過editText操作
            boolean isSelected = selectedDatas.contains(value);

            // 暫存的自訂數值與選項相符時, 改為選取該選項
            if (!isSelected) {
                String selectedFullData = selectedValues == null || selectedValues.isEmpty() ? null : selectedValues.iterator().next();
                if (!StringUtils.isEmpty(selectedFullData) && selectedFullData.indexOf(",") != -1) {
                    isSelected = value.equals(selectedFullData.replaceAll(",", "~"));
                    if (isSelected) {
                        selectedValues.clear();
                        clearCustomInput(false);
                        removeNoneOption();
                        selectedDatas.remove(selectedFullData);
                        selectedDatas.add(value);
                        selectedOptions.add(detail);
                        callback.onSelectionChanged();
                    }
                }
            }

            // Sticky OR across the cells bound in one pass; the notifyDataSetChanged override
            // below resets it.
            anyOptionSelected = anyOptionSelected ? anyOptionSelected : isSelected;

            view.setSelected(isSelected);

            view.setTextColor(isSelected ? selectedColor : unselectedColor);
            int drawableId = isSelected ? R.drawable.search_menu_normal_sel_v2 : R.drawable.search_menu_normal_v2;

            Drawable drawable = ContextCompat.getDrawable(FilterFuncView.this.context, drawableId);

            ViewUtils.setBackgroundDrawable(view, drawable);

            // No listener is set for a null or none function, so those grids cannot be clicked.
            if (filterBlock != null && filterBlock.func != null && filterBlock.func != FilterFunc.none) {
                final FilterFunc filterFunc = filterBlock.func;
                final boolean isSelectedViaFinal = isSelected;
                view.setOnClickListener(v -> {
                    try {
                        boolean isCity = filterBlock.func == FilterFunc.city;
                        boolean isEmptyValue = emptyValue.equals(value);

                        // 縣市選項的預設值不視為重設
                        boolean willResetSelections = isCity ? false : isEmptyValue;

                        // Selection state captured when the cell was bound, not read again at
                        // click time.
                        if (isSelectedViaFinal) {
                            // 已選取時取消選取
                            if (willResetSelections || isCity) {
                                return;
                            }
                            deselectOption(detail);
                        } else {
                            // Clicking an unselected none option clears everything and restores
                            // the none value.
                            if (willResetSelections) {
                                resetSelection(true);
                            } else {
                                // Multi-choice keeps other selections and only drops typed input.
                                // Single-choice clears an existing selection without restoring the
                                // none value.
                                if (filterFunc.multiple) {
                                    clearCustomInput(false);
                                } else if (!filterFunc.multiple && (!selectedDatas.isEmpty() || !selectedOptions.isEmpty())) {
                                    resetSelection(false);
                                }

                                // A real option replaces the none value.
                                if (!willResetSelections && hasNoneOption()) {
                                    removeNoneOption();
                                }

                                addSelection(detail);
                            }
                        }
                    } finally {
                        callback.onSelectionCleared();
                        hideKeyboard();
                    }
                });
            }

            // Last-cell work depends on anyOptionSelected having gathered the cells bound earlier
            // in the same pass.
            if (position == displayOptions.size() - 1) {
                if (groupChanged) {
                    // 上層選項變更後, 將暫存的自訂數值轉回選取資料
                    groupChanged = false;
                    if (!selectedValues.isEmpty() && !anyOptionSelected) {
                        String data = selectedValues.iterator().next();
                        selectedValues.clear();
                        // Only option-style stashes are converted: "10~20" becomes "10,20" and
                        // "10" becomes "10,". A stash that already has a comma is dropped.
                        if (data.indexOf(",") == -1) {
                            selectedDatas.clear();
                            String tempData = null;
                            String[] cut = data.split("~");
                            if (cut.length == 1) {
                                tempData = String.format("%s,", cut[0]);
                            } else if (cut.length > 1) {
                                tempData = String.format("%s,%s", cut[0], cut[1]);
                            }

                            if (!StringUtils.isEmpty(tempData)) {
                                selectedDatas.add(tempData);
                            }
                        }
                    }
                }

                // 恢復自訂輸入
                boolean hasCustomValue = hasCustomInputValue();
                logger.debug(String.format("\t==>func: %s, isAnyOneOptionSelected: >>>%s<<<, hasCusInputVal: %s, selectedDatas: %s, finally",
                        filterBlock.func, anyOptionSelected, hasCustomValue, hasCustomValue ? selectedDatas : "false"));
                // No cell matched and the selection is a typed range, so the inputs are filled
                // from it, unless the user is typing in them.
                if (!anyOptionSelected && hasCustomValue) {
                    logger.debug(String.format("==>selectedDatas: >>>%s<<<", selectedDatas));
                    if (!inputFocused) {
                        String input = selectedDatas.iterator().next();
                        // Splits on the first "," or "~" only; the positive limit keeps an empty
                        // tail, e.g. "10," gives ["10", ""].
                        String[] datas = input.split(",|~", 2);
                        int count = datas.length;

                        if (count > 0) {
                            // These setText calls fire the watchers with focus outside the inputs,
                            // so they only notify the callback.
                            firstInput.setText(datas[0]);
                        }
                        if (count > 1) {
                            secondInput.setText(datas[1]);
                        }

                        // 替換移除資料
                        selectedDatas.remove(input);
                        selectedDatas.add(getCustomInputData());
                    }
                }
            }

            return view;
        }

        /**
         * Clears the accumulator before the grid binds cells again.
         */
        @Override
        public void notifyDataSetChanged() {
            anyOptionSelected = false;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Compares by value, so another object with the same value counts as already selected.
     */
    private boolean containsValue(String value) {
        for (ItemSearchOptionDetail2 selected : selectedOptions) {
            if (selected.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 設定Option item 的值
     */
    public void setOptions(List<ItemSearchOptionDetail2> options, boolean clearSelection) {
        if (options == null) {
            return;
        }

        this.displayOptions = options;
        if (clearSelection) {
            // Clears without restoring the none value; the callback is told only in this case and
            // only when one is set.
            resetSelection(false);
        }
        adapter.notifyDataSetChanged();
        updateGridHeight();
        if (clearSelection && callback != null) {
            callback.onSelectionChanged();
        }
    }

    /**
     * Checks displayed options only, so a group filter can add or remove the none option.
     */
    private boolean hasNoneOption() {
        if (displayOptions != null && !displayOptions.isEmpty()) {
            for (ItemSearchOptionDetail2 option : displayOptions) {
                if (emptyValue.equals(option.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when no cell is selected, the selection is non-empty, holds no none value and the
     * function takes custom input, i.e. the selection must be a typed range.
     */
    private boolean hasCustomInputValue() {
        boolean result = !anyOptionSelected && !selectedDatas.isEmpty() && !selectedDatas.contains(emptyValue) &&
                filterBlock.func.hasCustomInput;
        logger.debug(String.format("\t\t\t==>hasCusInputVal: %s, >>>func: %s, isAnyOneOptionSelected: %s, selectedDatas.isEmpty(): %s, selectedDatas.contains(EMPTY_DEFAULT_VALUE): %s, selectedDatas: %s<<<",
                result,
                filterBlock.func,
                anyOptionSelected,
                selectedDatas.isEmpty(),
                selectedDatas.contains(emptyValue),
                result ? selectedDatas : "false"));
        return result;
    }

    /**
     * Needs groupChanged, so it can be true only between setParentOption and the adapter's next
     * last-cell pass.
     */
    private boolean isCustomInputSelected() {
        return groupChanged && filterBlock.func.hasCustomInput && !filterBlock.func.multiple
                && !selectedDatas.isEmpty()
                && !emptyValue.equals(selectedDatas.iterator().next());
    }

    /**
     * If the none value was not selected, its option object is left alone; otherwise the matching
     * option is removed too.
     */
    private void removeNoneOption() {
        if (!selectedDatas.remove(emptyValue)) {
            return;
        }

        ItemSearchOptionDetail2 selected = null;
        for (ItemSearchOptionDetail2 option : selectedOptions) {
            if (emptyValue.equals(option.getValue())) {
                selected = option;
                break;
            }
        }

        if (selected != null) {
            selectedOptions.remove(selected);
        }

    }

    /**
     * Options whose value contains "%" are input-format specs, not grid options. Only the first
     * spec configures the inputs. The spec is comma separated, each entry "%<digits><letter>". For
     * example, "%5d,%7d" gives lengths of 5 and 7 and decimal flags on both fields. Entries that do not
     * match keep the default of 3 and no decimal flag; later entries overwrite the second field's
     * values.
     */
    private boolean configureInputs(ItemSearchOptionDetail2 optionDetail) {
        if (!optionDetail.getValue().contains("%")) {
            return false;
        }

        // Still returns true, so every later spec option is also left out of the grid.
        if (filterInitialized) {
            return true;
        }

        filterInitialized = true;

        boolean isSizeFunc = filterBlock.func == FilterFunc.size;
        String[] funcPatterns = optionDetail.getValue().trim().split(",");
        int defaultTextColor = unselectedColor;
        int defaultHintTextColor = Color.parseColor("#BABABA");

        int firstNumber = 3;
        int lastNumber = 3;

        boolean isFirstDecimal = false;
        boolean isLastDecimal = false;

        // A spec must be exactly "%", digits and one lowercase letter; the letter "d" sets the
        // decimal flag.
        Pattern p = Pattern.compile("^%(\\d+)([a-z])$");

        for (int i = 0; i < funcPatterns.length; i++) {
            Matcher m = p.matcher(funcPatterns[i]);
            if (!m.find()) {
                continue;
            }

            if (i == 0) {
                firstNumber = Integer.parseInt(m.group(1));
                isFirstDecimal = m.group(2).equals("d");
            } else {
                lastNumber = Integer.parseInt(m.group(1));
                isLastDecimal = m.group(2).equals("d");
            }
        }

        int firstId = firstInput.getId();
        int secondId = secondInput.getId();

        FormEditText editText = firstInput;
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        editText.setGravity(Gravity.CENTER);
        editText.setHintTextColor(defaultHintTextColor);
        editText.setTextColor(defaultTextColor);
        // Both functions get the length limit; the size function also gets
        // ViewUtils.DecimalInputFilter(2, true).
        editText.setFilters(isSizeFunc ? new InputFilter[]{
                new InputFilter.LengthFilter(firstNumber),
                new ViewUtils.DecimalInputFilter(2, true)
        } : new InputFilter[]{new InputFilter.LengthFilter(firstNumber)});
        editText.setInputType(5);
        // The keyboard's next action moves from the first input to the second.
        editText.setNextFocusDownId(secondId);

        if (isFirstDecimal) {
            editText.setInputType(isSizeFunc ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
        }

        editText = secondInput;
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        editText.setGravity(Gravity.CENTER);
        editText.setHintTextColor(defaultHintTextColor);
        editText.setTextColor(defaultTextColor);
        // The second input ends entry with the IME done action.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setFilters(isSizeFunc ? new InputFilter[]{
                new InputFilter.LengthFilter(lastNumber),
                new ViewUtils.DecimalInputFilter(2, true)
        } : new InputFilter[]{new InputFilter.LengthFilter(lastNumber)});

        if (isLastDecimal) {
            editText.setInputType(isSizeFunc ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
        }

        final boolean firstDecimal = isFirstDecimal;
        final boolean lastDecimal = isLastDecimal;

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                logger.debug("afterTextChanged: " + s.toString());
                String first = firstInput.getText().toString();
                String second = secondInput.getText().toString();
                String[] compareData = new String[]{first, second};
                // The order check runs only when both inputs carry the decimal flag.
                if (firstDecimal && firstDecimal == lastDecimal) {
                    try {
                        // An empty or non-numeric field throws here and is only logged, so the
                        // check needs two parsable numbers.
                        float number1 = Float.valueOf(compareData[0]);
                        float number2 = Float.valueOf(compareData[1]);
                        final String message;

                        // Second below first: the focused input shows the error, using the other
                        // input's hint text, and it is cleared 2300 ms later.
                        if (number2 < number1) {
                            if (secondInput.isFocused()) {
                                message = firstInput.getHint().toString();
                                secondInput.setError(String.format("不可低於%s", StringUtils.isEmpty(message) ? "左方" : message));
                                secondInput.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        secondInput.setError(null);
                                    }
                                }, 2300);
                            } else if (firstInput.isFocused()) {
                                message = secondInput.getHint().toString();
                                firstInput.setError(String.format("不可高於%s", StringUtils.isEmpty(message) ? "右方" : message));

                                firstInput.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        firstInput.setError(null);
                                    }
                                }, 2300);
                            }
                        }
                    } catch (Exception ignore) {
                        logger.warn(ignore.getMessage());
                    }
                }
            }
        };

        firstInput.addTextChangedListener(watcher);
        secondInput.addTextChangedListener(watcher);

        return true;
    }

    /**
     * 移除Option item
     */
    private void deselectOption(ItemSearchOptionDetail2 optionDetail) {
        // count records how many of the two removals changed something.
        boolean removeItemResult = selectedOptions.remove(optionDetail);
        int count = (removeItemResult ? 1 : 0) + (selectedDatas.remove(optionDetail.getValue()) ? 1 : 0);
        // With nothing left, the none value and its option are restored when available, and
        // listeners are always notified.
        if (selectedOptions.isEmpty()) {
            if (hasNoneOption()) {
                selectedDatas.add(emptyValue);
                rebuildSelected();
            }
            notifyChange();

            return;
        }

        // Otherwise listeners are notified only if something was removed.
        if (count > 0) {
            notifyChange();
        }

    }

    /**
     * 新增Option item
     */
    private void addSelection(ItemSearchOptionDetail2 optionDetail) {
        int count = 0;
        // Adds to both collections only when absent and notifies only if either changed, so a
        // repeat click adds no duplicate.
        if (!selectedOptions.contains(optionDetail)) {
            selectedOptions.add(optionDetail);
            count = 1;
        }

        if (!selectedDatas.contains(optionDetail.getValue())) {
            selectedDatas.add(optionDetail.getValue());
            count++;
        }
        if (count > 0) {
            notifyChange();
        }

    }

    /**
     * Always refreshes the grid and calls the callback after propagating.
     */
    private void notifyChange() {
        notifySelectionChanged(true);
    }

    private void notifySelectionChanged(boolean updateState) {
        // The first selected option, in insertion order, drives the linked views. Null is sent
        // when nothing is selected, and setParentOption ignores null.
        ItemSearchOptionDetail2 targetOption = null;
        if (selectedOptions != null && !selectedOptions.isEmpty()) {
            targetOption = selectedOptions.iterator().next();
        }

        if (parentFilterView != null) {
            parentFilterView.setParentOption(targetOption, true);
        }

        // The city function also drives the view returned by the callback.
        if (filterBlock.func == FilterFunc.city) {
            FilterFuncView parent = callback.getParentFilterView();

            if (parent != null) {
                parent.setParentOption(targetOption, true);
            }
        }

        if (updateState) {
            adapter.notifyDataSetChanged();
            callback.onSelectionChanged();
        }
    }

    /**
     * 過濾出要顯示的選項, 自訂輸入格式與坪數分類資料不顯示
     */
    private List<ItemSearchOptionDetail2> filterDisplayOptions(List<ItemSearchOptionDetail2> optionDetails) {
        List<ItemSearchOptionDetail2> filterResultOptions = new ArrayList<>();
        for (ItemSearchOptionDetail2 detail : optionDetails) {
            // Each option goes through both parsers; either match removes it from the grid.
            boolean isInputPattern = configureInputs(detail);
            boolean isOptionCounts = tryParseOptionCounts(detail);
            if (isInputPattern || isOptionCounts) {
                continue;
            }
            filterResultOptions.add(detail);
        }

        if (filterBlock.func == FilterFunc.direction) {
            // 方向選項: 前四筆之後插入一筆空白佔位選項, 再接剩餘選項
            List<ItemSearchOptionDetail2> newFilterOptions = new ArrayList<>();

            int basicDirOptions = 4;

            // Example: 6 options give the first 4, a placeholder, then the last 2, which is 7
            // entries; exactly 4 options give those 4. With fewer than 4 both loops are skipped
            // and the list is empty.
            if (filterResultOptions.size() >= basicDirOptions) {
                for (int i = 0; i < basicDirOptions; i++) {
                    newFilterOptions.add(filterResultOptions.get(i));
                }
            }

            if (filterResultOptions.size() > basicDirOptions) {
                newFilterOptions.add(new NullItemSearchOptionDetail2());
                for (int i = basicDirOptions; i < filterResultOptions.size(); i++) {
                    newFilterOptions.add(filterResultOptions.get(i));
                }
            }
            return newFilterOptions;
        }

        return filterResultOptions;
    }

    /**
     * 指定上層選項, 更新操作項目
     *
     * @param optionDetail 上層選單選項
     * @param reconcile    是否重整選取資料
     */
    public void setParentOption(ItemSearchOptionDetail2 optionDetail, boolean reconcile) {

        // Null and the same instance (compared by reference) are ignored, so repeated propagation
        // does not filter and refresh again.
        if (optionDetail == null || this.selectedGroup == optionDetail) {
            return;
        }

        // Set before refreshing so reconcileSelection and the adapter's last cell can keep a typed
        // range across the change.
        groupChanged = true;
        selectedGroup = optionDetail;
        List<ItemSearchOptionDetail2> filterOptions = filterByGroup(optionDetail);
        displayOptions = filterOptions;
        if (reconcile) {
            // With reconcile, the selection is cleared and the none value or a stashed custom
            // value is restored against the new group's options.
            reconcileSelection(true);
        }
        adapter.notifyDataSetChanged();
        updateGridHeight();
        // Needs a callback, so injectData must have run before this view is used as a linked view.
        callback.onOptionsUpdated();
    }

    /**
     * 指定option選單項目
     *
     * @param optionDetail 縣市選項值
     * @param zipcode      郵遞區號選項值
     * @return 成功變更選取
     */
    public boolean selectCityOrZip(String optionDetail, String zipcode) {
        // Only city and zipcode blocks accept this.
        if (filterBlock.func != FilterFunc.city && filterBlock.func != FilterFunc.zipcode) {
            return false;
        }

        // An empty selection returns false without selecting anything.
        if (selectedDatas == null || selectedDatas.isEmpty()) {
            return false;
        }

        if (filterBlock.func == FilterFunc.city) {
            // City compares only the first selected value; zipcode needs exactly one selected
            // value equal to the code.
            if (selectedDatas.iterator().next().equals(optionDetail)) {
                return false;
            }
            selectedDatas.clear();
            selectedDatas.add(optionDetail);
        } else if (filterBlock.func == FilterFunc.zipcode) {
            if (selectedDatas.size() == 1 && selectedDatas.iterator().next().equals(zipcode)) {
                return false;
            }
            selectedDatas.clear();
            selectedDatas.add(zipcode);
        }

        // Clears the options so rebuildSelected links only the new value's displayed option.
        selectedOptions.clear();

        rebuildSelected();

        adapter.notifyDataSetChanged();

        // Refreshes again and passes the new option to the linked views.
        notifyChange();

        return true;
    }

    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<ItemSearchOptionDetail2> getCurrentOptionSelected() {
        return selectedOptions;
    }

    public void setOptionCounts(Map<String, String> optionCounts) {
        // The flag is set even for null or empty input, and in that case the counts already shown
        // stay in place.
        optionCountsSet = true;
        if (optionCounts == null || optionCounts.isEmpty()) {
            return;
        }
        this.optionCounts = optionCounts;
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets with the none value restored. In tab mode it also clicks the first tab, which does
     * nothing when that tab is already active.
     */
    public void performDefaultClick() {

        // 重設所有資料內容
        resetSelection(true);

        if (getDisplayOptions && firstTabView != null) {
            firstTabView.performClick();
        }

    }

    public void injectDataAndBind(FilterBlockEntry.FilterFuncSpec filterMenuFunc, List<ItemSearchOptionDetail2> data,
                                  Set<String> selected, FilterFuncView parentFilterView, FilterCallback callback) {

        // The size function is accepted only after injectCountData has turned on tab mode.
        if (!getDisplayOptions && filterMenuFunc.func == FilterFunc.size) {
            throw new RuntimeException("坪數功能請呼叫 {@link #injectData(MapSearchFilterView.FilterMenuFuncBlock.FilterMenuFunc, List, ItemSearchCondition, MapSearchFilterFuncView, Handler)}");
        }

        injectData(filterMenuFunc, data, selected, parentFilterView, callback);
        // The touch listener needs an Activity, so the callback's getActivity must not return null
        // here.
        setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(callback.getActivity()));

        // 依目前選取的選項更新連動選單
        ItemSearchOptionDetail2 selectedParentOption = null;

        // Passes the first selected option to the linked view without reconciling, so that view
        // keeps its injected selection.
        if (parentFilterView != null && !selectedOptions.isEmpty()) {
            selectedParentOption = selectedOptions.iterator().next();
            parentFilterView.setParentOption(selectedParentOption, false);
        }

        if (filterBlock.func == FilterFunc.city && selectedParentOption != null) {
            FilterFuncView parent = callback.getParentFilterView();
            if (parent != null) {
                parent.setParentOption(selectedParentOption, false);
            }
        }
    }

    /**
     * onSelectionChanged follows selection edits, onOptionsUpdated follows setParentOption,
     * onSelectionCleared follows every cell click, and getParentFilterView supplies the city
     * block's linked view.
     */
    public interface FilterCallback {

        void onSelectionChanged();

        void onOptionsUpdated(); // 選項資料更新

        void onSelectionCleared();

        FilterFuncView getParentFilterView();

        Activity getActivity();
    }

    /**
     * A base callback with no linked view for city blocks and an empty onSelectionCleared; the
     * remaining methods are left to subclasses.
     */
    public static abstract class DefaultFilterCallback implements FilterCallback {
        @Override
        public FilterFuncView getParentFilterView() {
            return null;
        }

        @Override
        public void onSelectionCleared() {}
    }
}
