/*
 * Deprecated sell-search screen built on ItemSearchActivity. onCreate chooses a layout by search
 * type, loads options from the local database into per-index choice lists, and builds the toolbar
 * and the nearby/history menu. It then restores the last saved conditions and any history entry
 * passed in the intent. Option rows open single- or multi-choice dialogs that write into the
 * shared selectedChoices map; in the general search index 0 is the city and index 1 the districts,
 * and range options open a min/max input dialog. The search button turns the choices into a
 * condition map, saves it locally and sends it to the remote search.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption;
import com.zennotia.mobile.data.ItemSearchOptionDetail;
import com.zennotia.mobile.data.ItemSearchOptonInputRange;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.SearchHistory;
import com.zennotia.mobile.manager.SearchHistoryStore;
import android.os.AsyncTask;
import com.zennotia.mobile.ui.ColoredSimpleAdapter;
import com.zennotia.mobile.ui.ExpandableHeightGridView;
import com.zennotia.mobile.ui.OptsDat;
import com.zennotia.mobile.ui.ToolbarController;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

import com.zennotia.acmn.net.ApiClient;
import com.zennotia.acmn.net.ApiStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;

/**
 * The inner listeners and tasks share mutable state with this class: selectedIndex,
 * selectedChoices, selectedLabels, checkedFlags and alertDialog. They touch it from dialog
 * callbacks and from AsyncTask's pre- and post-execute steps, which run on the main thread.
 */
@Deprecated
public class SellSearchActivity2 extends ItemSearchActivity {
    public String logTag = SellSearchActivity2.class.getName();
    public Button searchButton;
    /**
     * Loads and saves the latest conditions under the key from getLastKey.
     */
    public SearchHistoryStore searchHistoryStore = new SearchHistoryStore();

    public final Logger logger = LoggerFactory.getLogger(SellSearchActivity2.class);

    /**
     * Entries of the extra-condition grid; a clicked grid position indexes this list directly.
     */
    public List<OptionItem> menuItems = new ArrayList<>();
    /**
     * The option details of each option key, handed to the history screen.
     */
    public HashMap<String, List<ItemSearchOptionDetail>> mOptionDetails = new HashMap<>();
    /**
     * Request code sent with the MRT/school picker and matched again in onActivityResult.
     */
    public int optionRequestCode = 0x01;    // 選單執行後的結果判斷
    public String optTitle;                 // 捷運站、學校名稱
    public List<String> geoRanges;          // 捷運站、學校編碼
    public String optJson;                  // 捷運站、學校儲存的json字串，用來傳遞給下次搜尋端接收使用

    @BindView(R.id.sell_search_expanded)
    protected ExpandableHeightGridView mExpandableHeightGridView;

    /**
     * 產生搜尋歷史選單所需內容
     */
    void loadSearchHistory() {
        // Only an IndexOutOfBoundsException thrown while starting the task is caught here;
        // failures during the request are handled in the task's own callbacks.
        try {
            new SearchHistoryTask().execute();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Toast.makeText(ZennotiaApplication.getInstance(), "網路發生點小問題，無法撈取搜尋歷史紀錄", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches one page of search history in the background, then opens the history list screen
     * with the page, the parsed entries and the option metadata needed to show them.
     */
    public class SearchHistoryTask extends AsyncTask<Void, Void, ApiResponse> {
        /**
         * page is incremented after it is sent, so after one run it names the next page;
         * onPostExecute steps it back when the page came back empty.
         */
        public int page = 1;
        public int pageSize = 10;

        @Override
        public void onPreExecute() {
            // Being offline only shows a toast; the request still runs.
            if (!isNetworkAvailable()) {
                Toast.makeText(ZennotiaApplication.getInstance(),"目前無網際網路可以使用或網路連線不佳", Toast.LENGTH_SHORT).show();
            }
            // Closes the extra-condition overlay before the progress dialog appears.
            dismissOverlay2();
            showProgress("歷史搜尋資料讀取中");
        }

        @Override
        public ApiResponse doInBackground(Void... params) {
            Map<String, Object> map = new HashMap<>();
            map.put("objind", objectType);
            // Post-increment: the first run sends "1" and leaves page at 2.
            map.put("page", String.valueOf(page++));
            map.put("offset", String.valueOf(pageSize));
            ApiClient apiClient = ApiClient.getInstance(SellSearchActivity2.this);
            ApiResponse apiResponse = apiClient.request("item.search.his", map);
            return apiResponse;
        }

        @Override
        public void onPostExecute(ApiResponse apiResponse) {
            dismissProgress();
            // Success needs both the transport status flag and API status code 0.
            if (apiResponse.getStatus() && apiResponse.getStatusCode() == 0) {
                Bundle bundle = null;
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getJsonData());
                    //透過gson將回應中his的json陣列轉為SearchHistory清單
                    Gson gson = new Gson();
                    ArrayList<SearchHistory> list = gson.fromJson(jsonObject.getString("his"), new TypeToken<ArrayList<SearchHistory>>() {}.getType());
                    SearchHistory.trihis(list);
                    // After a first run page is 2; an empty list resets it to 1, so the bundle
                    // carries 1 instead of 2.
                    if (list.isEmpty()) {
                        page--;
                    }
                    //傳遞相關必要資訊到下一個activity中
                    bundle = new Bundle();
                    bundle.putString("objind", objectType);
                    bundle.putString("page", String.valueOf(page));
                    bundle.putString("offset", String.valueOf(pageSize));
                    bundle.putSerializable("searchHistoryList", list);
                    bundle.putSerializable("mOptionDetails", mOptionDetails);
                    //把選項內容的清單(SearchOption)也放置到bundle中
                    bundle.putSerializable("majorOption", searchOptions);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(SellSearchActivity2.this, SearchHistoryListActivity.class);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Only the server-busy code shows a message; other failures end silently.
                if (ApiStatus.SERVER_BUSY.equals(apiResponse.getStatusCode())) {
                    Toast.makeText(getSelf(), "目前伺服器或網路忙線中，請稍候再試", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reloads the conditions that the last search saved under getLastKey and rebuilds the choice
     * map from them; it must run after loadOptions, because buildSelectedChoices walks
     * searchOptions.
     */
    private void restoreLatestSearch() {
        Map<String, Object> latest = searchHistoryStore.loadLatestConditions(getSelf(), getLastKey());
        if (latest != null && latest.size() > 0) {
            // The casts rely on the store returning the same types that SearchClickListener saved:
            // the range list, the condition map, and the option json and title strings.
            inputRanges = (ArrayList<ItemSearchOptonInputRange>) latest.get("latestInputRangeData");
            HashMap<String, List<String>> latestConditionMap = (HashMap<String, List<String>>) latest.get("latestConditionData");
            selectedChoices = buildSelectedChoices(latestConditionMap);
            optJson = (String) latest.get("latestOptId");
            optTitle = (String) latest.get("latestOptTitle");
            // geo_ranges_s exists only when a school or MRT pick was saved; otherwise the map
            // lookup yields null and geoRanges is cleared.
            geoRanges = latestConditionMap.get("geo_ranges_s");
            updateSelectedLabels();
        }
    }

    /**
     * 接收由搜尋歷史的intent內容直接進行比對是否有記憶體的內容
     * 直接進行搜尋歷史內容讀取動作，並重新比對出來的搜尋條件
     */
    private void restoreFromIntent() {
        // Runs after restoreLatestSearch in onCreate, so a history entry passed in the intent
        // overrides the restored state.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        SearchHistory latestSearchHistory = (SearchHistory) bundle.getSerializable("searchHistory");
        if (latestSearchHistory == null) {
            return;
        }
        Gson gson = new Gson();
        //gson解析搜尋歷史所儲存的復原資料；其中包含若先前選擇條件若有學校或捷運，就必須在此進行直接判斷拆解並且重新塞在選單內容上
        HashMap<String, List<String>> map = gson.fromJson(latestSearchHistory.getData(), new TypeToken<HashMap<String, List<String>>>() {}.getType());
        //如果有找到學校的搜尋結果
        if (!((List<String>) map.get("sch_l") == null)) {
                OptsDat od = SellSearchActivity2.this.buildSchoolOptsDat((List<String>) map.get("sch_l"));
                optTitle = od.getContent();
                geoRanges = (List<String>) map.get("geo_ranges_s");
                Gson gsonOpt = new Gson();
                optJson = gsonOpt.toJson(od);
        }
        //如果有找到捷運的搜尋結果
        if (!((List<String>) map.get("mrt_l") == null)) {
            OptsDat od = SellSearchActivity2.this.buildMrtOptsDat((List<String>) map.get("mrt_l"));
            optTitle = od.getContent();
            geoRanges = (List<String>) map.get("geo_ranges_s");
            Gson gsonOpt = new Gson();
            optJson = gsonOpt.toJson(od);
        }
        // Ranges are reset here, so without a non-empty rangeList extra the screen starts with no
        // ranges, even if restoreLatestSearch loaded some.
        inputRanges = new ArrayList<ItemSearchOptonInputRange>();
        ArrayList<ItemSearchOptonInputRange> savedInputRange = (ArrayList<ItemSearchOptonInputRange>) bundle.getSerializable("rangeList");
        if (savedInputRange != null && !savedInputRange.isEmpty()) {
            inputRanges = savedInputRange;
        }
        // Choices are rebuilt after inputRanges is set, because buildSelectedChoices reads the
        // range list for single-choice options.
        selectedChoices = buildSelectedChoices(map);
        updateSelectedLabels();

        //若intent要求直接搜尋，就直接執行搜尋
        if (bundle.getBoolean("search")) {
            // searchButton is assigned in onCreate before this method runs, so the click reaches
            // SearchClickListener and starts a search with the restored conditions.
            searchButton.performClick();
        }
    }


    /**
     * 透過搜尋紀錄條件解析所需的搜尋選項條件內容，包含捷運、學校等等特殊關鍵條件
     */
    private TreeMap<Integer, List<Integer>> buildSelectedChoices(HashMap<String, List<String>> latestConditionMap) {
        // Maps each option index to the list shape the dialogs expect: single-choice options
        // normally hold one entry (a detail's sort value, or -1), and multi-choice options hold
        // one 1/-1 flag per detail.
        TreeMap<Integer, List<Integer>> optChoices = new TreeMap<>();

        if (searchOptions.size() > 0) {
            int optSize = searchOptions.size();
            for (int i = 0; i < optSize; i++) {
                List<Integer> optValues = new ArrayList<Integer>();
                ItemSearchOption searchOption = searchOptions.get(i);
                String searchKey = searchOption.getKeyName();

                if (searchKey.equals("city_s")) {
                    // An empty city list means no city. Otherwise each stored city id becomes its
                    // position in the city list, so ["3"] gives [2].
                    if (latestConditionMap.get(searchKey).isEmpty()) {
                        // -1 marks no city, the same value loadOptions uses for an unselected
                        // single choice.
                        optValues.add(-1);
                    } else {
                        for (String val: latestConditionMap.get(searchKey)) {
                            // A stored id missing from the code list gives -1 from indexOf, which
                            // the dialog shows as nothing checked.
                            optValues.add(ArrayUtils.indexOf(regionLookup.getAllCodes(), Integer.parseInt(val)));
                        }
                    }
                    // 區域旗標資料的設定，比對郵遞區號編碼
                } else if (searchKey.equals("zipcode_s")) {
                    // The district flags are built from the first id in city_s, so that list needs
                    // at least one entry whenever zipcodes were stored.
                    if (latestConditionMap.get(searchKey).isEmpty()) {
                        optValues.add(-1);
                    } else {
                        // Builds one flag per zipcode of the first stored city. A flag is 1 when a
                        // stored value equals the zipcode at position j in that array. With 5
                        // zipcodes and the first and fourth stored the result is [1,-1,-1,1,-1].
                        String[] zipcodes = regionLookup.getZipcodes(Integer.valueOf(latestConditionMap.get("city_s").get(0)));
                        for (int j = 0; j < zipcodes.length; j++) {
                            List<String> checkedZipcodes = latestConditionMap.get(searchKey);
                            if (!checkedZipcodes.isEmpty()) {
                                boolean checked = false;
                                for (String zipcode : checkedZipcodes) {
                                    if (zipcode.equals(zipcodes[j])) {
                                        optValues.add(1);
                                        checked = true;
                                    }
                                }
                                if (!checked) {
                                    optValues.add(-1);
                                }
                            } else {
                                optValues.add(-1);
                            }
                        }
                    }
                } else {
                    // For every other option, each detail is compared with the stored values for
                    // its key.
                    ItemSearchOption matchOption = searchOptions.get(i);
                    for (ItemSearchOptionDetail detail : matchOption.getAllItemSearchOptionDetails()) {
                        List<String> searchArr = latestConditionMap.get(searchKey);
                        boolean isMulValue = false;
                        if (searchArr != null && !searchArr.isEmpty()) {
                            for (String searchVal : searchArr) {
                                if (searchVal.equals(detail.getValue())) {
                                    // A single-choice option records the matching detail's sort
                                    // value; a multi-choice option records a 1 flag at this
                                    // detail's slot.
                                    if (!searchOptions.get(i).getMultiple()) {
                                        optValues.add(detail.getSort());
                                    } else {
                                        optValues.add(1);
                                    }
                                    isMulValue = true;
                                }
                            }
                        }
                        // An unmatched detail of a multi-choice option still gets -1, keeping one
                        // flag per detail so MultiChoiceListener can index by position.
                        if (searchOptions.get(i).getMultiple() && !isMulValue) {
                            optValues.add(-1);
                        }

                        // When a saved range exists for this key, each visited detail drops the
                        // first entry and appends its own sort value.
                        if (!searchOptions.get(i).getMultiple() && !inputRanges.isEmpty()) {
                            for (ItemSearchOptonInputRange range: inputRanges) {
                                if (range.getKeyName().equals(searchKey)) {
                                    if (!optValues.isEmpty()) {
                                        optValues.remove(0);
                                    }
                                    optValues.add(detail.getSort());
                                    break;
                                }
                            }
                        }
                    }
                    //第二個選項沒有值時補上-1值
                    if (optValues.isEmpty() && i == 1) {
                        optValues.add(-1);
                    }

                    // Any still-empty single-choice option defaults to [-1], which
                    // setSingleChoiceItems shows with nothing checked.
                    if (optValues.isEmpty() && !searchOptions.get(i).getMultiple()) {
                        optValues.add(-1);
                    }
                }

                optChoices.put(i, optValues);
            }
        }
        return optChoices;
    }

    /**
     * 讀取搜尋選項並建立預設的選取狀態
     */
    @Override
    public void loadOptions() {
        // Options are read from the shared local database; a general search takes every option of
        // the object type, and other types use queryOptionsWithoutLocation.
        try {
            Dao<ItemSearchOption, ?> optionDao = getSharedHelper().getDao(ItemSearchOption.class);
            List<ItemSearchOption> options;
            if (isGeneralType()) {
                // Ordered by the sort column, so list index i follows that order in every
                // structure filled below.
                options = optionDao.query(optionDao.queryBuilder().orderBy("sort", true).where().eq("objind", objectType).prepare());
            } else {
                options = queryOptionsWithoutLocation();
            }
            if (options.size() > 0) {
                int optionCount = options.size();
                for (int i = 0; i < optionCount; i++) {
                    List<Integer> choices = new ArrayList<>();
                    // searchOptions, optionDetailsByIndex, mOptionDetails and selectedChoices are
                    // all filled in the same pass with the same i, which keeps positions aligned
                    // across them.
                    searchOptions.add(options.get(i));
                    Iterator<ItemSearchOptionDetail> iterator = options.get(i).getAllItemSearchOptionDetails().iterator();
                    List<ItemSearchOptionDetail> details = new ArrayList<>();
                    while (iterator.hasNext()) {
                        details.add(iterator.next());
                        // A multi-choice option gets one -1 flag per detail, e.g. 4 details give
                        // [-1,-1,-1,-1].
                        if (options.get(i).getMultiple()) {
                            choices.add(-1);
                        }
                    }
                    // Index 1 always receives an extra -1, so a single-choice option there starts
                    // as [-1, -1].
                    if (i == 1) {
                        choices.add(-1);
                    }
                    // A single-choice option gets the -1 entry that its dialog reads as nothing
                    // checked.
                    if (!options.get(i).getMultiple()) {
                        choices.add(-1);
                    }
                    optionDetailsByIndex.put(i, details);
                    // Keyed by option key name for the history screen, which receives this map in
                    // its bundle.
                    mOptionDetails.put(options.get(i).getKeyName(), details);
                    selectedChoices.put(i, choices);
                }
                updateSelectedLabels();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 將當前選單所需的選項資料更新
     */
    @Override
    public void updateSelectedLabels() {
        // Both list adapters are rebuilt from scratch on every call, so every selection callback
        // calls this to refresh the visible rows.
        super.updateSelectedLabels();
        Map<String, List<Map<String, Object>>> adapterSources = buildAdapterMaps();
        ListAdapter adapter, historyAdapter = null;
        // General search shows every option in one list; other types show the non-location options
        // in the first list and a single school/MRT row in the second.
        if (isGeneralType()) {
            List<Map<String, Object>> dat = adapterSources.get("dat");
            adapter = new SimpleAdapter(this, dat, R.layout.sell_location_item_additional_condition_list_item,
                    new String[] { "title", "sub title", "icon" }, new int[] { R.id.title, R.id.sub_title, R.id.icon });
        } else {
            List<Map<String, Object>> sdat2 = adapterSources.get("sdat2");
            List<Map<String, Object>> sdat = buildLocationItems();
            adapter = new ColoredSimpleAdapter(this, sdat2, R.layout.sell_location_item_additional_condition_list_item2,
                    new String[] { "title", "sub title", "icon" }, new int[] { R.id.title, R.id.sub_title, R.id.icon });
            historyAdapter = new ColoredSimpleAdapter(this, sdat, R.layout.sell_location_item_additional_condition_list_item2,
                    new String[] { "title", "sub title", "icon" }, new int[] { R.id.title, R.id.sub_title, R.id.icon });
            ((ColoredSimpleAdapter) historyAdapter).swapStripeColors();
        }
        ListView listViewOption = findViewById(R.id.mainLayout);
        listViewOption.setAdapter(adapter);
        // New listeners are set on each rebuild; they keep no state of their own, so replacing
        // them is harmless.
        listViewOption.setOnItemClickListener(new OptionItemClickListener());

        if (!(historyAdapter == null)) {
            ListView listViewHistory = findViewById(R.id.mainLayout2);
            listViewHistory.setAdapter(historyAdapter);
            listViewHistory.setOnItemClickListener(new HistoryItemClickListener());
        }
    }

    /**
     * 選項清單點擊後顯示對應的選擇對話框
     */
    public class OptionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stores the clicked row, because the dialog listeners only receive an item position
            // and use selectedIndex to know which option they edit.
            selectedIndex = position;
            // Reset for every click; only the district and detail branches below give it a size.
            checkedFlags = new boolean[] { };
            AlertDialog.Builder builder;
            //需要特別為地區資料轉換
            if (isGeneralType() && selectedIndex == 0) {
                ArrayList<String> options = new ArrayList<String>();
                options.addAll(Arrays.asList(regionLookup.getCityNames()));
                options.add("不限");
                String cityOpts[] = options.toArray(new String[options.size()]);
                selectedLabels = cityOpts;
                //如果不是縣市又是行政區列表，需要將上方已存在的資料傳遞到另個結果field
            } else if (isGeneralType() && selectedIndex == 1) {
                // The city choice is a position in the city list; -1 or the trailing unlimited
                // position means there are no districts to list.
                Integer currentCityId = selectedChoices.get(0).get(0);
                if (currentCityId == -1 || currentCityId == regionLookup.getCityNames().length) {
                    Toast.makeText(SellSearchActivity2.this, getResources().getString(R.string.no_city_is_selected), Toast.LENGTH_SHORT).show();
                    return;
                }

                //拆解新增至多選
                Map<String, String> availDistricts = regionLookup.getDistricts(regionLookup.getAllCodes()[currentCityId]);
                selectedLabels = new String[availDistricts.size()];
                checkedFlags = new boolean[availDistricts.size()];
                int diek = 0;
                for (Object distKey: availDistricts.keySet()) {
                    selectedLabels[diek] = availDistricts.get(distKey);
                    diek++;
                }
            } else {
                // Other options list their detail names; a range option with a saved range shows
                // its description appended, e.g. "name (desc )".
                int optionDetailsCount = optionDetailsByIndex.get(selectedIndex).size();
                selectedLabels = new String[optionDetailsCount]; // 選單內容
                checkedFlags = new boolean[optionDetailsCount];  // 是否勾選

                if (optionDetailsCount > 0) {
                    for (int i = 0; i < optionDetailsCount; i++) {
                        selectedLabels[i] = optionDetailsByIndex.get(selectedIndex).get(i).getName();
                        if (rangeHelper.isPercentOption(selectedIndex, i)) {
                            String keyName = searchOptions.get(selectedIndex).getKeyName();
                            ItemSearchOptonInputRange rangeOpt = rangeHelper.findRangeByKey(keyName);
                            if (rangeOpt != null) {
                               selectedLabels[i] = optionDetailsByIndex.get(selectedIndex).get(i).getName() + " (" + rangeOpt.getDesc() + " )";
                            }
                        }
                    }
                }
            }
            logger.debug("--------------- to do change begin------------------");
            // General search uses the themed builder; other types use the custom dialog style and
            // get a larger negative button once the dialog is shown.
            if (isGeneralType()) {
                builder = new AlertDialog.Builder(ViewUtils.getThemedContext(SellSearchActivity2.this));
            } else {
                builder = new AlertDialog.Builder(SellSearchActivity2.this, R.style.AlertDialogStyle);
            }

            // Index 1 gets the location title prefix; every other index gets the general one.
            if (selectedIndex != 1) {
                builder.setTitle(getResources().getString(R.string.general_condition_title) + searchOptions.get(selectedIndex).getValue());
            } else {
                builder.setTitle(getResources().getString(R.string.gis_condition_title) + searchOptions.get(selectedIndex).getValue());
            }
            //如果是要多選的話，把原有的資料設定到是否勾選的旗標
            //如果是單選則設定目前的index
            if (searchOptions.get(selectedIndex).getMultiple()) {
                int optChoices = selectedChoices.get(selectedIndex).size();
                for (int l = 0; l < optChoices; l++) {
                    checkedFlags[l] = selectedChoices.get(selectedIndex).get(l).equals(1);
                }

                builder.setMultiChoiceItems(selectedLabels, checkedFlags, new MultiChoiceListener());
            } else {
                // A single-choice dialog preselects the stored first entry; -1 shows nothing
                // checked.
                builder.setSingleChoiceItems(selectedLabels, selectedChoices.get(selectedIndex).get(0), new OptionChoiceDialogListener());
            }
            // On OK, if the single choice points at a detail whose value has no "%", any saved
            // range for the option is dropped and the labels are refreshed.
            builder.setNegativeButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int opkeyIndex = selectedIndex;
                        String subKey = searchOptions.get(opkeyIndex).getKeyName();
                        // City and district keys skip this range cleanup.
                        if (!subKey.equals("city_s") && !subKey.equals("zipcode_s")) {
                            int ckngIndex = selectedChoices.get(opkeyIndex).get(0);
                            if (!searchOptions.get(selectedIndex).getMultiple()) {
                                if (ckngIndex >= 0 && !optionDetailsByIndex.get(selectedIndex).get(ckngIndex).getValue().contains("%")) {
                                    rangeHelper.removeRangeByKey(subKey);
                                    updateOptionLabel(null, ckngIndex);
                                    updateSelectedLabels();
                                }
                            }
                        }
                    }
                });
            if (!isGeneralType()) {
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                        }
                    });
            } else {
                alertDialog = builder.create();
            }
            // Multi-choice lists need CHOICE_MODE_MULTIPLE, so that getCheckedItemPositions in
            // MultiChoiceListener reports every checked row.
            if (searchOptions.get(selectedIndex).getMultiple()) {
                alertDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            // Window features must be requested before the dialog's content is set up, so this
            // comes before show.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
            logger.debug("--------------- to do change end ------------------");
        }
    }

    /**
     * 建立附近買屋及搜尋歷史的功能選單
     */
    @Override
    public void onFilterBarReady() {
        super.onFilterBarReady();

        // Each item takes this activity as its enclosing instance and calls back into
        // startLocationSearch/requestLocation or loadSearchHistory.
        menuItems.add(new NearbySearchItem(this, "附近買屋", R.drawable.more_nearby_home));
        menuItems.add(new HistorySearchItem(this, "搜尋歷史", R.drawable.more_search_history));


        if (menuItems.size() > 0) {
            mExpandableHeightGridView.setAdapter(new OptionAdapter(getSelf(), R.layout.additional_condition_gridview_item, menuItems));
            mExpandableHeightGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A grid position maps directly to the order of menuItems.
                    menuItems.get(position).onSelect();
                }
            });
        } else {
            findViewById(R.id.additional_condition_layout).setVisibility(View.INVISIBLE);
        }
    }

    //觸發覆蓋區塊的點擊事件
    @Override
    public void dismissOverlay2() {
        RelativeLayout overlay = findViewById(R.id.additional_condition_layout);
        if (overlay == null) {
            return;
        }

        // Performs a click on the overlay layout so its click handler runs; a layout without that
        // view returns early.
        overlay.performClick();
    }

    /**
     * 檢查GPS是否開啟，開啟時以目前位置進行搜尋
     */
    public final void startLocationSearch() {
        // Being offline only shows a toast; the location search still goes ahead.
        if (!isNetworkAvailable()) {
            Toast.makeText(ZennotiaApplication.getInstance(),"目前無網際網路可以使用或網路連線不佳", Toast.LENGTH_SHORT).show();
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the user is offered the system location settings and no search runs;
        // updateLocation and the permission callback can enter this method again later.
        if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            //GPS功能關閉
            new AlertDialog.Builder(ViewUtils.getThemedContext(this))
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.gps_note))
                    .setPositiveButton(getResources().getString(R.string.gps_setting), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                    .setNegativeButton(R.string.title_cancel, null)
                    .show();
            return;
        } else {
            // The flag is set before searchByLocation, which only builds a search when it is true.
            locationRequested = true;
            // The last known location may be null; searchByLocation then shows a toast instead of
            // searching.
            lastLocation = getLastLocation();
            searchByLocation();
        }
    }

    /**
     * 產生學校或捷運選項的清單資料
     */
    public List<Map<String, Object>> buildLocationItems() {
        // Non-school types get the MRT description; an empty optTitle shows the "請選擇" prompt as
        // the sub title.
        String desc = isSchoolType() ? "縣市/區域\n學校分類\n學校名稱" : "區域/路線\n捷運 站名";
        Map<String, Object> item2 = new HashMap<>();
        item2.put("title", desc);
        item2.put("sub title", (StringUtils.isEmpty(optTitle) ? "請選擇" : optTitle));
        item2.put("icon", R.drawable.gis_nearyby_menu_item_background);
        List<Map<String, Object>> sdat2 = new ArrayList<>();
        sdat2.add(item2);
        return sdat2;
    }

    //option 旗標切換 方便查資料 自訂keyName
    public String getLastKey() {
        // General search shares one resource key; other types build a key from the class name and
        // search type, e.g. "SellSearchActivity2_opts_" followed by the type.
        String lastKey;
        if (isGeneralType()) {
            lastKey = getString(R.string.given_general_key);
        } else {
            lastKey = String.format("%s_opts_%s", this.getClass().getSimpleName(), searchType);
        }
        return lastKey;
    }

    /**
     * structAdapterData
     * <p/>
     * 產生介面陣列資料
     */
    public Map<String, List<Map<String, Object>>> buildAdapterMaps() {
        List<Map<String, Object>> dat = new ArrayList<>();
        List<Map<String, Object>> sdat = new ArrayList<>();
        List<Map<String, Object>> sdat2 = new ArrayList<>();

        // Builds one row per option, and each row's sub title comes from displayNames at that
        // option's index.
        for (ItemSearchOption searchOption : searchOptions) {
            Map<String, Object> item = new HashMap<>();
            item.put("title", searchOption.getValue());
            item.put("sub title", displayNames[searchOptions.indexOf(searchOption)]);
            item.put("icon", R.drawable.gis_nearyby_menu_item_background);
            dat.add(item);
            //縣市與行政區放在sdat，其餘放在sdat2
            switch (searchOption.getKeyName().intern()) {
                case "city_s":
                case "zipcode_s":
                    sdat.add(item);
                    break;
                default:
                    sdat2.add(item);
                    break;
            }
        }

        // Callers pick a list by the keys "dat", "sdat" and "sdat2".
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("dat", dat);
        map.put("sdat", sdat);
        map.put("sdat2", sdat2);

        return map;
    }

    //偵測資料後返回狀態 如果正確 直接去執行搜尋
    @Override
    public void updateLocation(boolean isSucces) {
        // Only a successful location update retries the location search; a failure leaves the
        // screen as it is.
        if (isSucces) {
            startLocationSearch();
        }
    }

    /**
     * searchByLocation
     * 以目前位置組成搜尋條件並進行搜尋
     */
    public final void searchByLocation() {
        //flags true 正常搜尋內容
        if (lastLocation == null) {
            // Without a location fix only a toast is shown; a search also needs locationRequested,
            // which startLocationSearch sets.
            Toast.makeText(this, "無法取得定位資料", Toast.LENGTH_SHORT).show();
        } else if (locationRequested && lastLocation != null) {
            // The conditions hold only latitude and longitude, each as a one-element string list,
            // e.g. lat_d ["25.03"].
            HashMap<String, List<String>> parameters = new HashMap<>();
            //設定目前位置的經緯度
            List<String> latList = new ArrayList<String>();
            latList.add(String.valueOf(lastLocation.getLatitude()));
            parameters.put("lat_d", latList);
            List<String> lngList = new ArrayList<String>();
            lngList.add(String.valueOf(lastLocation.getLongitude()));
            parameters.put("lng_d", lngList);

            //更新(建立)搜尋條件歷史紀錄管理器
            new SearchHistoryStore();
            // A fresh id names this search; it is written to the sellSearchCode config row only
            // when the search returns hits.
            pendingKey = SearchHistoryStore.generateUuid();
            try {
                Dao<Config, Integer> configDao = getSharedHelper().getDao(Config.class);
                PreparedQuery<Config> prepare = configDao.queryBuilder().where().eq("key", "sellSearchCode").prepare();
                List<Config> configList = configDao.query(prepare);

                // An empty stored code is sent as a null previous id; otherwise the id of the last
                // search with hits is sent.
                String prevUniqueId = (!configList.get(0).getValue().equals("")) ? configList.get(0).getValue() : null;
                ItemSearchCondition cond = new ItemSearchCondition();
                cond.setUniqueId(pendingKey);
                cond.setPrevUniqueId(prevUniqueId);
                cond.setCondition(parameters);
                new SearchTask().execute(cond);
            } catch (Exception e) {
                Toast.makeText(this, "Connection error!!!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * onActivityResult
     * 當系統指向其他page再回到原本會觸發事件
     * 主要還是進行捷運和學校頁面接收
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("onActivityResult callback");
        // Only an OK result for optionRequestCode is used; a cancelled picker keeps the previous
        // title, geos and json.
        boolean isSubPageSelected = resultCode == Activity.RESULT_OK;
        if (isSubPageSelected && requestCode == optionRequestCode) {
            String opt_title = data.getStringExtra("title");
            ArrayList<String> opt_geos = data.getStringArrayListExtra("geos");
            logger.debug("opts title: " + opt_title);
            logger.debug("opts geos: " + opt_geos);
            optTitle = opt_title;
            geoRanges = opt_geos;
            optJson = data.getStringExtra("jsondat");
            // Rebuilding the lists makes the location row show the new title.
            updateSelectedLabels();
        }
    }

    /**
     * 建立當前啟動的 activity 物件
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate callback");

        // The layout depends on isGeneralType: page2 for general search, page3 otherwise;
        // searchType is read from the intent first.
        searchType = getIntent().getStringExtra(ItemSearchActivity.KEY_TYPE);
        if (isGeneralType()) {
            setContentView(R.layout.additional_condition_page2);
        } else {
            setContentView(R.layout.additional_condition_page3);
        }
        // Binding after setContentView fills mExpandableHeightGridView, which onFilterBarReady
        // uses.
        ButterKnife.bind(this);
        String titleName = getString(R.string.sell_search);
        // objectType "S" is sent as objind in the history and search requests and passed on in
        // their bundles.
        objectType = "S";
        if (isSchoolType()) {
            titleName = "買屋學校搜尋";
        } else if (isMrtType()) {
            titleName = "買屋捷運搜尋";
        }

        // Options load before the menu and before the restore steps, because both restore steps
        // walk searchOptions.
        loadOptions();

        new ToolbarController(getSelf())
            .setTitle(titleName)
            .setArrowImage(R.drawable.ic_menu_black_24dp)
            .setMenuListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar menu toggles the action panel: over 350 ms it slides up and
                    // fades out when visible, or the reverse when hidden.
                    final View actionPanel = findViewById(R.id.mainLayout1);

                    // Visibility is read once, so the start and end listeners agree on the
                    // direction even though the view changes during the animation.
                    boolean isVisible = actionPanel.getVisibility() == View.VISIBLE;
                    AlphaAnimation alphaAnim = isVisible ?
                        new AlphaAnimation(1, 0) :
                        new AlphaAnimation(0, 1);

                    alphaAnim.setDuration(350);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationRepeat(Animation animation) {}

                        @Override public void onAnimationStart(Animation animation) {
                            // A hidden panel is made visible at the start so the fade-in can be
                            // drawn.
                            if (!isVisible) {
                                actionPanel.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override public void onAnimationEnd(Animation animation) {
                            // After hiding, the panel ends as GONE, so it takes no layout space.
                            actionPanel.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                        }
                    });

                    TranslateAnimation transAnim;
                    if (isVisible) {
                        // The slide distance is the panel's full current height.
                        transAnim = new TranslateAnimation(0, 0, 0, -actionPanel.getHeight());

                    } else {
                        transAnim = new TranslateAnimation(0, 0, -actionPanel.getHeight(), 0);
                    }
                    transAnim.setDuration(350);

                    // true makes the fade and the slide share one interpolator.
                    AnimationSet as = new AnimationSet(true);
                    as.addAnimation(alphaAnim);
                    as.addAnimation(transAnim);
                    actionPanel.startAnimation(as);
                }
            });

        onFilterBarReady();

        this.searchButton = (Button) this.findViewById(R.id.additional_condition_search_button);
        searchButton.setOnClickListener(new SearchClickListener());

        restoreLatestSearch();
        restoreFromIntent();
    }

    public class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditText keywordInput = findViewById(R.id.et_keywords);

            // Expects selectedChoices to have entries 0 and 1, which loadOptions creates when at
            // least two options exist.
            boolean districtIsChecked = selectedChoices.get(1).contains(1);
            Integer currentCityValue = selectedChoices.get(0).get(0);
            if (isGeneralType()) {
                // General search needs a keyword or at least one checked district; a real city
                // chosen without any district is rejected by the next check.
                if (keywordInput.getText().toString().equals("") && !districtIsChecked) {
                    Toast.makeText(getSelf(), getResources().getString(R.string.at_least_one_input), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: keyword "x", city at position 3 and no district checked: the first
                // check passes and this one rejects.
                if (!currentCityValue.equals(-1) && !currentCityValue.equals(regionLookup.getCityNames().length) && !districtIsChecked) {
                    Toast.makeText(getSelf(), getResources().getString(R.string.at_least_city_selected), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            //解析map的邏輯產生搜尋所需的條件資料
            HashMap<String, List<String>> map = buildConditionMap(selectedChoices);
            //如果有選擇學校或捷運，放入地區資訊下去
            if (!(geoRanges == null)) {
                map.put("geo_ranges_s", geoRanges);
                //需要捷運或學校資訊
                Gson gson = new Gson();
                // optJson has to be set whenever geoRanges is; both come from onActivityResult or
                // from restored history.
                OptsDat od = gson.fromJson(optJson, OptsDat.class);
                List<String> sch_opts = new ArrayList<>();

                for(Long ccd: od.getId()){
                    sch_opts.add(String.valueOf(ccd));
                }
                map.put(isMrtType() ? "mrt_l" : "sch_l", sch_opts);
            }
            // 檢查必填選項學校和捷運
            if (!isGeneralType() && (geoRanges == null || geoRanges.isEmpty())) {
                Toast.makeText(SellSearchActivity2.this,
                        isMrtType() ? "請至少選擇一個捷運站" : "您尚未選擇學校，請先選擇學校所在位置",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            List<String> keywordList = new ArrayList<>();
            if (!keywordInput.getText().toString().equals("")) {
                keywordList.add(keywordInput.getText().toString());
                map.put("BODY_mt", keywordList);
            }

            // Every search starts at page 1 with 8 items per page.
            List<String> pageList = new ArrayList<>();
            pageList.add("1");
            map.put("page", pageList);

            List<String> offsetList = new ArrayList<>();
            offsetList.add(String.valueOf(8));
            map.put("offset", offsetList);

            //更新(建立)搜尋條件歷史紀錄管理器
            new SearchHistoryStore(objectType);
            // A general search with a real city appends "-" and the city position, e.g. "<uuid>-3"
            // for position 3.
            pendingKey = SearchHistoryStore.generateUuid();
            int districts = selectedChoices.get(0).get(0);
            int oriDistricts = regionLookup.getCityNames().length;
            if (isGeneralType() && districts != -1 && districts != oriDistricts) {
                pendingKey = pendingKey + "-" + selectedChoices.get(0).get(0).toString();
            }
            try {
                Dao<Config, Integer> configDao = getSharedHelper().getDao(Config.class);
                PreparedQuery<Config> prepare = configDao
                    .queryBuilder()
                    .where()
                    .eq("key", "sellSearchCode")
                    .prepare();
                List<Config> configList = configDao.query(prepare);

                // As in searchByLocation, an empty stored code becomes a null previous id.
                String prevUniqueId = (!("".equals(configList.get(0).getValue())))? configList.get(0).getValue():null ;
                ItemSearchCondition cond = new ItemSearchCondition();
                cond.setUniqueId(pendingKey);
                cond.setPrevUniqueId(prevUniqueId);
                cond.setCondition(map);
                new ItemSearchTask().execute(cond);
                logger.debug(">>> lastKey: " + getLastKey());
                // Conditions are saved right after the task starts, whatever the search returns,
                // so restoreLatestSearch can rebuild this state next time.
                searchHistoryStore.saveLatestConditions(getSelf(), getLastKey(), map, inputRanges, optJson, optTitle);
            } catch (Exception e) {
                Toast.makeText(SellSearchActivity2.this, "Connection error!!!", Toast.LENGTH_SHORT).show();
            }

            return;
        }
    }

    /**
     * 實作為搜尋非同步所需進行的搜尋結果內容
     */
    public class ItemSearchTask extends AsyncTask<ItemSearchCondition, Void, ApiResponse> {
        /**
         * Kept from doInBackground so onPostExecute can hand the exact condition to the results
         * list.
         */
        public ItemSearchCondition cond;

        @Override
        public void onPreExecute() {
            if (!isNetworkAvailable()) {
                Toast.makeText(ZennotiaApplication.getInstance(),"目前無網際網路可以使用或網路連線不佳", Toast.LENGTH_SHORT).show();
            }
            showProgress("搜尋物件中");
        }

        @Override
        public ApiResponse doInBackground(ItemSearchCondition... params) {
            cond = params[0];
            ApiClient apiClient = ApiClient.getInstance(SellSearchActivity2.this);
            // The same API method as the nearby search; only the screen opened on results differs.
            return apiClient.request("sellItem.search.sort",params[0]);
        }

        @Override
        public void onPostExecute(ApiResponse apiResponse) {
            dismissProgress();
            if (apiResponse.getStatus() && apiResponse.getStatusCode() == 0) {
                Gson parser = new Gson();
                ItemSearchResult data = parser.fromJson(apiResponse.getJsonData(), ItemSearchResult.class);
                // Zero hits leave sellSearchCode unchanged and show the empty-result alert instead
                // of opening the list.
                if (data.getNumFound() > 0) {
                    try {
                        //記錄此次搜尋的代碼
                        UpdateBuilder<Config, Integer> updateBuilder = configDao.updateBuilder();
                        updateBuilder.updateColumnValue("value", pendingKey).where().eq("key", "sellSearchCode");
                        updateBuilder.update();
                        Bundle bundle = new Bundle();
                        bundle.putString("objind", objectType);
                        bundle.putString("total", data.getNumFound().toString());
                        bundle.putSerializable("itemSearchResult", data);
                        // The list screen receives the first result page, its total and the
                        // condition that produced it.
                        bundle.putSerializable("itemSearchCondition", cond);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(SellSearchActivity2.this, SellItemListActivity3.class);
                        startActivity(intent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    new AlertDialog.Builder(ViewUtils.getThemedContext(SellSearchActivity2.this))
                        .setView(null)
                        .setMessage(getResources().getString(R.string.item_empty))
                        .setNegativeButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                }
            } else {
                if (ApiStatus.SERVER_BUSY.equals(apiResponse.getStatusCode())) {
                    Toast.makeText(getSelf(), "目前伺服器或網路忙線中，請稍候再試", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 以目前位置搜尋，有結果時開啟地圖頁面
     */
    public class SearchTask extends AsyncTask<ItemSearchCondition, Void, ApiResponse> {
        @Override
        public void onPreExecute() {
            dismissOverlay2();
            showProgress("搜尋物件中");
        }

        @Override
        public ApiResponse doInBackground(ItemSearchCondition... params) {
            ApiClient apiClient = ApiClient.getInstance(SellSearchActivity2.this);
            return apiClient.request("sellItem.search.sort", params[0]);
        }

        @Override
        public void onPostExecute(ApiResponse apiResponse) {
            dismissProgress();
            // Unlike ItemSearchTask, a failed response here shows no message at all.
            if (apiResponse.getStatus() && apiResponse.getStatusCode() == 0) {
                Gson parser = new Gson();
                ItemSearchResult data = parser.fromJson(apiResponse.getJsonData(), ItemSearchResult.class);
                // On hits the map screen opens with only objind and the total; the results
                // themselves are not passed.
                if (data.getNumFound() > 0) {
                    try {
                        Dao<Config, Integer> configDao = getSharedHelper().getDao(Config.class);
                        UpdateBuilder<Config, Integer> updateBuilder = configDao.updateBuilder();
                        updateBuilder.updateColumnValue("value", pendingKey).where().eq("key", "sellSearchCode");
                        updateBuilder.update();
                        Bundle bundle = new Bundle();
                        bundle.putString("objind", objectType);
                        bundle.putString("total", data.getNumFound().toString());
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(SellSearchActivity2.this, SellLocationGroupItemMapActivity.class);
                        startActivity(intent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Returns so that the empty-result alert below shows only for zero hits.
                    return;
                }
                new AlertDialog.Builder(ViewUtils.getThemedContext(SellSearchActivity2.this))
                    .setView(null)
                    .setMessage(getResources().getString(R.string.item_empty))
                    .setNegativeButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * 開啟捷運站或學校的選擇頁面
     */
    public class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            logger.debug("onItemClick callback: " + position);
            // Opens the MRT or school picker, passing the previous selection json when one exists;
            // the reply arrives in onActivityResult.
            Intent intent = new Intent(SellSearchActivity2.this, MrtSchoolSearchActivity.class);
            intent.putExtra(MrtSchoolSearchActivity.TYPE_EXTRA_KEY, isMrtType() ? MrtSchoolSearchActivity.MRT_TYPE_VALUE : MrtSchoolSearchActivity.SCHOOL_TYPE_VALUE);
            if (!StringUtils.isEmpty(optJson)) {
                intent.putExtra(ItemSearchActivity.TYPE_JSON_DATA, optJson);
            }
            startActivityForResult(intent, optionRequestCode);
        }
    }

    /**
    *
    * 單選項目點選後更新選取資料，範圍項目則顯示輸入範圍的對話框
    *
    */
    public class OptionChoiceDialogListener implements DialogInterface.OnClickListener {
        /**
         * Set each time a range dialog is built; RangeSaveClickListener reads them through
         * RangeDialogListener.
         */
        public EditText minInput;
        public EditText maxInput;
        // 供範圍輸入對話框取得所屬的activity
        final SellSearchActivity2 activity = SellSearchActivity2.this;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // valueKey is captured for the range lookup and for the cancel handler below.
            String valueKey = searchOptions.get(selectedIndex).getKeyName();

            //判定是否有點選同一縣市

            //這邊判定是選取哪一個index去改選取的資料
            List<Integer> districts = new ArrayList<Integer>();
            int districtIndex = 0;
            //如果未點選縣市
            if(isGeneralType() && selectedIndex == 0 && (selectedChoices.get(districtIndex).get(0) != which
                    || selectedChoices.get(districtIndex).get(0) == regionLookup.getCityNames().length)) {
                // When a different city or the unlimited entry is chosen, the district flags are
                // reset: one -1 per district of the new city, e.g. twelve for a city with 12
                // districts, or a single -1 for unlimited.
                if(which != regionLookup.getCityNames().length) {
                    int distSize = regionLookup.getDistricts(regionLookup.getAllCodes()[which]).size();
                    for (int i = 0; i < distSize; i++) {
                        //這個-1表示不點選
                        districts.add(-1);
                    }
                } else {
                    districts.add(-1);
                }

                //這個1的選單表示的是行政區
                selectedChoices.put(1, districts);
            }

            //範圍項目顯示輸入範圍的對話框，其餘直接記錄點選的項目
            if ((!isGeneralType() || selectedIndex != 0) && rangeHelper.isPercentOption(selectedIndex, which)) {
                // Range details open an input dialog; in the general search the city row never
                // reaches this branch.
                ItemSearchOptionDetail curOpDtail = optionDetailsByIndex.get(selectedIndex).get(which);
                String rangeDetailValue = curOpDtail.getValue();
                // The detail value is split on commas; the last number in the first part becomes
                // bottom and the last number in later parts becomes top, e.g. "a3,b5" gives bottom
                // 3 and top 5.
                List<String> range = Arrays.asList(rangeDetailValue.split(","));
                int top = 0, bottom = 0;
                for (int i = 0; i < range.size(); i++) {
                    //提取字串中的數字
                    Pattern numberPat = Pattern.compile("-?\\d+");
                    Matcher numberMatch = numberPat.matcher(range.get(i));
                    while (numberMatch.find()) {
                        if (i == 0) {
                            bottom = Integer.parseInt(numberMatch.group());
                        } else {
                            top = Integer.parseInt(numberMatch.group());
                        }
                    }
                }
                String inputDesc = "請輸入" + searchOptions.get(selectedIndex).getValue() + "範圍";
                LayoutInflater inflater = getSelf().getLayoutInflater();
                String startRangeValue = "";
                String endRangeValue = "";

                View layout = inflater.inflate(R.layout.price_range_input, null);

                //直接處理如果包含這個key值，去拿出來直接塞到輸入中
                for (ItemSearchOptonInputRange inputRange : inputRanges) {
                    if (inputRange.getKeyName().equals(valueKey)) {
                        startRangeValue = inputRange.getStartValue();
                        endRangeValue = inputRange.getEndValue();
                        break;
                    }
                }
                // The unit shown in the hints depends on the key; any key not listed below gets 樓.
                String unit = "樓";
                logger.debug(">>>>> " + valueKey);
                if (valueKey.equals("listprice_l")) {
                    unit = "萬";
                } else if (valueKey.equals("rental_l")) {
                    unit = "元";
                } else if (valueKey.equals("findate_l")) {
                    unit = "年";
                }
                logger.debug("unit >>>>>>>>>> " + unit);

                minInput = (EditText) layout.findViewById(R.id.et_keywords_from);
                minInput.setHint("起始" + searchOptions.get(selectedIndex).getValue() + " (最多" + bottom + "個字元，單位為" + unit + ")");
                // bottom and top serve as maximum input lengths, so bottom 3 allows at most three
                // characters in the start field.
                minInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(bottom) });
                minInput.setText(startRangeValue.isEmpty() ? "" : startRangeValue);

                maxInput = (EditText) layout.findViewById(R.id.et_keywords_to);
                maxInput.setHint("結束" + searchOptions.get(selectedIndex).getValue() + " (最多" + top + "個字元，單位為" + unit + ")");
                maxInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(top) });
                maxInput.setText(endRangeValue.isEmpty() ? "" : endRangeValue);

                AlertDialog launcher = (AlertDialog) new AlertDialog.Builder(ViewUtils.getThemedContext(SellSearchActivity2.this))
                        .setTitle(curOpDtail.getName())
                        .setView(layout)
                        .setMessage(inputDesc)
                        .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                            // This handler does nothing; closing on valid input is done by
                            // RangeSaveClickListener through the RangeDialogListener set below.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface rangeDialog, int button) {
                                // Cancel drops the saved range and resets the option to no
                                // selection before the dialog closes.
                                rangeHelper.removeRangeByKey(valueKey);
                                //恢復成基本狀態
                                selectedChoices.get(selectedIndex).set(0, -1);
                                updateOptionLabel(null, which);
                                updateSelectedLabels();
                                rangeDialog.cancel();
                            }
                        })
                        .create();

                //設定點選確定、取消按鈕後反應，原則上點選肯定是要正確範圍後拿到資料後關閉，否則有錯誤存在
                launcher.setOnShowListener(new RangeDialogListener(this, launcher, valueKey, which));

                launcher.show();
            } else {
                // A plain choice stores the clicked position as the option's single selection.
                selectedChoices.get(selectedIndex).set(0, which);

                updateOptionLabel(null, which);
                updateSelectedLabels();
            }
        }
    }

    /**
     * updateOptionLabel
     * <p/>
     * 用來更新當前點選選單項目時，並新增項目選單後後綴文字值，例如案範圍單位
     */
    void updateOptionLabel(ItemSearchOptonInputRange rangeData, Integer which) {
        // Updates one label of the open dialog in place, ignoring positions at or beyond the
        // detail count; alertDialog must still hold the dialog for selectedIndex.
        if (optionDetailsByIndex.get(selectedIndex).size() > 0) {
            if (optionDetailsByIndex.get(selectedIndex).size() > which) {
                if (rangeData != null) {
                    selectedLabels[which] = optionDetailsByIndex.get(selectedIndex).get(which).getName() + " (" + rangeData.getDesc()+ " )";
                } else {
                    selectedLabels[which] = optionDetailsByIndex.get(selectedIndex).get(which).getName();
                }

                ((BaseAdapter) alertDialog.getListView().getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * 多選項目點選後更新選取資料，區域最多選擇五個
     */
    public class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Checking stores 1 and unchecking stores -1 at the clicked position.
            if (isChecked) {
                //加上5個區限制
                //如果是選其他區域
                if (selectedIndex != 1) {
                    selectedChoices.get(selectedIndex).set(which, 1);
                } else {
                    // For the district option the checked count comes from the list view, which
                    // already includes this click, so a sixth check gives count 6 and is undone.
                    ListView list = ((ListView) alertDialog.getListView());
                    SparseBooleanArray selected = list.getCheckedItemPositions();
                    int size = selected.size(); // number of name-value pairs in the array

                    int count = 0;
                    for (int i = 0; i < size; i++) {
                        boolean val = selected.valueAt(i);
                        if (val) {
                            count++;
                        }
                    }

                    //如果大於五個，跳出來沒得選，並取消當前選項的勾選
                    if (count > 5) {
                        // The flag array and the list row are both unchecked so the dialog matches
                        // the stored state, in which this position stays -1.
                        checkedFlags[which] = false;
                        alertDialog.getListView().setItemChecked(which, false);
                        Toast.makeText(getSelf(), "區域選擇五個是上限", Toast.LENGTH_SHORT).show();
                    } else {
                        selectedChoices.get(selectedIndex).set(which, 1);
                    }
                }
            } else {
                selectedChoices.get(selectedIndex).set(which, -1);
            }
            // Errors while refreshing the labels are only logged.
            try {
                updateSelectedLabels();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * 啟動時會執行到在此頁面的事件
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action panel starts hidden on every resume; the toolbar menu toggles it.
        findViewById(R.id.mainLayout1).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Clears the shared image loader's memory cache when this screen is destroyed.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        super.onDestroy();
    }

    /**
     * 處理定位權限要求的結果
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is treated as the location request: a grant starts the location search,
        // and a denial or an empty result does nothing.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logger.debug("the gps granted");
                startLocationSearch();
            }
        }
    }
}
