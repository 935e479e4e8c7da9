package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.Landmark;
import com.zennotia.mobile.manager.SrchMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.browser.ViewUtils;

/**
 * The search form: a keyword / landmark bar, then the search options of a {@link SrchAdapter}
 * (recent searches on top, the less used options behind "more"). Every change of the picks is
 * handed to the host (onSubmit) so it can count the results; search() hands over the whole
 * condition (onSearch). Conditions are maps of option key to picked values, in JSON when passed
 * as text.
 * <p>
 * The static helpers convert conditions between the forms the screens pass around.
 */
public class SrchView extends FrameLayout implements SrchAdapter.SearchHost {

    public static final Logger LOG = LoggerFactory.getLogger(SrchView.class);

    /**
     * Options after this position stay behind the "more" row until one of them is picked.
     */
    public static final int SPLIT_INDEX = 8;

    public static final String KEYWORD_KEY = "keyword";
    public static final String LANDMARK_KEY = SrchMgr.OBJ_LANDMARK;
    public static final String LANDMARK_NAME_KEY = SrchMgr.OBJ_LANDMARK_NAME;

    /**
     * Keys that are no option of the form but belong to a condition.
     */
    public static final List<String> EXTRA_KEYS = java.util.Arrays.asList(KEYWORD_KEY, LANDMARK_KEY,
            LANDMARK_NAME_KEY, "search", "sort");

    public interface Listener {
        /**
         * Run the search with these conditions.
         */
        void onSearch(Map<String, Set<String>> conditions);

        /**
         * Open the landmark / keyword screen; major is the current keyword, or null.
         */
        void onLandmarkHistory(String major);

        /**
         * The recent searches were cleared by the user.
         */
        void onRefresh();

        List<ItemSearchHist> getHistories();

        /**
         * The form was refreshed with its conditions; the host may count them.
         */
        void onSearchTriggered();

        void onHistorySelected(ItemSearchHist hist);

        List<ItemSearchOption2> getOptions();

        /**
         * The picks changed; the host may count the results of these conditions.
         */
        void onSubmit(Map<String, Set<String>> conditions);

        void onCityChanged(String newCityId);
    }

    public final Listener listener;
    public final Map<String, String> unitLabels = new HashMap<String, String>() {{
        put("price", "萬");
        put("floor", "樓");
        put("age", "年");
        put("size", "坪");
        put("room", "房");
    }};
    public final AtomicInteger loadingCounter = new AtomicInteger();
    public List<ItemSearchOption2> options;
    public SrchAdapter adapter;
    public RecyclerView listView;
    public TextView keywordBar;
    public ProgressBar loadingView;
    public Landmark landmark;
    public boolean searchEnabled = true;
    /**
     * Set while picks are changed from code, so the host is told once at the end.
     */
    public boolean quiet;

    public SrchView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        keywordBar = new TextView(context);
        keywordBar.setTextSize(15F);
        keywordBar.setSingleLine(true);
        keywordBar.setEllipsize(TextUtils.TruncateAt.END);
        keywordBar.setGravity(Gravity.CENTER_VERTICAL);
        keywordBar.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        keywordBar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(Color.WHITE);
        barBg.setCornerRadius(dpToPx(4));
        barBg.setStroke(1, Color.parseColor("#CCCCCC"));
        ViewUtils.setBackgroundDrawable(keywordBar, barBg);
        keywordBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseHistory();
                listener.onLandmarkHistory(landmark == null ? null : landmark.getName());
            }
        });
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40));
        barParams.setMargins(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        content.addView(keywordBar, barParams);
        updateKeywordBar();

        options = listener.getOptions();
        List items = new ArrayList(SrchAdapter.buildOptionItemsWithFooter(options, true));
        items.add(0, SrchAdapter.createHeaderItem());
        adapter = new SrchAdapter(items, this, null);

        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));

        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40), Gravity.CENTER));
    }

    public final void updateKeywordBar() {
        if (landmark != null && !TextUtils.isEmpty(landmark.getName())) {
            keywordBar.setText(landmark.getName());
            keywordBar.setTextColor(Color.parseColor("#333333"));
        } else {
            keywordBar.setText("輸入社區、地標、學校、捷運站或關鍵字");
            keywordBar.setTextColor(Color.parseColor("#999999"));
        }
    }

    public final void collapseHistory() {
        adapter.collapseSearch();
    }

    // ---- conditions

    /**
     * The form's condition: the picks without the "any" values, plus the landmark or keyword.
     */
    public Map<String, Set<String>> getConditions() {
        Map<String, Set<String>> conditions = new LinkedHashMap<>(adapter.trimPickedValues());
        putLandmark(conditions, landmark);
        return conditions;
    }

    /**
     * Sets the form to a condition, given as JSON or as a search page address. The landmark or
     * keyword of the condition goes to the bar. With notify, the picked options are opened and
     * the host is told the picks changed.
     */
    public void setCondition(String condition, boolean notify) {
        String json = condition;
        if (condition != null && (condition.startsWith("http://") || condition.startsWith("https://"))) {
            SrchMgr.ConditionData data = SrchMgr.fromUrl(condition);
            json = data == null ? null : new Gson().toJson(data.getConditions());
        }
        if (json == null) {
            return;
        }
        Map<String, Set<String>> parsed = readJson(json);
        landmark = landmarkOf(parsed);
        updateKeywordBar();
        quiet = true;
        try {
            adapter.reloadPickedAndRefresh(json, true);
        } finally {
            quiet = false;
        }
        if (notify) {
            adapter.refreshVisibleItems();
            listener.onSubmit(getConditions());
        }
    }

    /**
     * Puts the latest recent search in the form. Returns false when there is none.
     */
    public boolean hasSavedCondition() {
        List<ItemSearchHist> histories = listener.getHistories();
        if (histories == null || histories.isEmpty() || TextUtils.isEmpty(histories.get(0).getData())) {
            return false;
        }
        setCondition(histories.get(0).getData(), true);
        return true;
    }

    /**
     * Redraws the form from its picks and lets the host count them.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        adapter.refreshVisibleItems();
        listener.onSearchTriggered();
    }

    public void search() {
        if (!searchEnabled) {
            return;
        }
        collapseHistory();
        listener.onSearch(getConditions());
    }

    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    /**
     * Drops the landmark, the city and zipcode picks and the area picks (resetAllPicks) without
     * telling the host; the other picks, such as a community search's rooms, stay.
     */
    public void reset() {
        quiet = true;
        try {
            landmark = null;
            updateKeywordBar();
            adapter.pickedValues.remove(adapter.cityKey);
            adapter.pickedValues.remove(adapter.zipcodeKey);
            adapter.resetAllPicks();
        } finally {
            quiet = false;
        }
    }

    /**
     * Drops every pick and the landmark, and tells the host.
     */
    public void clear() {
        adapter.rebuildPickedFromParents();
        reset();
        listener.onSubmit(getConditions());
    }

    /**
     * Searches around a landmark (or for a keyword when it has no search value); its city and
     * district become the picked area.
     */
    public void setLandmark(Landmark landmark) {
        this.landmark = landmark;
        updateKeywordBar();
        if (landmark == null) {
            return;
        }
        quiet = true;
        try {
            if (!TextUtils.isEmpty(landmark.getCityId())) {
                adapter.setPickedValue("city", landmark.getCityId());
            }
            if (!TextUtils.isEmpty(landmark.getZipcode())) {
                adapter.setPickedValue("zipcode", landmark.getZipcode());
            }
            adapter.notifyDataSetChanged();
        } finally {
            quiet = false;
        }
    }

    public Set<String> getSelectedZipcode() {
        Set<String> zipcodes = adapter.getPickedForKey("zipcode");
        return zipcodes == null ? null : new LinkedHashSet<>(zipcodes);
    }

    /**
     * true shows the spinner over the form while it re-reads its recent searches and options;
     * the spinner goes once that is done, or with false.
     */
    public void setLoading(boolean loading) {
        if (!loading) {
            loadingView.setVisibility(GONE);
            return;
        }
        loadingView.setVisibility(VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(GONE);
            }
        });
    }

    // ---- SrchAdapter.SearchHost

    @Override
    public boolean isAreaEnabled() {
        return adapter != null && adapter.areaMode;
    }

    @Override
    public void notifyDataChanged() {
        if (adapter == null || quiet) {
            return;
        }
        listener.onSubmit(getConditions());
    }

    @Override
    public int getSplitIndex() {
        return SPLIT_INDEX;
    }

    @Override
    public SearchHistoryView.SearchHistoryCallback getSearchCallback() {
        return new SearchHistoryView.SearchHistoryCallback() {
            @Override
            public void onDismiss() {
                listener.onRefresh();
            }

            @Override
            public void onHistorySelected(ItemSearchHist hist) {
                setCondition(hist.getData(), true);
                listener.onHistorySelected(hist);
            }

            @Override
            public List<ItemSearchHist> data() {
                return listener.getHistories();
            }
        };
    }

    @Override
    public void onCityPicked(String gKey) {
        listener.onCityChanged(gKey);
    }

    @Override
    public void onPicksChanged() {
        notifyDataChanged();
    }

    @Override
    public Map<String, String> getAltLabels() {
        return unitLabels;
    }

    @Override
    public AtomicInteger getLoadingCounter() {
        return loadingCounter;
    }

    // ---- statics: condition forms

    public static Map<String, Set<String>> readJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return new LinkedHashMap<>();
        }
        Map<String, Set<String>> map = new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, LinkedHashSet<String>>>() {
        }.getType());
        return map == null ? new LinkedHashMap<String, Set<String>>() : map;
    }

    /**
     * A condition JSON as a map, keeping only the keys of the search options and the landmark,
     * keyword and sort entries.
     */
    public static Map<String, Set<String>> parseConditions(Context context, List<ItemSearchOption2> options, String json) {
        Map<String, Set<String>> parsed = readJson(json);
        Set<String> known = new LinkedHashSet<>(EXTRA_KEYS);
        if (options != null) {
            for (ItemSearchOption2 option : options) {
                known.add(option.getKeyName());
            }
        }
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : parsed.entrySet()) {
            if (known.contains(entry.getKey()) && entry.getValue() != null) {
                result.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
            }
        }
        return result;
    }

    public static Map<String, Set<String>> toSelectionMap(Context context, List<ItemSearchOption2> options, String data) {
        return parseConditions(context, options, data);
    }

    public static Map<String, Set<String>> buildFormData(Context context, List<ItemSearchOption2> options, String condition) {
        return parseConditions(context, options, condition);
    }

    /**
     * The condition with the landmark (or keyword) of lm in place of any earlier one.
     */
    public static Map<String, Set<String>> buildCondition(Context context, List<ItemSearchOption2> options,
                                                          String condition, Landmark lm) {
        Map<String, Set<String>> result = parseConditions(context, options, condition);
        putLandmark(result, lm);
        return result;
    }

    public static Map<String, Set<String>> buildFormDataWithLandmark(Context context, List<ItemSearchOption2> options,
                                                                     String condition, Landmark lm) {
        return buildCondition(context, options, condition, lm);
    }

    /**
     * A landmark with a search value is searched as a landmark, one without as a keyword.
     */
    public static void putLandmark(Map<String, Set<String>> conditions, Landmark lm) {
        if (lm == null || TextUtils.isEmpty(lm.getName())) {
            return;
        }
        conditions.remove(KEYWORD_KEY);
        conditions.remove(LANDMARK_KEY);
        conditions.remove(LANDMARK_NAME_KEY);
        if (lm.getSearchValue() == null) {
            conditions.put(KEYWORD_KEY, new LinkedHashSet<>(Collections.singletonList(lm.getName())));
        } else {
            conditions.put(LANDMARK_KEY, new LinkedHashSet<>(Collections.singletonList(lm.getSearchValue())));
            conditions.put(LANDMARK_NAME_KEY, new LinkedHashSet<>(Collections.singletonList(lm.getName())));
        }
    }

    /**
     * The landmark (or keyword) a condition holds, or null.
     */
    public static Landmark landmarkOf(Map<String, Set<String>> conditions) {
        String value = SrchMgr.firstValue(conditions, LANDMARK_KEY);
        if (value != null) {
            Landmark lm = new Landmark(SrchMgr.firstValue(conditions, LANDMARK_NAME_KEY));
            lm.setSearchValue(value);
            return lm;
        }
        String keyword = SrchMgr.firstValue(conditions, KEYWORD_KEY);
        return keyword == null ? null : new Landmark(keyword);
    }

    /**
     * The condition as the search request takes it: "any" values ("*", "*x*", "0", "0,0") and
     * empty entries are left out.
     */
    public static Map<String, Set<String>> toRequestMap(Map<String, Set<String>> conditions) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (conditions == null) {
            return result;
        }
        for (Map.Entry<String, Set<String>> entry : conditions.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            Set<String> values = new LinkedHashSet<>(entry.getValue());
            if (!"city".equals(entry.getKey())) {
                for (Iterator<String> iter = values.iterator(); iter.hasNext(); ) {
                    String value = iter.next();
                    if (value == null || value.matches("\\*|\\*.\\*|^0$|^0,0$")) {
                        iter.remove();
                    }
                }
            }
            if (!values.isEmpty()) {
                result.put(entry.getKey(), values);
            }
        }
        return result;
    }

    public static Map<String, Set<String>> toFilterMap(Map<String, Set<String>> conditions) {
        return toRequestMap(conditions);
    }

    public static Map<String, Set<String>> toSearchParams(Map<String, Set<String>> conditions) {
        return toRequestMap(conditions);
    }

    public static Map<String, Set<String>> normalizeCondition(Map<String, Set<String>> conditions) {
        return toRequestMap(conditions);
    }

    /**
     * A copy whose value sets can be changed without touching the original.
     */
    public static Map<String, Set<String>> copyConditions(Map<String, Set<String>> conditions) {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        if (conditions != null) {
            for (Map.Entry<String, Set<String>> entry : conditions.entrySet()) {
                copy.put(entry.getKey(), entry.getValue() == null ? new LinkedHashSet<String>()
                        : new LinkedHashSet<>(entry.getValue()));
            }
        }
        return copy;
    }

    /**
     * The options tied to key through their parent option (its parent chain and every option
     * depending on it, key included), by key with their titles; null when key stands alone.
     */
    public static Map<String, String> getRelatedOptions(Context context, List<ItemSearchOption2> options, String key) {
        if (options == null || key == null) {
            return null;
        }
        Map<String, ItemSearchOption2> byKey = new LinkedHashMap<>();
        for (ItemSearchOption2 option : options) {
            byKey.put(option.getKeyName(), option);
        }
        if (!byKey.containsKey(key)) {
            return null;
        }
        // the root of key's chain
        String root = key;
        Set<String> seen = new LinkedHashSet<>();
        while (seen.add(root)) {
            ItemSearchOption2 option = byKey.get(root);
            String parent = option == null ? null : option.getParentOption();
            if (TextUtils.isEmpty(parent) || !byKey.containsKey(parent)) {
                break;
            }
            root = parent;
        }
        // everything hanging under the root
        Map<String, String> related = new LinkedHashMap<>();
        related.put(root, byKey.get(root).getValue());
        boolean added = true;
        while (added) {
            added = false;
            for (ItemSearchOption2 option : options) {
                if (!related.containsKey(option.getKeyName()) && related.containsKey(option.getParentOption())) {
                    related.put(option.getKeyName(), option.getValue());
                    added = true;
                }
            }
        }
        return related.size() > 1 ? related : null;
    }
}
