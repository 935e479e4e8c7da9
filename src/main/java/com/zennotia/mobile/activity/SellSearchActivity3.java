/*
 * Builds an item search screen in code: a filter panel holding a SrchView, plus a bottom bar with
 * a clear button and a search button. The view is filled from the launching intent's URL or
 * condition map, from saved conditions, or from the application's city. Each change of conditions
 * is queued, and after 100 ms only the latest set is sent as a count request whose total is shown
 * on the search button; count requests still running are cancelled. Pressing search sends the full
 * search and opens a list activity with the result. Results from the landmark, list and community
 * screens come back through onActivityResult and are fed into the view again. When the intent
 * describes a community search, the content is hidden and the search runs at once; hasCondition
 * then stops conditions being saved and makes request errors close the screen.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.ItemTotalCountData;
import com.zennotia.mobile.data.Landmark;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.SrchView;
import com.zennotia.mobile.ui.ToolbarController;

import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

public class SellSearchActivity3 extends ItemSearchActivity implements IActivityInfoProvider {
    public static final Logger LOG = LoggerFactory.getLogger(SellSearchActivity3.class);
    public String keywordKey = "keyword";
    public String cityKey = "city";
    /**
     * Request codes: landmarkRequestCode for LdmkHistActivity, listRequestCode for the list opened
     * by a normal search, and share2RequestCode for the list opened while hasCondition is set.
     */
    public int landmarkRequestCode = 1;
    public int listRequestCode = 2;
    public final int share2RequestCode = 3;
    public SrchView searchView;
    public Drawable disabledBackground;
    public Drawable enabledBackground;
    public TableLayout tableLayout;
    public ConstraintLayout contentLayout;
    public Button searchButton;
    /**
     * Set to true only by loadConditionData and never cleared in this class. It changes how
     * searches are saved, how errors are handled and which request code the list screen gets.
     */
    public boolean hasCondition;
    public SrchMgr.ConditionData conditionData;
    /**
     * Holds "0" when no city is known. It is updated from the app setting, a chosen history entry,
     * a landmark, the view's city callback or the intent data.
     */
    public String cityId = "0";
    public ItemSearchCondition lastCondition;

    public final int pageLimit = 50;
    /**
     * Conditions waiting for the debounce in enqueueSearch; runQueuedSearch uses only the last
     * entry. Both lists are only changed while searchLock is held.
     */
    public final List<Map<String, Set<String>>> pendingSearches = Collections.synchronizedList(new ArrayList<>());
    /**
     * Count requests that were started and are not yet finished or replaced. A success callback
     * whose request is no longer in this list is ignored.
     */
    public final List<ApiRequest> runningRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null means no count is known, and the search button shows its plain label.
     */
    public Integer totalCount;
    /**
     * Room condition kept from a community search and merged into every later executeSearch while
     * hasCondition is set.
     */
    public Map<String, Set<String>> roomFilter = new HashMap<>();
    public final boolean isBusy = false;
    public final Object searchLock = new Object();

    /**
     * A non-empty URL wins over the map and goes in the "data" extra; the map goes in "condition"
     * only when the URL is empty. Returns null when the URL is not valid and no map is given.
     */
    public static Intent createIntent(Context context, String searchUrl, HashMap<String, Set<String>> conditions) {
        if (!SrchMgr.isValidSearchUrl(searchUrl) && conditions == null) {
            return null;
        }
        Intent intent = new Intent(context, SellSearchActivity3.class);
        if (StringUtils.isEmpty(searchUrl)) {
            if (conditions == null) {
                throw new RuntimeException("searchUrl or conditions 不可同時沒有值");
            }
            intent.putExtra("condition", conditions);
            return intent;
        }
        intent.putExtra("data", searchUrl);
        return intent;
    }

    /**
     * Reads the value under key as a JSON array of strings. Any failure returns null: bad JSON, a
     * missing key or a value that is not an array. Example: {"city":["3"]} with key "city" gives
     * {"3"}.
     */
    public static Set<String> parseConditionValues(String json, String key) {
        try {
            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
            return new Gson().fromJson(jsonObject.get(key).getAsJsonArray().toString(), new TypeToken<Set<String>>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Takes the first value in the set's iteration order. Example: {"city":["12"]} gives "12"; a
     * missing, empty or unparsable city gives "0".
     */
    public static String extractCityId(String json) {
        Set<String> cities = parseConditionValues(json, "city");
        if (cities != null && !cities.isEmpty()) {
            return cities.iterator().next();
        }
        return "0";
    }

    public static Set<String> extractZipcodes(String json) {
        return parseConditionValues(json, "zipcode");
    }

    public List<ItemSearchOption2> loadCurrentOptions() {
        return loadOptions(objectType);
    }

    /**
     * A city id below zero from the application counts as no city, and the view is left unchanged.
     * Otherwise, for city 5, the view receives {"city":["5"]}.
     */
    public final void loadCityFromApp() {
        ZennotiaApplication app = (ZennotiaApplication) getApplication();
        int c = app.getCityId();
        if (c > -1) {
            cityId = String.valueOf(c);
            if (cityId != null) {
                Map<String, List<String>> conditions = new HashMap<>();
                conditions.put(cityKey, Collections.singletonList(cityId));
                searchView.setCondition(new Gson().toJson(conditions), true);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the steps matters. searchView and the bottom bar must exist before the
        // final onNewIntent call, because that call reads and writes searchView.
        super.onCreate(savedInstanceState);

        loadOptions();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // 主要layout
        ConstraintLayout l = new ConstraintLayout(this);
        l.setId(newViewId());
        l.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        setContentView(l);

        // filter panel layout
        LinearLayout filterPanelLayout1 = new LinearLayout(this);
        filterPanelLayout1.setId(newViewId());
        filterPanelLayout1.setOrientation(LinearLayout.VERTICAL);
        filterPanelLayout1.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        filterPanelLayout1.setBackgroundColor(Color.parseColor("#F2F2F2"));
        filterPanelLayout1.setFocusableInTouchMode(true);
        filterPanelLayout1.setFocusable(true);
        filterPanelLayout1.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));
        l.addView(filterPanelLayout1);

        // filter panel
        addFilterBar(filterPanelLayout1);
        showFilterPanel(false);

        // 內容layout
        contentLayout = new ConstraintLayout(this);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(cl);
        filterPanelLayout1.addView(contentLayout);

        // search view
        this.buildSearchView(contentLayout);

        addQuickButtons(contentLayout);

        // bottom bar
        buildBottomBar(l);

        // 設置搜尋view的條件
        onNewIntent(getIntent());
    }

    /**
     * Adds a bottom-anchored TableLayout with one row (clear button, then search button) and a 4
     * dp gradient shadow directly above it. p must be a ConstraintLayout with an id, because the
     * constraints are cloned from it and connected to its id.
     */
    public void buildBottomBar(ViewGroup p) {
        int p8 = dpToPx(8);
        int p16 = dpToPx(16);

        ConstraintLayout.LayoutParams bgrdCls = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        ShapeDrawable tDrw;
        GradientDrawable bg;

        bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.WHITE);

        // The stroke width, 1 dp in pixels. The same value is the inset, which pushes the left,
        // right and bottom edges of the stroke outside the bounds.
        int b = dpToPx((float) 1);
        tDrw = new ShapeDrawable(new RectShape());
        Paint paint = tDrw.getPaint();
        paint.setColor(Color.parseColor("#D8D8D8"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(b);
        // negative insets hide the stroke everywhere but the top edge
        InsetDrawable id = new InsetDrawable(tDrw, -b, 0, -b, -b);
        Drawable[] layers = new Drawable[]{bg, id};
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        tableLayout = new TableLayout(this);
        tableLayout.setId(newViewId());
        tableLayout.setStretchAllColumns(true);
        tableLayout.setLayoutParams(bgrdCls);
        tableLayout.setMinimumHeight(dpToPx(56));
        tableLayout.setBackgroundColor(Color.WHITE);
        ViewUtils.setBackgroundDrawable(tableLayout, layerDrawable);
        tableLayout.setPadding(p16, p8, p16, p8);
        p.addView(tableLayout);

        TableLayout.LayoutParams trLcs = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow trL = new TableRow(this);
        trL.setLayoutParams(trLcs);
        tableLayout.addView(trL);

        // Width 0 with weights 2 and 3 splits the row 2:3. On a 500 px wide row, the clear button
        // gets about 200 px and the search button about 300 px, before margins.
        TableRow.LayoutParams leftCol = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2f);
        leftCol.rightMargin = p8;

        Button editSrchB0 = new Button(this);
        editSrchB0.setMinHeight(dpToPx(40));
        editSrchB0.setLayoutParams(leftCol);
        editSrchB0.setTextSize(15);
        editSrchB0.setTextColor(Color.WHITE);
        editSrchB0.setText("清除全部條件");
        editSrchB0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
                // Runs 500 ms after the clear, so the cleared view gets the application's city
                // again.
                p.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadCityFromAppAction(SellSearchActivity3.this);
                    }
                }, 500);
            }
        });

        editSrchB0.setBackgroundColor(Color.parseColor("#999999"));
        trL.addView(editSrchB0);

        TableRow.LayoutParams rightCol = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3f);
        rightCol.leftMargin = p8;

        searchButton = new Button(this);
        searchButton.setMinHeight(dpToPx(40));
        searchButton.setLayoutParams(rightCol);
        searchButton.setTextColor(Color.WHITE);
        searchButton.setText("搜尋");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.search();
            }
        });

        searchButton.setTextSize(15);

        enabledBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#FF6100"), Color.parseColor("#FF9F00")});
        // Both fields hold the same drawable, so updateSearchButton shows the same gradient
        // whether the button is enabled or not.
        disabledBackground = enabledBackground;
        ViewUtils.setBackgroundDrawable(searchButton, enabledBackground);
        trL.addView(searchButton);


        View topShadow = createDividerView(false);
        topShadow.setId(newViewId());
        ConstraintLayout.LayoutParams topLine = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dpToPx((float) 4.0));
        topShadow.setLayoutParams(topLine);
        p.addView(topShadow);

        // Cloning keeps the constraints p already has. The table's bottom is pinned to p's bottom,
        // and the shadow's bottom is pinned to the table's top, so it sits just above the bar.
        ConstraintSet cs = new ConstraintSet();
        cs.clone((ConstraintLayout) p);
        cs.connect(tableLayout.getId(), ConstraintSet.BOTTOM, p.getId(), ConstraintSet.BOTTOM, 0);

        cs.connect(topShadow.getId(), ConstraintSet.BOTTOM, tableLayout.getId(), ConstraintSet.TOP);
        cs.applyTo((ConstraintLayout) p);
    }

    public void buildSearchView(ViewGroup p) {
        ConstraintLayout.LayoutParams cls = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        // The 56 dp bottom margin equals the bottom bar's minimum height.
        cls.bottomMargin = dpToPx(56);
        // The listener decides where each view event goes. onSearch runs the full search.
        // onSearchTriggered and onSubmit only queue a count. onHistorySelected and onCityChanged
        // update cityId, and onRefresh deletes the saved history.
        searchView = new SrchView(this, new SrchView.Listener() {
            @Override
            public void onSearch(Map<String, Set<String>> conditions) {
                executeSearch(conditions);
            }

            @Override
            public void onLandmarkHistory(String major) {
                openLandmarkHistory(major);
            }

            @Override
            public void onRefresh() {
                startRefresh();
            }

            @Override
            public List<ItemSearchHist> getHistories() {
                return loadHistory();
            }

            @Override
            public void onSearchTriggered() {
                onSearchTriggered1();
            }

            @Override
            public void onHistorySelected(ItemSearchHist hist) {
                cityId = extractCityId(hist.getData());
            }

            @Override
            public List<ItemSearchOption2> getOptions() {
                return loadCurrentOptions();
            }

            @Override
            public void onSubmit(Map<String, Set<String>> conditions) {
                submitConditions(conditions);
            }

            @Override
            public void onCityChanged(String newCityId) {
                cityId = newCityId;
            }
        });
        searchView.setId(newViewId());
        searchView.setLayoutParams(cls);
        searchView.setFocusableInTouchMode(true);
        searchView.setFocusable(true);
        searchView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));
        p.addView(searchView);
    }

    public boolean isDetailIntent() {
        Intent intent = getIntent();
        return ItemDetailActivity.hasUiTypeExtra(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes before showTipIfNeeded because that method reads getIntent().
        super.onNewIntent(intent);
        setIntent(intent);
        showTipIfNeeded();
        boolean hasData = intent.hasExtra("data");
        // This local flag shadows the field of the same name; the field is set only inside
        // loadConditionData.
        boolean hasCondition = false;
        if (!hasData) {
            hasCondition = intent.hasExtra("condition");
            // With neither extra, the view keeps its saved condition (with a toast) or gets the
            // app city and a refresh, and no search starts.
            if (!hasCondition) {
                if (searchView.hasSavedCondition()) {
                    showToast("已幫您帶入上次的搜尋條件");
                } else {
                    loadCityFromApp();
                    searchView.refresh();
                }

                return;
            }
        }

        String data = null;
        if (hasData)
            data = intent.getStringExtra("data");

        Map<String, Set<String>> condition = null;
        if (hasCondition)
            condition = (Map<String, Set<String>>) intent.getSerializableExtra("condition");

        // Returns true only when a community search was started. In every other case the "data"
        // string is applied to the view.
        if (loadConditionData(data, condition))
            return;

        data = intent.getStringExtra("data");
        searchView.setCondition(data, true);
        // A "data" string without a parsable city array leaves cityId at "0".
        cityId = extractCityId(data);
    }

    public static void loadCityFromAppAction(SellSearchActivity3 activity) {
        activity.loadCityFromApp();
    }

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        // Without hasCondition, the page info is built from lastCondition, which is set when a
        // search response arrives.
        if (hasCondition) {
            return getPageInfo();
        } else {
            return new SearchListActivityPageInfo(objectType, lastCondition, hasCondition);
        }
    }

    /**
     * A condition map takes precedence over the URL. hasCondition becomes true as soon as either
     * one parses, even if the community search is then not started. Exceptions from that search
     * are logged, and the method returns false.
     */
    public final boolean loadConditionData(String url, Map<String, Set<String>> conditions) {
        SrchMgr.ConditionData conditionData = null;
        if (conditions != null) {
            conditionData = SrchMgr.fromConditionMap(conditions);
        } else if (!StringUtils.isEmpty(url)) {
            conditionData = SrchMgr.fromUrl(url);
        }

        if (conditionData == null) return false;

        this.conditionData = conditionData;
        hasCondition = true;
        try {
            return runCommunitySearch();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Starts a search only for a non-empty condition set whose search type is community. The steps
     * run in this order: hide the content, keep the room filter, write the conditions into the
     * view, apply the landmark (which also queues a count), then search.
     */
    public final boolean runCommunitySearch() {
        Map<String, Set<String>> conditions = conditionData != null
                ? conditionData.getConditions() : null;
        if (conditions == null || conditions.isEmpty()) {
            return false;
        }

        if (conditionData.getSearchType() == SrchMgr.ConditionData.SearchType.community) {
            hideContent();
            storeRoomFilter(conditions);
            String landmarkName = conditionData.getLandmarkName();
            SrchMgr.ConditionData.Landmark landmark = conditionData.getLandmark();
            searchView.setCondition(new Gson().toJson(conditions), true);
            applyLandmark("ldmk", landmarkName, landmark);
            searchView.search();
            return true;
        }

        return false;
    }

    public final void storeRoomFilter(Map<String, Set<String>> conditions) {
        // A new empty map replaces the old filter on every call, so a previous room filter never
        // carries over.
        roomFilter = new HashMap<>();
        if (conditions == null || conditions.isEmpty() || !conditions.containsKey("room")) {
            return;
        }

        Set<String> rooms = conditions.get("room");
        if (rooms == null) {
            return;
        }

        // Only the first value in iteration order is checked. Example: room {"0"} is kept as the
        // filter; room {"2"} leaves the filter empty.
        String value = rooms.iterator().next();
        if ("0".equals(value)) {
            roomFilter.put("room", rooms);
        }
    }

    public List<ItemSearchHist> loadHistory() {
        return new SrchMgr(this).trimHistory(objectType);
    }

    public List<ItemSearchOption2> loadOptions(String objectType) {
        return new SrchMgr(this).loadOptions(objectType);
    }

    /**
     * Does nothing while isRepeatTap() holds. The screen is opened from a posted task, after the
     * current callback returns, with the current city and zipcode.
     */
    public void openLandmarkHistory(String major) {
        if (isRepeatTap()) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = LdmkHistActivity.createIntent(SellSearchActivity3.this, objectType, major, getCityId(SellSearchActivity3.this), searchView.getSelectedZipcode());
                startActivityForResult(intent, landmarkRequestCode);
            }
        });
    }

    /**
     * Applies the "data" URL to the view when it is non-empty. Exceptions while reading it are
     * only logged.
     */
    public void applyDataIntent(Intent data) {
        searchView.setLoading(true);

        try {
            String url = data.getStringExtra("data");
            if (!StringUtils.isEmpty(url)) {
                LOG.debug("data: " + url);
                searchView.setCondition(url, true);
                return;
            }
        } catch (Exception ex) {
            LOG.warn(ex.getMessage());
        }
    }

    /**
     * A null landmark only logs a warning and leaves cityId and the view unchanged. Otherwise the
     * view is reset before the landmark is set, and the conditions it then reports are queued for
     * a count.
     */
    public final void applyLandmark(String type, String ldmkName, Landmark ldmk) {
        if (ldmk == null) {
            LOG.warn("ldmk is null");
            return;
        }
        cityId = ldmk.getCityId();

        searchView.reset();
        searchView.setLandmark(ldmk);

        Map<String, Set<String>> querys = searchView.getConditions();
        submitConditions(querys);
    }

    public void onLandmarkResult(Intent data) {
        LOG.debug("onBackFromLdmk callback");
        String type = data.getStringExtra("type");
        String ldmkName = data.getStringExtra("title");
        // The extras "type", "title" and "ldmk" are what the landmark screen result is expected to
        // carry.
        Landmark ldmk = data.getParcelableExtra("ldmk");
        applyLandmark(type, ldmkName, ldmk);
    }

    /**
     * Undoes hideContent. The layout requests make the view and its parent measure again after
     * becoming visible.
     */
    public final void showContent() {
        contentLayout.setVisibility(View.VISIBLE);
        tableLayout.setVisibility(View.VISIBLE);
        showFilterPanel(true);
        searchView.requestLayout();
        searchView.getParent().requestLayout();
    }

    public final void hideContent() {
        // INVISIBLE rather than GONE, so the views keep their space in the layout while a direct
        // search runs.
        contentLayout.setVisibility(View.INVISIBLE);
        tableLayout.setVisibility(View.INVISIBLE);
        showFilterPanel(false);
    }

    // the filter panel is shown regardless of the flag
    public final void showFilterPanel(boolean visible) {
        filterPanel.setPanelVisibility(View.VISIBLE);
    }

    public static String getCityId(SellSearchActivity3 activity) {
        return activity.cityId;
    }

    public void onSearchTriggered1() {
        // Enables search first, then queues a count for the view's current conditions.
        searchView.setSearchEnabled(true);
        Map<String, Set<String>> conditions = searchView.getConditions();
        submitConditions(conditions);
    }

    public void clearSearch() {
        searchView.clear();
        // Clearing totalCount here returns the search button to its plain label, even if a count
        // was shown.
        resetSearchButton();
    }

    public void submitConditions(Map<String, Set<String>> conditions) {
        enqueueSearch(conditions);
    }

    // queued conditions are counted after a short delay so quick changes collapse into one request
    public final void enqueueSearch(Map<String, Set<String>> conditions) {
        // A null map is ignored, and nothing is queued or posted.
        if (conditions == null) {
            return;
        }

        synchronized (searchLock) {
            pendingSearches.add(conditions);
        }
        // Each call posts its own task. The first task to run takes the latest map and empties the
        // list, and the later tasks find the list empty and return. Example: three changes within
        // 100 ms add three maps; one count request is sent, for the third map.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runQueuedSearch();
            }
        }, 100L);
    }

    public final void runQueuedSearch() {
        Map<String, Set<String>> conditions;
        // only the latest conditions are counted; running count requests are cancelled
        synchronized (searchLock) {
            if (pendingSearches.isEmpty()) {
                return;
            }
            conditions = pendingSearches.get(pendingSearches.size() - 1);
            pendingSearches.clear();
            for (ApiRequest request : runningRequests) {
                request.cancel(true);
            }
            runningRequests.clear();
        }

        if (conditions == null) {
            return;
        }

        // The count query copies the conditions and sets page "1" and offset "8", the same values
        // executeSearch uses for the full search.
        Map<String, Set<String>> queryConditions = SrchView.copyConditions(conditions);
        queryConditions.put("page", new HashSet<>(Collections.singletonList("1")));
        queryConditions.put("offset", new HashSet<>(Collections.singletonList(String.valueOf(8))));

        ItemSearchCondition condition = buildCondition(queryConditions);
        // A one-element array lets the callback refer to its own request, which is only created
        // after the callback object. holder[0] is set before start().
        final ApiRequest[] holder = new ApiRequest[1];
        ApiRequest request = new ApiRequest(new ApiRequest.ApiRequestCallback() {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                synchronized (searchLock) {
                    if (holder[0] != null) {
                        // A request that was cancelled or replaced by a newer count is no longer
                        // in runningRequests, so its late success does not overwrite the newer
                        // total.
                        if (!runningRequests.contains(holder[0])) {
                            return;
                        }
                        runningRequests.remove(holder[0]);
                    }
                }
                // A response with a false status is handled like a failure: the count is cleared
                // and the plain label returns.
                if (!response.getStatus()) {
                    resetCountAction(SellSearchActivity3.this);
                    return;
                }
                ItemTotalCountData totalCountData = new Gson().fromJson(
                        response.getJsonData(), new TypeToken<ItemTotalCountData>() {
                        }.getType());
                applyTotalCountAction(SellSearchActivity3.this, totalCountData);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                synchronized (searchLock) {
                    if (holder[0] != null) {
                        runningRequests.remove(holder[0]);
                    }
                }
                resetCountAction(SellSearchActivity3.this);
            }

            @Override
            public Context getContext() {
                return SellSearchActivity3.this;
            }
        }, "sellItem.search.count", condition);
        holder[0] = request;

        // Registered under the lock before starting, so the next runQueuedSearch can find and
        // cancel it.
        synchronized (searchLock) {
            runningRequests.add(request);
        }
        request.start();
    }

    public static void resetCountAction(SellSearchActivity3 activity) {
        activity.resetCount();
    }

    public static void applyTotalCountAction(SellSearchActivity3 activity, ItemTotalCountData totalCountData) {
        activity.applyTotalCount(totalCountData);
    }

    public final void resetCount() {
        totalCount = null;
        updateSearchButton();
    }

    public final void applyTotalCount(ItemTotalCountData totalCountData) {
        // updateSearchButton turns the new total into the button's label and enabled state.
        totalCount = totalCountData.getTotal();
        updateSearchButton();
    }

    public void startRefresh() {
        clearSearchHistory();
        searchView.setLoading(true);
    }

    /**
     * When hasCondition is set, the room filter is written into the caller's map, replacing any
     * room values there. The map is then serialized and, only without hasCondition, saved as
     * history.
     */
    public void executeSearch(Map<String, Set<String>> conditions) {
        if (hasCondition && roomFilter != null && !roomFilter.isEmpty()) {
            conditions.putAll(roomFilter);
        }
        String cond = new Gson().toJson(conditions);
        if (!hasCondition) {
            saveCondition(cond);
        }
        Map<String, Set<String>> queryConditions = SrchView.copyConditions(conditions);
        queryConditions.put("page", new HashSet<>(Collections.singletonList("1")));
        queryConditions.put("offset", new HashSet<>(Collections.singletonList(String.valueOf(8))));

        ItemSearchCondition condition = buildCondition(queryConditions);
        LOG.debug("unique id: " + condition.getUniqueId());
        LOG.debug("prev srch code: " + condition.getPrevUniqueId());

        // This map travels with the request. handleSearchResponse reads the same two keys back
        // from response.getStateData().
        Map<String, Object> params = new TreeMap<>();
        params.put("itemSearchCondition", condition);
        params.put("cond", cond);
        // Every path of the two callbacks ends in dismissProgress, inside a finally block.
        showProgress();
        ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleSearchResponse(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                handleRequestError(response);
            }
        }, objectType.equals("S") ? "sellItem.search.recom" : "rentItem.search.new", condition, params);
        request.execute();
    }

    /**
     * An empty response is handled as an error. dismissProgress runs on every path, including exceptions.
     */
    public void handleSearchResponse(ApiResponse response) {
        try {
            String data = response.getJsonData();
            if (response.empty()) {
                LOG.debug(String.format("incorrect data: %s", data));
                handleRequestError(response);
                return;
            }

            ItemSearchResult result = new Gson().fromJson(data, ItemSearchResult.class);
            ItemSearchCondition sc = (ItemSearchCondition) ((Map) response.getStateData()).get("itemSearchCondition");
            // lastCondition is later read by getActivityPageInfo. The unique id of the condition
            // is saved through saveSearchHistory whether or not hasCondition is set.
            lastCondition = sc;
            String cond = (String) ((Map) response.getStateData()).get("cond");
            saveSearchHistory(sc.getUniqueId());

            Intent intent = SellItemListActivity3.createLaunchIntent(this, objectType, result, sc, cond, hasCondition);
            // The request code chosen here decides which branch of onActivityResult handles the
            // list screen's result.
            if (hasCondition) {
                startActivityForResultFull(intent, share2RequestCode, this, true);
            } else {
                startActivityForResult(intent, listRequestCode);
            }
        } finally {
            dismissProgress();
        }
    }

    public void handleRequestError(ApiResponse response) {
        try {
            // With hasCondition, the activity finishes, because no usable search screen was shown.
            // Otherwise it logs the message and shows a toast.
            if (hasCondition) {
                finish();
            } else {
                LOG.warn(String.format("err: %s", response.getMessage()));
                showToast(getResources().getString(R.string.err_load_by_condition));
            }
        } finally {
            dismissProgress();
        }
    }

    public final void resetSearchButton() {
        totalCount = null;
        if (searchButton != null) {
            searchButton.setText("搜尋");
            searchButton.setEnabled(true);
            ViewUtils.setBackgroundDrawable(searchButton, enabledBackground);
        }
    }

    /**
     * The button has three states. A null total gives the plain label, enabled. A total of 0 gives
     * "搜尋 共 0 筆", disabled. Any other total n gives "搜尋 共 n 筆", enabled; for example, 12 gives "搜尋
     * 共 12 筆".
     */
    public final void updateSearchButton() {
        if (searchButton == null) {
            return;
        }

        if (totalCount == null) {
            searchButton.setText("搜尋");
            searchButton.setEnabled(true);
            ViewUtils.setBackgroundDrawable(searchButton, enabledBackground);
            return;
        }

        if (totalCount.intValue() == 0) {
            searchButton.setText("搜尋 共 " + "0" + " 筆");
            searchButton.setEnabled(false);
            ViewUtils.setBackgroundDrawable(searchButton, disabledBackground);
            return;
        }

        searchButton.setText("搜尋 共 " + totalCount + " 筆");
        searchButton.setEnabled(true);
        ViewUtils.setBackgroundDrawable(searchButton, enabledBackground);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A community list result is retried with the returned conditions. If there are none, or
        // the search type is not community, the activity finishes. finish() does not return, so
        // the code below still runs.
        if (requestCode == share2RequestCode) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("conditionData")) {
                conditionData = (SrchMgr.ConditionData) data.getSerializableExtra("conditionData");
                // The returned ConditionData is rebuilt from its own condition map, the same way
                // loadConditionData handles map input.
                conditionData = SrchMgr.fromConditionMap(conditionData.getConditions());
                if (runCommunitySearch()) {
                    return;
                }
            }

            finish();
        }

        // Makes the content visible again after hideContent, whatever screen returned.
        showContent();

        if (resultCode == RESULT_OK) {
            if (requestCode == landmarkRequestCode) {
                onLandmarkResult(data);
            } else if (requestCode == listRequestCode) {
                // A list result without "reqcod" carries a URL in "data". A "reqcod" of 5 carries
                // a condition read with ItemMapSearchActivity.readCondition. Any other value is
                // ignored.
                if (!data.hasExtra("reqcod")) {
                    applyDataIntent(data);
                } else {
                    int k = (Integer) data.getExtras().get("reqcod");
                    if (k == 5) {
                        searchWithCondition(ItemMapSearchActivity.readCondition(data));
                    }
                }
            } else if (requestCode == 2) {
                applyDataIntent(data);
            } else if (requestCode == 4) {
                // Request code 4 applies a returned condition and also saves it to history.
                searchByCondition(ItemMapSearchActivity.readCondition(data), true);
            }
        }
    }

    /**
     * searchByCondition applies the condition in a task posted for 50 ms. This search is posted
     * for 55 ms, so it runs after the view has the new conditions.
     */
    public void searchWithCondition(ItemSearchCondition condition) {
        if (searchByCondition(condition, false)) {
            hideContent();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.search();
                }
            }, 55);
        }
    }

    /**
     * A null condition, or a failure while serializing it, gives false. True only means the tasks
     * were posted; the condition reaches the view 50 ms later. With saveHistory, the JSON is saved
     * and the loading state is cleared in another 50 ms task.
     */
    public boolean searchByCondition(ItemSearchCondition condition, boolean saveHistory) {
        if (condition != null) {
            try {
                String cond = new Gson().toJson(condition.getCondition());
                if (saveHistory) {
                    saveCondition(cond);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchView.setLoading(false);
                            searchView.requestLayout();
                            searchView.getParent().requestLayout();
                        }
                    }, 50L);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setCondition(cond, true);
                    }
                }, 50L);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    public void saveCondition(String cond) {
        // Stores the condition JSON as history for the current objectType; loadHistory and
        // clearSearchHistory work on the same objectType.
        new SrchMgr(this).saveHistory(objectType, cond);
    }

    public void clearSearchHistory() {
        new SrchMgr(this).deleteHistory(objectType);
    }

    public void saveSearchHistory(String code) {
        // Stores the search's unique id through SrchMgr.saveConfig, separately from the condition
        // history.
        new SrchMgr(this).saveConfig(objectType, code);
    }

    /**
     * Only applies when the intent has the ui-type extra checked by isDetailIntent. The check is
     * repeated inside the posted task, because onNewIntent may replace the intent before the task
     * runs.
     */
    public void showTipIfNeeded() {
        if (!isDetailIntent()) {
            return;
        }
        View decorView = findViewById(android.R.id.content);
        if (decorView == null) {
            return;
        }
        decorView.post(() -> {
            if (!isDetailIntent()) {
                return;
            }
            ToolbarController toolbar = new ToolbarController(this);
            toolbar.expandPanel();
            toolbar.makeOpaque();
        });
    }

    // gradient shadow line; reversed fades the other way
    public View createDividerView(boolean reversed) {
        View view = new View(this);
        // By default the drawable fades from fully transparent at the top to a faint gray at the
        // bottom, which darkens toward the bottom bar below it.
        int[] colors = {Color.parseColor("#00000000"), Color.parseColor("#32ACACAC")};
        int[] gradientColors = reversed ? new int[]{Color.parseColor("#32ACACAC"), Color.parseColor("#00000000")} : colors;
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        drawable.setShape(GradientDrawable.RECTANGLE);
        ViewUtils.setBackgroundDrawable(view, drawable);
        return view;
    }

    public ItemSearchCondition buildCondition(Map<String, Set<String>> conditions) {
        // The count request and the full search both build their condition here, with the current
        // objectType and hasCondition.
        return new SrchMgr(this).buildCondition(objectType, conditions, hasCondition);
    }
}
