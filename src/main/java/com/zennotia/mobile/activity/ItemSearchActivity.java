/*
 * Loads the search options of one object type from the local database, keeps each option's
 * selection in selectedChoices, and turns those selections into display labels
 * (updateSelectedLabels) and keyName-to-values conditions (buildConditionMap). loadOptions must
 * run before either of those methods, because both read searchOptions, optionDetailsByIndex and
 * selectedChoices by the same option position. In a general search, option 0 is read as the city
 * and option 1 as the district, both through regionLookup. The toolbar gets a filter bar whose
 * arrow toggles an animated grid of quick actions built by addQuickButtons. Those actions call
 * startNearSearch or openSearchHistory, which either call the server through ApiRequest or open
 * other screens. Helper builders turn stored MRT station and school ids into titled OptsDat
 * summaries.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.zennotia.acmn.net.ApiClient;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption;
import com.zennotia.mobile.data.ItemSearchOptionDetail;
import com.zennotia.mobile.data.ItemSearchOptonInputRange;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.MrtOptionStation;
import com.zennotia.mobile.data.SchoolOption;
import com.zennotia.mobile.data.SearchHistory;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.ExpandableHeightGridView;
import com.zennotia.mobile.ui.OptsDat;
import com.zennotia.mobile.ui.ToolbarController;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

import app.browser.ViewUtils;

import com.google.gson.reflect.TypeToken;

import region.RegionLookup;

import org.apache.commons.lang3.StringUtils;

public class ItemSearchActivity extends AppBaseActivity {

    public String tag = ItemSearchActivity.class.getName();
    /**
     * Sent as objind. "S" or an empty value counts as sale in isSaleType and getTitleText; any
     * other value takes the rent choices.
     */
    public String objectType = "S";
    public static String TYPE_GENERAL = "general";
    public static String TYPE_MRT = "mrt";
    public static String TYPE_SCHOOL = "school";
    public static String TYPE_JSON_DATA = "jsondat";
    public static String KEY_TYPE = "type";
    /**
     * A null value counts as general in isGeneralType; otherwise it is compared with TYPE_GENERAL,
     * TYPE_MRT and TYPE_SCHOOL.
     */
    public String searchType;
    public Dao<Config, Integer> configDao;
    public Location lastLocation = null;
    public boolean locationRequested = false;
    public LocationManager locationManager;
    public AlertDialog alertDialog;
    public String pendingKey;
    public Integer selectedIndex = null;
    /**
     * Selection slots for each option position, filled by loadOptions with -1. A single-choice
     * option keeps its chosen detail index in slot 0, with -1 for none. A multiple-choice option
     * has one slot per detail, and -1 marks a detail as unchosen. In a general search, option 0's
     * value indexes regionLookup.getAllCodes(), and a value equal to that array's length stands
     * for no city limit.
     */
    public TreeMap<Integer, List<Integer>> selectedChoices = new TreeMap<>();
    /**
     * Options in ascending sort order. Position i here matches key i of selectedChoices and of
     * optionDetailsByIndex.
     */
    public ArrayList<ItemSearchOption> searchOptions = new ArrayList<>();
    /**
     * Each option's details in the order getAllItemSearchOptionDetails yields them, so slot k of a
     * multiple option refers to detail k here.
     */
    public HashMap<Integer, List<ItemSearchOptionDetail>> optionDetailsByIndex = new HashMap<>();
    public RegionLookup regionLookup = new RegionLookup();
    /**
     * Holds the same detail lists as optionDetailsByIndex, keyed by option keyName, and is handed
     * to the history screen.
     */
    public HashMap<String, List<ItemSearchOptionDetail>> optionDetailsByKey = new HashMap<>();
    public String[] selectedLabels;
    public boolean[] checkedFlags;
    public String[] displayNames;
    public ToolbarController filterPanel;
    /**
     * Id of the quick-action grid, assigned in addQuickButtons. toggleOptionPanel and the
     * filter-bar click find the grid by this id, so addQuickButtons must run before either of
     * them.
     */
    public Integer gridViewId;
    /**
     * Ranges consulted by RangeFilter. A detail whose value contains "%" takes its value or
     * description from the range that shares its option's keyName.
     */
    public List<ItemSearchOptonInputRange> inputRanges = new ArrayList<>();
    public RangeFilter rangeHelper = new RangeFilter();

    /**
     * Cache for getMonthOptions, built on first use and kept for as long as the activity lives.
     */
    public Map<String, String> monthOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed DAO lookup is only printed, which leaves configDao null.
        try {
            configDao = getSharedHelper().getDao(Config.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void openSearchHistory() {
        // The history is the member's: does nothing while no member is signed in.
        if (!isSignedIn()) {
            return;
        }

        // openSellSearchHistory returns true in every case, so for sale objects ("S") the sale
        // history screen opens and only other object types reach the request below.
        if (objectType.equals("S") && openSellSearchHistory()) {
            return;
        }
        LOG.debug("actionSearchHistory2 callback");
        dismissOverlay2();

        // Page size for the request. The same value goes to the history screen so that its later
        // pages use the same size.
        final String offset = "10";
        HashMap<String, String> extra = new HashMap<>();
        extra.put("objind", objectType);
        extra.put("page", String.valueOf(1));
        extra.put("offset", offset);

        // Each exit path of the request below dismisses this progress indicator.
        showProgress("歷史搜尋資料讀取中");
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestFailed(ApiResponse res) {
                LOG.warn(String.format("err: %s", res.getMessage()));
                showToast(getResources().getString(R.string.global_error_message));
                dismissProgress();
            }

            @Override
            public void onRequestSuccess(ApiResponse res) {
                // Success needs both a true status and status code 0; any other result shows the
                // generic error.
                if (res.getStatus() && res.getStatusCode() == 0) {
                    try {
                        JSONObject jsonData = new JSONObject(res.getJsonData());
                        // The "his" field holds the history list as a JSON string, which Gson
                        // parses into SearchHistory objects.
                        ArrayList<SearchHistory> searchHistoryList = new Gson().fromJson(jsonData.getString("his"), new TypeToken<ArrayList<SearchHistory>>() {
                        }.getType());
                        SearchHistory.trihis(searchHistoryList);

                        Bundle bundle = new Bundle();
                        bundle.putString("objind", objectType);
                        // Page 1 has just been loaded here, so the history screen receives page 2
                        // with the same offset.
                        bundle.putString("page", String.valueOf(2));
                        bundle.putString("offset", offset);

                        LOG.debug(">>>> searchHistoryList :" + searchHistoryList);
                        bundle.putSerializable("searchHistoryList", searchHistoryList);
                        // The lists loaded by loadOptions go along with the history, under the
                        // keys mOptionDetails and majorOption.
                        bundle.putSerializable("mOptionDetails", optionDetailsByKey);
                        bundle.putSerializable("majorOption", searchOptions);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(ItemSearchActivity.this, SearchHistoryListActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        LOG.warn(e.getMessage());
                    } finally {
                        // Runs both after the screen is launched and after a parsing failure.
                        dismissProgress();
                    }
                } else {
                    showToast(getResources().getString(R.string.global_error_message));
                    dismissProgress();
                }
            }
        }, "item.search.his", extra).execute();
    }

    /**
     * Shows the grid when force is true and hides it when force is false. If the request matches
     * the current state, the method skips the animation and only sets the visibility and the
     * arrow. Otherwise the grid fades and slides over 333 ms. Example: hiding a visible grid 120
     * px high fades alpha from 1 to 0 while moving it from y 0 to -120, then sets it to GONE.
     */
    public void toggleOptionPanel(boolean force) {
        final View gridView = findViewById(gridViewId);
        if (force && gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.VISIBLE);
            filterPanel.rotateArrow(false);
            return;
        }

        // Hiding a grid that is INVISIBLE or GONE just leaves it GONE.
        if (!force && gridView.getVisibility() != View.VISIBLE) {
            gridView.setVisibility(View.GONE);
            filterPanel.rotateArrow(true);
            return;
        }

        final boolean hiding = !force;
        filterPanel.animateArrow(hiding);

        AlphaAnimation alphaAnimation = hiding ? new AlphaAnimation(1f, 0f) : new AlphaAnimation(0f, 1f);
        TranslateAnimation translate = hiding ? new TranslateAnimation(0, 0, 0, -gridView.getHeight()) : new TranslateAnimation(0, 0, -gridView.getHeight(), 0);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(333);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // A grid being shown has to be visible while the animation runs, or the fade-in
                // would not be drawn.
                if (!hiding) {
                    gridView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the final state and detaches the finished animation from the view.
                gridView.setVisibility(hiding ? View.GONE : View.VISIBLE);
                gridView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translate);
        gridView.startAnimation(animationSet);
    }

    /**
     * @param selectedChoices Map<Integer, List<Integer>> values optionList 0的選取值
     *                        儲存optionDetail的順序
     */
    public HashMap<String, List<String>> buildConditionMap(TreeMap<Integer, List<Integer>> selectedChoices) {
        // Converts selections into keyName -> values for a search condition. Each option gets an
        // entry, and an empty list means no choice. Example: multiple slots [-1, 1, -1, 1] give
        // the values of details 1 and 3; for zipcode_s they give the zipcodes of the chosen city's
        // districts 1 and 3, and city_s gives the chosen city's id.
        HashMap<String, List<String>> dat = new HashMap<>();
        int i = 0;
        // Relies on the TreeMap key order 0, 1, 2... matching the positions in searchOptions,
        // which loadOptions sets up. The counter i, not the entry key, picks the option.
        for (Map.Entry<Integer, List<Integer>> map : selectedChoices.entrySet()) {
            ItemSearchOption m_searchOption = searchOptions.get(i);
            List<String> list = new ArrayList<>();
            if (m_searchOption.getMultiple()) {
                int len_choices = map.getValue().size();
                for (int k = 0; k < len_choices; k++) {
                    if (map.getValue().get(k) != -1) {
                        // For zipcode_s the slot is a district of the chosen city; its zipcode is sent.
                        if (m_searchOption.getKeyName().equals("zipcode_s")){
                            // The city comes from option 0's slot, so zipcode_s needs option 0 to
                            // hold a real city index.
                            list.add(regionLookup.getZipcodes(regionLookup.getAllCodes()[selectedChoices.get(0).get(0)])[k]);
                        }else {
                            list.add(optionDetailsByIndex.get(i).get(k).getValue());
                        }

                    }
                }
            } else {
                // A value of -1 (no choice) or getAllCodes().length (the no-limit city entry)
                // leaves the list empty.
                if (map.getValue().get(0) != -1 && map.getValue().get(0) != regionLookup.getAllCodes().length) {
                    if (m_searchOption.getKeyName().equals("zipcode_s")) {
                        list.add(regionLookup.getZipcodes(regionLookup.getAllCodes()[selectedChoices.get(0).get(0)])[map.getValue().get(0)]);
                    }else if (m_searchOption.getKeyName().equals("city_s")) {
                        // city_s sends the region code itself, not its index.
                        list.add(String.valueOf(regionLookup.getAllCodes()[map.getValue().get(0)]));
                    }else if(m_searchOption.getKeyName().equals("openselltime_s")){
                        Map<String, String> monthOptions = getMonthOptions();
                        // The slot value is a position among the month labels in insertion order,
                        // and the mapped range is sent. Example: position 0 sends "yyyyMM,*" for
                        // next month.
                        list.add(monthOptions.get(monthOptions.keySet().toArray(new String[]{})[map.getValue().get(0)]));
                    }else {
                        String m_value = optionDetailsByIndex.get(i).get(map.getValue().get(0)).getValue();
                        // A detail value containing "%" is replaced by the value of the input
                        // range with the same keyName, but only when such a range exists.
                        if (m_value.contains("%") && this.rangeHelper.hasRangeKey(searchOptions.get(i).getKeyName())){
                            String key = searchOptions.get(i).getKeyName();
                            m_value = this.rangeHelper.findRangeByKey(key).getValue();
                        }

                        list.add(m_value);
                    }
                }
            }
            dat.put(m_searchOption.getKeyName(), list);

            i++;
        }
        return dat;
    }

    /**
     * Builds an OptsDat summary from MRT station ids given as numeric strings. The subject is the
     * first station's line-type title followed by the distinct line titles; the content adds the
     * comma-joined station names on a second line. Example: stations A and B on line L1 of type T
     * give subject "T / L1" and content "T / L1\nA,B". Any failure, such as a non-numeric id or a
     * database error, is logged and returns null.
     */
    public OptsDat buildMrtOptsDat(List<String> stations) {
        try {
            List<Long> ids = new ArrayList<>();
            for (String id : stations) {
                ids.add(Long.valueOf(id));
            }

            Dao<MrtOptionStation, Integer> mrtOptionStationDao = getSharedHelper().getDao(MrtOptionStation.class);
            // The query has no ordering, so rows may not follow the order of the given ids.
            List<MrtOptionStation> mrtOptionStations = mrtOptionStationDao.query(mrtOptionStationDao.queryBuilder().where().in("sid", ids.toArray(new Object[]{})).prepare());

            String mrtOptionLineTitle = "";
            List<String> arrMrtStationTitle = new ArrayList<>();
            // The LinkedHashSet drops repeated line titles and keeps the order in which they were
            // first seen.
            Set<String> mrtOptionTypeTitles = new LinkedHashSet<>();
            for (MrtOptionStation s : mrtOptionStations) {
                // The type title is taken once, from the first row. If no rows match, it stays
                // empty and the subject becomes " / ".
                if (StringUtils.isEmpty(mrtOptionLineTitle)) {
                    mrtOptionLineTitle = mrtOptionStations.get(0).getMrtOptionLine().getMrtOptionType().getTitle();
                }
                arrMrtStationTitle.add(String.format("%s", s.getStation()));
                mrtOptionTypeTitles.add(s.getMrtOptionLine().getTitle());
            }

            String typeTitle = String.format("%s / %s", mrtOptionLineTitle, StringUtils.join(mrtOptionTypeTitles, ","));
            String stationsTitle = StringUtils.join(arrMrtStationTitle, ",");

            List<String> lines = new ArrayList<>();
            lines.add(stationsTitle);
            String jsonTitle = String.format("%s\n%s", typeTitle, StringUtils.join(lines, "\n"));

            OptsDat dat = new OptsDat();
            dat.setContent(jsonTitle);
            dat.setSubject(typeTitle);
            // The parsed ids are stored whether or not the query found matching rows.
            dat.setId(ids);

            return dat;
        } catch (Exception ex) {
            LOG.warn(ex.getMessage());
            return null;
        }
    }

    /**
     * Builds an OptsDat summary from school ids. The subject is the area of the first school's
     * zipcode, written as "codes[0] / codes[1]" from regionLookup. The content puts one "type /
     * name" line per school under it. Example: two schools give "area\nT1 / S1\nT2 / S2". Failures
     * outside the area lookup are logged and return null.
     */
    public OptsDat buildSchoolOptsDat(List<String> schools) {
        try {
            List<Long> ids = new ArrayList<>();
            for (String id : schools) {
                ids.add(Long.valueOf(id));
            }

            Dao<SchoolOption, Integer> schoolOptionDao = getSharedHelper().getDao(SchoolOption.class);
            List<SchoolOption> schoolOptions = schoolOptionDao.query(schoolOptionDao.queryBuilder().where().in("id", ids.toArray(new Object[]{})).prepare());

            List<String> arrSchoolTitle = new ArrayList<>();
            String areaTitle = "";
            for (SchoolOption s : schoolOptions) {
                // A failed area lookup is logged and the school is still listed. While areaTitle
                // stays empty, the lookup is tried again on the next school.
                try {
                    if (StringUtils.isEmpty(areaTitle)) {
                        String[] codes = regionLookup.getZipcodeInfo(schoolOptions.get(0).getZipcode());
                        areaTitle = String.format("%s / %s", codes[0], codes[1]);
                    }
                } catch (Exception ex) {
                    LOG.warn(ex.getMessage());
                }
                arrSchoolTitle.add(String.format("%s / %s", s.getSchoolOptionType().getTitle(), s.getName()));
            }

            String jsonTitle = String.format("%s\n%s", areaTitle, StringUtils.join(arrSchoolTitle, "\n"));

            OptsDat dat = new OptsDat();
            dat.setContent(jsonTitle);
            dat.setSubject(areaTitle);
            dat.setId(ids);

            return dat;
        } catch (Exception ex) {
            LOG.warn(ex.getMessage());
            return null;
        }
    }

    public boolean isMrtType() {
        return searchType != null && searchType.equals(TYPE_MRT);
    }

    public boolean isGeneralType() {
        return searchType == null || searchType.equals(TYPE_GENERAL);
    }

    public boolean isSchoolType() {
        return searchType != null && searchType.equals(TYPE_SCHOOL);
    }

    public boolean isSaleType(){
        return StringUtils.isEmpty(objectType) || objectType.equals("S");
    }
    /**
     * Inflates the condition bar into the action bar layout, with the buy or rent hint as its
     * title, and starts it hidden. Its menu click shows the quick-action grid when the grid is not
     * visible and hides it otherwise. onFilterBarReady runs last, once filterPanel is set.
     */
    public void addFilterBar(ViewGroup actionBarLayout) {
        String text = getTitleText();
        getLayoutInflater().inflate(R.layout.layout_action_conditions, actionBarLayout);
        filterPanel = new ToolbarController(actionBarLayout).setTitle(text).setBarVisibility(View.GONE);
        filterPanel.setArrowImage(R.drawable.ic_arrow_down_white).setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemSearchActivity ths = ItemSearchActivity.this;
                View gridView = ths.findViewById(ths.gridViewId);
                toggleOptionPanel(gridView.getVisibility() != View.VISIBLE);
            }
        });
        onFilterBarReady();
    }

    // Hook for subclasses, called once the filter bar is set up
    public void onFilterBarReady() {
    }

    /**
     * Adds a four-column grid with two quick actions. The near-search item is labelled for map
     * search on sale objects and for nearby buying otherwise. The search-history item uses the
     * sale or the rent icon.
     */
    public void addQuickButtons(ViewGroup actionBarLayout) {
        boolean isSale = isSaleType();
        List<OptionItem> items = new ArrayList<>();
        items.add(new NearSearchItem(this, isSale ? "地圖找屋" : "附近買屋", R.drawable.ic_icon_near, isSale));
        items.add(new SearchHistoryItem(this, "搜尋歷史", isSale ? R.drawable.ic_icon_sell : R.drawable.ic_icon_rent));

        ExpandableHeightGridView gridView = new ExpandableHeightGridView(this);
        gridViewId = newViewId();
        gridView.setId(gridViewId);
        gridView.setSelector(android.R.color.transparent);
        gridView.setBackgroundColor(Color.parseColor("#515658"));
        gridView.setHorizontalSpacing(dpToPx(4));
        gridView.setVerticalSpacing(dpToPx(2));
        gridView.setNumColumns(4);
        // An INVISIBLE view still takes part in layout, unlike a GONE one, so the grid has a
        // measured height for the first slide-in in toggleOptionPanel.
        gridView.setVisibility(View.INVISIBLE);
        gridView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setAdapter(new OptionAdapter(getSelf(), R.layout.layout_action, items));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap goes to the OptionItem at the tapped position.
                items.get(position).onSelect();
            }
        });

        actionBarLayout.addView(gridView);
    }

    /**
     * Builds the label shown for each search option from the current selections.
     */
    public void updateSelectedLabels() {
        displayNames = new String[searchOptions.size()];
        for (int i = 0, len = displayNames.length; i < len; i++) {

            final String m_KeyName = searchOptions.get(i).getKeyName();
            // For a multiple-choice option, the names of the chosen details are joined with
            // commas, and at most two are shown before a suffix. Example for any option but
            // position 1 with x, y and z chosen: "x,y,...". For position 1, the names come from
            // the districts of the city chosen in option 0, and the suffix counts the slots equal
            // to 1. Example: a, b, c and d chosen give "a,b...共4區".
            if (searchOptions.get(i).getMultiple()) {
                List<Integer> sel = selectedChoices.get(i);
                boolean showing = false;
                Integer showCount = 1;
                displayNames[i] = "";
                int choiceSize = sel.size();
                for (int j = 0; j < choiceSize; j++) {
                    if (sel.get(j) == -1) continue;
                    showing = true;
                    // showCount equals 2 only for the second shown name, which is the only one
                    // that needs a comma before it.
                    if (showCount > 1 && showCount <= 2) {
                        displayNames[i] += ",";
                    } else if (showCount > 2) {
                        if (i != 1)
                            displayNames[i] += ",...";
                        else
                            displayNames[i] += String.format("...共%s區", Collections.frequency(sel, 1));
                        break;
                    }
                    if (i != 1)
                        displayNames[i] += optionDetailsByIndex.get(i).get(j).getName();
                    else {
                        try {
                            // District names follow the order of the map that regionLookup
                            // returns, so slot j maps to the j-th district. A lookup failure is
                            // logged and that name is left out.
                            Collection s = regionLookup.getDistricts(regionLookup.getAllCodes()[selectedChoices.get(0).get(0)]).values();
                            String[] dis = (String[]) s.toArray(new String[s.size()]);
                            displayNames[i] += dis[j];
                        } catch (Exception ex) {
                            LOG.warn(ex.getMessage());
                        }
                    }
                    showCount++;
                }
                // If any slot was chosen, the built text is kept; if none was, the option falls
                // through to the default label below.
                if (showing) continue; //用不限
            } else {
                Integer selVal = selectedChoices.get(i).get(0);
                if (selVal != -1) {
                    // In a general search, option 0 is the city: selVal indexes
                    // regionLookup.getAllCodes(), and a selVal equal to the array's length shows
                    // "不限".
                    if (isGeneralType() && i == 0) {//行政區
                        if (selectedChoices.get(i).get(0) != regionLookup.getAllCodes().length) {
                            displayNames[i] = regionLookup.getCityName(regionLookup.getAllCodes()[selectedChoices.get(i).get(0)]);
                        } else {
                            displayNames[i] = "不限";
                        }
                    } else if (isGeneralType() && i == 1) {
                        // For option 1, selVal indexes the district map of the city chosen in
                        // option 0.
                        Collection s = regionLookup.getDistricts(regionLookup.getAllCodes()[selectedChoices.get(0).get(0)]).values();
                        String[] dis = (String[]) s.toArray(new String[s.size()]);
                        displayNames[i] = dis[selectedChoices.get(i).get(0)];
                    } else if (m_KeyName.equals("openselltime_s")){
                        Map<String, String> monthOptions = getMonthOptions();
                        // The label is the month key at position selVal, the same order
                        // buildConditionMap uses.
                        displayNames[i] = monthOptions.keySet().toArray(new String[]{})[selVal];
                    }else {
                        //檢查是否有%存在
                        displayNames[i] = optionDetailsByIndex.get(i).get(selVal).getName();

                        // A "%" detail with a matching input range shows the range's description
                        // instead of the detail's name.
                        if (this.rangeHelper.isPercentOption(i, selVal) && this.rangeHelper.hasRangeKey(m_KeyName)) {
                            String key = searchOptions.get(i).getKeyName();
                            ItemSearchOptonInputRange range = this.rangeHelper.findRangeByKey(key);
                            displayNames[i] = range.getDesc();
                        }
                    }
                    continue;
                }
            }

            // Default when nothing is chosen: the all-region text for the general city option and
            // the all-conditions text for every other option.
            if (isGeneralType() && i == 0) {
                displayNames[i] = getString(R.string.all_region);
            } else {
                displayNames[i] = getString(R.string.all_conditions);
            }
        }
    }

    /**
     * Uses the same sale test as isSaleType: the buy hint for "S" or an empty objectType, and the
     * rent hint otherwise.
     */
    public String getTitleText() {
        return getString((StringUtils.isEmpty(objectType) || objectType.equals("S")) ? R.string.hint_filter_buy : R.string.hint_filter_rent);
    }

    /**
     * Fires overlay2's click listener when the current layout contains that view; when it does
     * not, the method does nothing.
     */
    public void dismissOverlay2() {
        RelativeLayout rlOverlay_sellSearchHistory = findViewById(R.id.overlay2);
        if (rlOverlay_sellSearchHistory == null) return;
        rlOverlay_sellSearchHistory.performClick();
    }

    //Callback from super
    @Override
    public void updateLocation(boolean ready) {
        if (ready) {
            startNearSearch();
        }
    }

    /**
     * Runs a near search for the current object type. For sale objects, it sets the API client's
     * location and opens the map search screen with result code 4. Other objects need location
     * services switched on and a last known location. They then request nearby items with a
     * condition built from an empty filter map and open the grouped map of results.
     */
    public void startNearSearch() {
        LOG.debug("----------------- onNearSearch callback");
        if (!isLocationReady()) {
            showToast(getString(R.string.gps_error_found_location));
            return;
        }

        boolean bSale = isSaleType();
        if (!bSale) {
            // When location services are off, a dialog offers to open the system location
            // settings, and the search stops.
            if (!isLoaded()) {
                new AlertDialog.Builder(ViewUtils.getThemedContext(this))
                        .setTitle(getResources().getString(R.string.gps_setting_tilte))
                        .setMessage(getResources().getString(R.string.gps_setting_message))
                        .setPositiveButton(getResources().getString(R.string.gps_setting_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.gps_setting_cancel, null).show();
                return;
            }

            Location location = getLastLocation();
            if (location == null) {
                showToast("無法取得定位資料");
                return;
            }

            ApiClient.setLocation(location);
        }else {
            Location location = getLastLocation();
            ApiClient.setLocation(location);
        }

        final SrchMgr searchMgr = new SrchMgr(this);
        final ItemSearchCondition condition = searchMgr.createCondition(objectType, new HashMap<String, Set<String>>());

        dismissOverlay2();
        if (bSale){
            startActivityForResult(ItemMapSearchActivity.newDefaultIntent(ItemSearchActivity.this, false), 4);
            return;
        }

        showProgress("搜尋物件中");
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestFailed(ApiResponse res) {
                showToast(getResources().getString(R.string.global_error_message));
                dismissProgress();
            }

            @Override
            public void onRequestSuccess(ApiResponse res) {
                try {
                    // These early returns still reach the finally block and its dismissProgress().
                    if (!res.scOk()) {
                        showToast(getString(R.string.global_error_message));
                        return;
                    }
                    ItemSearchResult searchResult = new Gson().fromJson(res.getJsonData(), ItemSearchResult.class);
                    if (searchResult.getNumFound() == 0) {
                        showToast(getString(R.string.no_search_result));
                        return;
                    }

                    // The condition is saved only when the search found items.
                    searchMgr.saveCondition(objectType, condition);
                    Bundle bundle = new Bundle();
                    bundle.putString("objind", objectType);
                    bundle.putString("total", searchResult.getNumFound().toString());

                    // Keeps only the fields named hid, lat and lng, at every level of the
                    // serialized items, and skips every other field. Each item becomes, for
                    // example, {"hid":..,"lat":..,"lng":..}.
                    final ExclusionStrategy ex = new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes f) {
                            String fieldName = f.getName();
                            return !fieldName.equals("hid") && !fieldName.equals("lat") && !fieldName.equals("lng");
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    };

                    Gson gson = new GsonBuilder().setExclusionStrategies(ex).create();
                    bundle.putString("data", gson.toJson(searchResult.getItems()));

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(ItemSearchActivity.this, bSale ? SellLocationGroupItemMapActivity.class : RentLocationGroupItemMapActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.warn(e.getMessage());
                } finally {
                    dismissProgress();
                }
            }
        }, bSale ? "sellItem.search.near" : "rentItem.search.near", condition).execute();
    }

    /**
     * Looks up the activity's inputRanges by keyName. Each method acts on the first match only.
     * findRangeByKey returns null when nothing matches, so callers check hasRangeKey first.
     */
    public class RangeFilter {
        public boolean hasRangeKey(String key) {
            for (ItemSearchOptonInputRange opt : inputRanges) {
                if (opt.getKeyName().equals(key)) return true;
            }
            return false;
        }

        public ItemSearchOptonInputRange findRangeByKey(String key) {
            for (ItemSearchOptonInputRange opt : inputRanges) {
                if (opt.getKeyName().equals(key)) return opt;
            }
            return null;
        }

        public void removeRangeByKey(String key) {
            for (int i = 0; i < inputRanges.size(); i++) {
                if (inputRanges.get(i).getKeyName().equals(key)) {
                    inputRanges.remove(i);
                    return;
                }
            }
        }

        /**
         * True when option opSelectIndex has a detail at checkIndex whose value contains "%". An
         * index past the end of the list gives false.
         */
        public boolean isPercentOption(Integer opSelectIndex, Integer checkIndex) {
            if (optionDetailsByIndex.get(opSelectIndex).size() > 0 && optionDetailsByIndex.get(opSelectIndex).size() > checkIndex) {
                return optionDetailsByIndex.get(opSelectIndex).get(checkIndex).getValue().contains("%");
            }
            return false;
        }
    }

    /**
     * A non-static inner class, so each item is bound to an ItemSearchActivity; subclasses outside
     * this class construct it through activity.super(...).
     */
    public abstract class OptionItem {
        public String label;
        public int iconRes;

        public OptionItem(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        /**
         * Runs when the item's grid cell is tapped.
         */
        public abstract void onSelect();
    }

    public class OptionAdapter extends ArrayAdapter<OptionItem> {
        public int layoutRes;
        public LayoutInflater layoutInflater;

        public OptionAdapter(Context context, int layoutRes, List<OptionItem> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh TextView for every position, without reusing convertView, and shows
            // the item's icon above its label.
            TextView holder = (TextView) layoutInflater.inflate(layoutRes, parent, false);
            holder.setText(getItem(position).label);
            holder.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(getItem(position).iconRes), null, null);
            return holder;
        }
    }

    /**
     * Builds six month-range choices, label to value, in a fixed order. With the current month M:
     * entry 0 is M+1, labelled with 之後, with value "yyyyMM,*". Entries 1 to 4 are M down to M-3,
     * each with value "yyyyMM,yyyyMM". Entry 5 is M-4, labelled with 之前, with value "*,yyyyMM".
     * Selections store an entry's position, so the LinkedHashMap order matters.
     */
    public Map<String, String> getMonthOptions(){
        if (monthOptions == null) {
            Map<String, String> options = new LinkedHashMap<>();
            DateFormat labelDateFormat = new SimpleDateFormat("yyyy年MM月");
            DateFormat numberDateFormat = new SimpleDateFormat("yyyyMM");
            Date currDate = new Date();
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < 6; i++) {
                String value = "*";
                String label;
                // The calendar is reset to now on each pass, so the offset 1 - i is counted from
                // the current month rather than added up.
                calendar.setTime(currDate);
                calendar.add(Calendar.MONTH, 1 - i);
                label = labelDateFormat.format(calendar.getTime());
                String m_value = numberDateFormat.format(calendar.getTime());
                if (i == 5) {
                    value = String.format("%s,%s", value, m_value);
                    label = String.format("%s之前", label);
                } else if (i == 0) {
                    value = String.format("%s,%s", m_value, value, i);
                    label = String.format("%s之後", label);
                } else {
                    value = String.format("%s,%s", m_value, m_value);
                }
                options.put(label, value);
            }

            monthOptions = options;
        }
        return monthOptions;
    }

    /**
     * Loads the search options of the current object type and starts every selection at -1.
     */
    public void loadOptions() {
        try {
            Dao<ItemSearchOption, Integer> iOptionDao = getSharedHelper().getDao(ItemSearchOption.class);
            // Options of this objectType sorted by ascending sort. Their positions become the
            // option indexes that every other method uses.
            List<ItemSearchOption> itemSearchOptions = iOptionDao.query(iOptionDao.queryBuilder().orderBy("sort", true).where().eq("objind", objectType).prepare());
            //Search for each precondition option
            if (itemSearchOptions.size() > 0) {
                int len = itemSearchOptions.size();
                for (int i = 0; i < len; i++) {

                    List<Integer> tmp_selectIndex = new ArrayList<>();
                    // searchOptions is appended to while the maps start again at key 0, so the
                    // positions stay aligned only if searchOptions is empty before this runs.
                    searchOptions.add(itemSearchOptions.get(i));
                    final Iterator<ItemSearchOptionDetail> detailIt = itemSearchOptions.get(i).getAllItemSearchOptionDetails().iterator();
                    List<ItemSearchOptionDetail> data = new ArrayList<>();
                    while (detailIt.hasNext()) {
                        ItemSearchOptionDetail detail = detailIt.next();
                        data.add(detail);

                        if (itemSearchOptions.get(i).getMultiple()) {
                            tmp_selectIndex.add(-1);
                        }
                    }

                    // Position 1 gets one extra -1 slot, whatever its kind. Example: a multiple
                    // option with three details gets [-1,-1,-1], or [-1,-1,-1,-1] at position 1. A
                    // single option gets [-1], or [-1,-1] at position 1.
                    if (i == 1)
                        tmp_selectIndex.add(-1);

                    if (!itemSearchOptions.get(i).getMultiple()) {
                        tmp_selectIndex.add(-1);
                    }

                    optionDetailsByIndex.put(i, data);
                    // Both maps hold the same list object.
                    optionDetailsByKey.put(itemSearchOptions.get(i).getKeyName(), data);

                    selectedChoices.put(i, tmp_selectIndex);
                }

                // Labels are built only when options exist; when there are none, displayNames is
                // left as it was.
                updateSelectedLabels();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Location is switched on (GPS or network provider).
     */
    public boolean isLoaded() {
        return activityAdapter.isLocationEnabled();
    }

    /**
     * Runs the same option query as loadOptions but leaves out the city_s and zipcode_s options. A
     * database error is logged and gives an empty list rather than null.
     */
    public List<ItemSearchOption> queryOptionsWithoutLocation() {
        try {
            Dao<ItemSearchOption, Integer> itemSearchOptionDao = getSharedHelper().getDao(ItemSearchOption.class);

            Where where = itemSearchOptionDao.queryBuilder().orderBy("sort", true).where();
            return itemSearchOptionDao.query(where.and(
                    where.eq("objind", objectType),
                    where.notIn("keyName", "city_s", "zipcode_s")
            ).prepare());
        } catch (SQLException ex) {
            LOG.error(ex.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Opens the sale search history with result code 2 and fires the overlay's click; it returns
     * true in every case.
     */
    public boolean openSellSearchHistory() {
        Intent intent = new Intent(this, SellSearchHistActivity2.class);
        intent.putExtra("objind", objectType);
        startActivityForResult(intent, 2);
        dismissOverlay2();
        return true;
    }
}
