/*
 * Rent search screen that loads search options from the local ORMLite database, lets the user pick
 * values through single-choice, multi-choice and range dialogs, and posts the resulting condition
 * map to rentItem.search.sort. Selections live in selectedChoices by option position. A
 * single-choice option holds one entry with the chosen detail position or -1. A multi-choice
 * option holds one entry per detail, each 1 or -1. MRT and school modes take their location from
 * MrtSchoolSearchActivity instead of the city and district options. onCreate restores the last
 * saved search and then any history passed in the intent, which may start a search.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zennotia.acmn.net.ApiRequest;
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
import com.zennotia.mobile.ui.ColoredSimpleAdapter;
import com.zennotia.mobile.ui.ExpandableHeightGridView;
import com.zennotia.mobile.ui.OptsDat;
import com.zennotia.mobile.ui.ToolbarController;

import app.browser.ViewUtils;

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

import org.json.JSONObject;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RentSearchActivity2 extends ItemSearchActivity {

    public final String className = RentSearchActivity2.class.getName();

    public Button searchButton;
    /**
     * Reads and writes the latest conditions under getCacheKey(): the search button saves them,
     * and restoreLatestSearch loads them back when the screen is created.
     */
    public final SearchHistoryStore searchCache = new SearchHistoryStore();

    @BindView(R.id.gridView1)
    protected ExpandableHeightGridView mExpandableHeightGridView;
    /**
     * Shortcut entries for the features grid, filled in onFilterBarReady; a grid click calls
     * onSelect on the entry at the clicked position.
     */
    public List<ItemSearchActivity.OptionItem> gridItems = new ArrayList<ItemSearchActivity.OptionItem>();

    /**
     * Location picked in MrtSchoolSearchActivity: the display title, the geo range strings and the
     * JSON of its ids. onActivityResult, restoreLatestSearch and restoreFromExtras set them. A
     * non-null geoRanges makes the search send geo_ranges_s plus mrt_l or sch_l.
     */
    public String optionTitle;
    public List<String> geoRanges;
    public String optionJson;

    /**
     * Toolbar whose menu button slides and fades the drawer_lm_prd panel open or closed; see the
     * listener built in onCreate.
     */
    public ToolbarController optionDialog ;
    /**事件空處理*/
    public View.OnClickListener emptyClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**觸發區塊點擊*/
    @Override
    public void dismissOverlay2() {
        // findViewById gives null when the current layout has no features view, so the click is
        // only simulated when that view exists.
        RelativeLayout overlay = ((RelativeLayout) findViewById(R.id.features));
        if (overlay == null) {
            return;
        }

        overlay.performClick();
    }

    /**載入搜尋歷史*/
    public final void fetchSearchHistory(){
        // Skipped while isBusy() reports true. The request asks for page 1 with 10 entries for the
        // current objectType; success goes to onHistoryLoaded and failure to showConnectionError.
        if (!isBusy()) {
            try {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("objind", objectType);
                post.put("page", String.valueOf(1));
                post.put("offset", String.valueOf(10));
                showProgress("歷史搜尋資料讀取中");
                ApiRequest request = new ApiRequest(
                        new ApiRequest.ApiCallback(getContext()) {
                            @Override
                            public void onRequestFailed(ApiResponse response) {
                                showConnectionError(response);
                            }

                            @Override
                            public void onRequestSuccess(ApiResponse response) {
                                onHistoryLoaded(response);
                            }
                        },
                        "item.search.his",
                        post
                );
                request.execute();
            } catch (IndexOutOfBoundsException i) {
                i.printStackTrace();
                Toast.makeText(ZennotiaApplication.getInstance(), "網路發生點小問題，無法擷取搜尋歷史紀錄", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showConnectionError(ApiResponse r) {
        // Logs the server message and shows the generic connection error text from resources.
        LOG.error(String.format("connection err: %s", r.getMessage()));
        showToast(getResources().getString(R.string.zennotia_connection_error_msg));
        return;
    }
    /**
     * dismissProgress runs first on every path. On a good status the "his" array is parsed and passed
     * through SearchHistory.trihis. It then goes to SearchHistoryListActivity together with
     * optionDetailsByKey and searchOptions. A parse failure is only logged, and no screen opens.
     */
    public void onHistoryLoaded(ApiResponse r){
        dismissProgress();

        if (r.scOk()) {
            try {
                JSONObject jsonObject = new JSONObject(r.getJsonData());
                LOG.debug("jsonObject his :" + jsonObject.getString("his"));
                ArrayList<SearchHistory> searchHistoryList = new Gson()
                        .fromJson(jsonObject.getString("his"),
                                new TypeToken<ArrayList<SearchHistory>>() {
                                }.getType());
                SearchHistory.trihis(searchHistoryList);
                Bundle bundle = new Bundle();
                bundle.putString("objind", objectType);
                bundle.putString("page", "1");
                bundle.putString("offset", "20");
                LOG.debug("searchHistoryList :" + searchHistoryList);
                LOG.debug("mMajorOption class :" + String.valueOf(searchOptions.getClass()));
                LOG.debug("mOptionDetails :" + optionDetailsByKey);
                bundle.putSerializable("searchHistoryList", searchHistoryList);
                bundle.putSerializable("mOptionDetails", optionDetailsByKey);
                bundle.putSerializable("majorOption", searchOptions);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(this, SearchHistoryListActivity.class);
                startActivity(intent);
                return;
            } catch (Exception e) {
                LOG.error(e.getMessage());
                return;
            }

        } else {
            showToast(getString(R.string.zennotia_connection_error_msg));
        }
    }

    /**
     * dismissProgress runs here and again in the finally block, so it is reached on every path, including
     * a thrown exception.
     */
    public void onSearchResult(ApiResponse r, ItemSearchCondition condition) {
        dismissProgress();

        try {
            if (r.scOk()) {
                Gson gson = new Gson();
                ItemSearchResult rslt = gson.fromJson(r.getJsonData(), ItemSearchResult.class);

                // Only a positive count opens the list. An empty result shows a toast and returns,
                // and the finally block still dismisses progress.
                if (rslt.getNumFound() > 0) {
                    try{
                        // Stores pendingKey in the Config row keyed rentSearchCode. The next
                        // search reads that row and sends it as prevUniqueId, so the key advances
                        // only after a search that found items.
                        UpdateBuilder<Config, Integer> updateCfg = configDao.updateBuilder();
                        updateCfg.updateColumnValue("value", pendingKey).
                                where().
                                eq("key", "rentSearchCode");
                        updateCfg.update();

                        Bundle bundle = new Bundle();
                        bundle.putString("objind", objectType);
                        bundle.putString("total", rslt.getNumFound().toString());
                        bundle.putSerializable("itemSearchResult", rslt);
                        bundle.putSerializable("itemSearchCondition", condition);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(this, RentItemListActivity.class);
                        startActivity(intent);
                    }catch (SQLException sqle){
                        sqle.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } else {
                    showToast("很抱歉！目前沒有符合您需求的物件，請放寬搜尋條件或重新搜尋");

                    return;
                }

            } else {

                // A non-ok status shows the connection error toast and changes nothing else.
                LOG.debug("status is failed");

                showToast(getString(R.string.zennotia_connection_error_msg));
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            dismissProgress();
        }
    };

    /**搜尋按鈕點擊*/
    public class SearchClickListener implements View.OnClickListener{

        /**
         * Validates the input for the current mode and builds the condition map from
         * selectedChoices plus location, keyword and paging. It then creates a new search key,
         * links it to the previous one stored in Config, sends the request and saves the
         * conditions as the latest search.
         */
        @Override
        public void onClick(View anchorView) {
            EditText mInput = ((EditText) findViewById(R.id.choose_search_prompt));
            try {
                // The result is ignored; when there is no entry 1 the call throws and control goes
                // to the catch below, which shows a toast but still lets the search continue.
                selectedChoices.get(1).contains(1);
                // Entry 0 of option 0 is the city position: -1 when nothing is chosen, and
                // getCityNames().length for the extra last item that OptionClickListener appends
                // after the city names.
                Integer cityAMappedValue=selectedChoices.get(0).get(0);
                if(isGeneralType()){
                    // City -1 or the "不限" position blocks the search only when the keyword box
                    // is empty.
                    if((cityAMappedValue.equals(-1)||cityAMappedValue.equals(regionLookup.getCityNames().length))&&(mInput.getText().toString()).equals("")){
                        showToast("請選擇縣市或輸入關鍵字搜尋");
                        return;
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
                Toast.makeText(
                        getSelf(),
                        getResources().getString(R.string.nokeywords), Toast.LENGTH_SHORT)
                        .show();
            }

            // buildConditionMap builds the condition map from selectedChoices; the location,
            // keyword and paging entries below are added to that map.
            HashMap<String, List<String>> pendingCondition = buildConditionMap(selectedChoices);

            // 帶入學校/捷運的選擇
            if(geoRanges!=null){
                // optionJson is parsed as OptsDat, and each of its ids is sent as a decimal string
                // under mrt_l in MRT mode or sch_l otherwise, next to the geo ranges.
                pendingCondition.put("geo_ranges_s", geoRanges);
                OptsDat dataOpts = new Gson().fromJson(optionJson,OptsDat.class );
                List<String> pendingGeoIds= new ArrayList<String>();
                for(Long l: dataOpts.getId()){
                    pendingGeoIds.add(String.valueOf(l));
                }
                String geoObj = (isMrtType()?"mrt_l":"sch_l");
                pendingCondition.put(geoObj, pendingGeoIds);

            }

            // MRT and school modes refuse to search without at least one geo range; the toast text
            // depends on the mode.
            if(!isGeneralType()){
                if(geoRanges==null
                        ||geoRanges.isEmpty()
                        ){
                    if (isMrtType()){
                        Toast.makeText(RentSearchActivity2.this, "請至少選擇一個捷運站"
                                , Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(RentSearchActivity2.this, "您尚未選擇學校，請先選擇學校所在位置"
                                , Toast.LENGTH_SHORT).show();
                    }

                    return;
                }
            }

            // The keyword is sent under BODY_mt only when the box is not empty.
            if (!(mInput.getText().toString()).equals("")) {
                List<String> bodyKeyword = new ArrayList<String>();
                bodyKeyword.add(mInput.getText().toString());

                pendingCondition.put("BODY_mt", bodyKeyword);

            }

            //set pagination parameter
            List<String> pageParam = new ArrayList<String>();
            // Each condition value is a list of strings, so paging is sent as single-element
            // lists: page 1 with 8 items.
            pageParam.add("1");
            pendingCondition.put("page", pageParam);
            List<String> offsetParam = new ArrayList<String>();
            offsetParam.add("8");
            pendingCondition.put("offset", offsetParam);

            new SearchHistoryStore(objectType);
            // pendingKey is a new unique id for this search; it is written to Config only after a
            // search that returns items, in onSearchResult.
            pendingKey =SearchHistoryStore.generateUuid();
            // 有選擇縣市時，搜尋編號加上縣市
            try{
                // In general mode with a real city chosen, the city position is appended: position
                // 3 gives the generated id followed by -3. Neither -1 nor the extra last position
                // adds a suffix.
                if (isGeneralType() && selectedChoices.get(Integer.valueOf(0)).get(0) != -1
                        && selectedChoices.get(Integer.valueOf(0)).get(0) != regionLookup.getCityNames().length) {
                    pendingKey+="-"+String.valueOf(selectedChoices.get(0).get(0));
                }

            }catch (Exception me){
                LOG.error(me.getMessage());
            }

            try {
                // This local DAO is used only for the lookup below; onSearchResult writes through
                // configDao instead.
                Dao<Config, Integer> configDao = getSharedHelper().getDao(Config.class);

                /*deal with former key*/
                String fkey=null;
                QueryBuilder<Config, Integer> queryBuilderCfg = configDao.queryBuilder();
                // Reads the previous search key. The rentSearchCode row must exist: with no rows,
                // get(0) throws and the catch below shows the connection error toast without
                // sending anything.
                List<Config> configLst = configDao.query(queryBuilderCfg
                        .where().eq("key", "rentSearchCode")
                        .prepare());
                // An empty stored value leaves prevUniqueId null.
                if(!"".equals(configLst.get(0).getValue())){
                    fkey=configLst.get(0).getValue();
                }

                // Declared final so the callback can hand the same condition object to
                // onSearchResult, which passes it on to RentItemListActivity.
                final ItemSearchCondition finalCondition=new ItemSearchCondition();
                finalCondition.setUniqueId(pendingKey);
                finalCondition.setPrevUniqueId(fkey);
                finalCondition.setCondition(pendingCondition);

                /* Search request */
                showProgress("搜尋物件中");
                ApiRequest request = new ApiRequest(
                        new ApiRequest.ApiCallback(getContext()) {
                            @Override
                            public void onRequestFailed(ApiResponse response) {
                                showConnectionError(response);
                            }

                            @Override
                            public void onRequestSuccess(ApiResponse response) {
                                onSearchResult(response,finalCondition);
                            }
                        },
                        "rentItem.search.sort",
                        finalCondition
                );
                // execute starts the request. The next statement then saves the conditions,
                // ranges, optionJson and optionTitle as the latest search under getCacheKey(),
                // whatever the server later answers.
                request.execute();

                /*keep the history*/
                searchCache.saveLatestConditions(getSelf(), getCacheKey(), pendingCondition,inputRanges,optionJson,optionTitle);
            }catch (Exception e){
                Toast.makeText(RentSearchActivity2.this, "Connection error!!!"
                        , Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**條件項目點擊，開啟選擇對話框*/
    public class OptionClickListener implements AdapterView.OnItemClickListener{

        /**
         * Fills selectedLabels and checkedFlags for the clicked option, then builds a single- or
         * multi-choice dialog. The dialog's listeners read selectedIndex, so selectedIndex must be
         * set before anything else.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedIndex=position;
            // Cleared first; only the district and detail branches below give it a size.
            checkedFlags = new boolean[0];
            // The city list gets one extra last label after the city names. Picking it stores
            // position getCityNames().length, which elsewhere means no city.
            if(isGeneralType()&& (int)selectedIndex==0){
                ArrayList<String> fd = new ArrayList<String>();
                fd.addAll(Arrays.asList(regionLookup.getCityNames()));
                fd.add("不限");
                selectedLabels = fd.toArray(new String[fd.size()]);
            }else if(isGeneralType()&&(int)selectedIndex==1){
                // 縣市
                Integer cVal = selectedChoices.get(0).get(0);

                // Districts need a real city: with -1 or the extra last position, the user is told
                // to choose a city and no dialog opens.
                if (cVal == -1 || cVal == regionLookup.getCityNames().length) {
                    showToast("請選擇縣市或輸入關鍵字搜尋");
                    return;
                }

                // The city position indexes getAllCodes() the same way it indexes getCityNames().
                Map<String, String> district = regionLookup.getDistricts(regionLookup.getAllCodes()[cVal]);
                selectedLabels = new String[district.size()];
                checkedFlags = new boolean[district.size()];
                int i = 0;
                // Labels follow the iteration order of the district map, and selectedChoices entry
                // 1 stores flags by that same position. buildSelectionMap rebuilds those flags
                // from getZipcodes, so both must list districts in the same order.
                for (Object k : district.keySet()) {
                    selectedLabels[i] = district.get(k);
                    i++;
                }
            }else{
                //其他
                int size = optionDetailsByIndex.get(selectedIndex).size();
                // Other options list their detail names. A percent option with a stored range also
                // shows the range description, so a detail named Rent with range text 5000-10000
                // reads Rent (5000-10000 ).
                selectedLabels = new String[size];
                checkedFlags = new boolean[size];
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        selectedLabels[i] = optionDetailsByIndex.get(selectedIndex).get(i).getName();

                        if (rangeHelper.isPercentOption(selectedIndex, i)) {
                            String keyName = searchOptions.get(selectedIndex).getKeyName() ;
                            ItemSearchOptonInputRange range = rangeHelper.findRangeByKey(keyName);
                            if (range != null) {
                                selectedLabels[i] = optionDetailsByIndex.get(selectedIndex).get(i).getName()
                                        + " (" + range.getDesc()
                                        + " )";
                            }
                        }
                    }
                }
            }


            // The two modes use different dialog themes, given as raw resource ids.
            AlertDialog.Builder dialog =null;
            if(isGeneralType()){
                dialog =new AlertDialog.Builder(
                        new ContextThemeWrapper(RentSearchActivity2.this, 2132017455));
            }else {
                dialog =new AlertDialog.Builder(RentSearchActivity2.this, 2132017482);
            }
            // Option 1 takes its title prefix from byCriteria2, every other position from
            // byCriteria.
            if((int)selectedIndex!=1){
                String pre=getResources().getString(R.string.byCriteria);
                dialog.setTitle( pre+searchOptions.get((int)selectedIndex).getValue());
            }else{
                String pre=getResources().getString(R.string.byCriteria2);
                dialog.setTitle(pre+searchOptions.get((int)selectedIndex).getValue());
            }
            //multiple choice or single choice

            if(searchOptions.get((int)selectedIndex).getMultiple()){
                // set the flag prepared
                for(  int i=0;i <selectedChoices.get(selectedIndex).size();i++){
                    // Checks each label whose stored entry is 1. The stored list must not be
                    // longer than the label array, or checkedFlags[i] throws.
                    checkedFlags[i] = selectedChoices.get(selectedIndex).get(i).equals(Integer.valueOf(1));
                }
                dialog.setMultiChoiceItems(selectedLabels, checkedFlags, new MultiChoiceListener());
            }else{
                // A single-choice dialog pre-checks stored entry 0; -1 leaves no row checked.
                dialog.setSingleChoiceItems(selectedLabels, selectedChoices.get(selectedIndex).get(0), new SingleChoiceListener());
            }

            dialog.setNegativeButton(R.string.btn_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // City and district are left alone. For any other single-choice option
                            // whose chosen detail has no % in its value, the stored range for the
                            // key is dropped and the detail label is reset. value >= 0 keeps
                            // get(value) from running with nothing chosen.
                            String keyName = searchOptions.get(selectedIndex).getKeyName() ;
                            if (!keyName.equals("city_s") && !keyName.equals("zipcode_s")) {
                                Integer value=selectedChoices.get(selectedIndex).get(0);
                                if(!searchOptions.get(selectedIndex).getMultiple()
                                        && value>=0&&!optionDetailsByIndex.get(selectedIndex).get(value).getValue().contains("%")){
                                    rangeHelper.removeRangeByKey(keyName);

                                    setOptionLabel(null,value);
                                    updateSelectedLabels();
                                }
                            }
                        }
                    });

            // Kept in the alertDialog field because MultiChoiceListener and setOptionLabel read
            // its list view after the dialog opens.
            alertDialog=dialog.create();
            if(!isGeneralType()){
                // AlertDialog creates its buttons only when shown, so the negative button text
                // size is set from the show listener.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dInterface) {
                        // styling buttons

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
                    }
                });
            }

            // Multiple choice mode makes getCheckedItemPositions report the checked rows that
            // MultiChoiceListener counts.
            if (searchOptions.get(selectedIndex).getMultiple()) {
                alertDialog.getListView()
                        .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }

            alertDialog.show();
        }
    }

    /**在單選時的選擇*/
    public class SingleChoiceListener implements DialogInterface.OnClickListener{

        /**
         * Range fields of the last range dialog this listener opened; RangeConfirmListener reads
         * them through RangeDialogListener.choice.
         */
        public EditText minInput;

        public EditText maxInput;

        /**
         * Handles a tap in a single-choice list. Range-type details open a second dialog and leave
         * the stored selection unchanged until that dialog confirms or clears; any other detail is
         * stored at once.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            String keyName = searchOptions.get(selectedIndex).getKeyName() ;
            List<Integer> subcaseDetails = new ArrayList<Integer>();

            // Option 0 is the city. Picking a different city, or leaving the extra last position,
            // resets the district entries to one -1 per district of the new city, for example five
            // -1 entries for a city with five districts. The extra last position gets a single -1.
            if (selectedIndex == 0) {
                // 縣市變更時重設區域的選擇
                if((selectedChoices.get(0).get(0)!=which)||selectedChoices.get(0).get(0) ==regionLookup.getCityNames().length){
                    if(which!=regionLookup.getCityNames().length){
                        int size=regionLookup.getDistricts(regionLookup.getAllCodes()[which]).size();
                        for(int j=0;j<size;j++){
                            subcaseDetails.add(-1);
                        }
                        selectedChoices.put(1, subcaseDetails);


                    }else{
                        subcaseDetails.add(-1);
                        selectedChoices.put(1, subcaseDetails);
                    }
                }
            }



            // General mode's city list never opens a range dialog; for other options, the range
            // helper decides whether this detail takes a typed range.
            if (!(isGeneralType() && selectedIndex == 0)
                    && rangeHelper.isPercentOption(selectedIndex, which)) {
                ItemSearchOptionDetail optionDetail = optionDetailsByIndex.get(selectedIndex).get(which);
                // The detail value is split on commas. The last integer in the first part becomes
                // the start field's maximum length, and the last integer in later parts becomes
                // the end field's. A value 3,5 gives limits of 3 and 5 characters. A side with no
                // digits stays 0, so its LengthFilter accepts nothing.
                List<String> mRangeArray = Arrays.asList(optionDetail.getValue().split(","));
                int minLength = 0, maxLength = 0;
                for (int i = 0; i < mRangeArray.size(); i++) {
                    Pattern p = Pattern.compile("-?\\d+");
                    Matcher m = p.matcher(mRangeArray.get(i));
                    while (m.find()) {
                        if (i == 0) {
                            minLength = Integer.parseInt(m.group());
                        } else {
                            maxLength = Integer.parseInt(m.group());
                        }
                    }
                }

                LayoutInflater inflater = getSelf().getLayoutInflater();
                View textEntryView = inflater
                        .inflate(R.layout.dialog_range, null);
                String unitName = searchOptions.get(selectedIndex).getValue();
                String mRequestMsg = "請輸入" + unitName + "範圍";
                // The first stored range with the same key name pre-fills both fields.
                Iterator<ItemSearchOptonInputRange> iter = inputRanges.iterator();
                String preStartValue = "";
                String preEndValue ="";
                // 取出先前輸入的範圍
                while (iter.hasNext()) {
                    ItemSearchOptonInputRange inputRange = iter.next();

                    if (inputRange.getKeyName().equals(keyName)) {
                        preStartValue = inputRange.getStartValue();
                        preEndValue = inputRange.getEndValue();
                        break;
                    }
                }
                String unitStatement=ItemSearchOptonInputRange.name2unit(keyName);
                minInput = (EditText) textEntryView
                        .findViewById(R.id.input_min);
                minInput.setHint("起始"+unitName+" (最多"+ minLength +"個字元，單位為"+unitStatement+")");
                minInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(minLength)});
                minInput.setText(!preStartValue.isEmpty()?preStartValue : "");
                maxInput = (EditText) textEntryView
                        .findViewById(R.id.input_max);
                maxInput.setHint("結束"+unitName+" (最多"+ maxLength +"個字元，單位為"+unitStatement+")");
                maxInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                maxInput.setText(!preEndValue.isEmpty()?preEndValue : "");

                // The positive button's handler here is empty. RangeDialogListener replaces its
                // click listener once the dialog shows, so RangeConfirmListener can keep the
                // dialog open on bad input.
                final AlertDialog dialog1 = new AlertDialog.Builder(ViewUtils.getThemedContext(RentSearchActivity2.this))
                        .setTitle(optionDetail.getName())
                        .setView(textEntryView)
                        .setMessage(mRequestMsg)
                        .setPositiveButton(R.string.btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setNegativeButton(R.string.btn_alignnoheight,
                                new DialogInterface.OnClickListener() {
                                    // Clears the typed range: drops it from the range helper, sets
                                    // entry 0 back to -1, restores the plain label and closes the
                                    // dialog.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        rangeHelper.removeRangeByKey(keyName);
                                        selectedChoices.get(selectedIndex).set(0, -1);
                                        setOptionLabel(null, which);
                                        updateSelectedLabels();
                                        dialog.cancel();
                                    }
                                })
                        .create();

                // Set before show so the listener runs once the buttons exist.
                dialog1.setOnShowListener(new RangeDialogListener(this,dialog1,keyName,which));
                dialog1.show();
            } else {
                // A plain choice is stored as entry 0, and its label is reset to the bare detail
                // name.
                selectedChoices.get(selectedIndex).set(0, which);
                setOptionLabel(null, which);
                updateSelectedLabels();
            }
        }
    }

    /**此為在多選時的選擇*/
    public class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener{

        /**
         * Writes 1 or -1 into the entry for the toggled row of the current option and refreshes
         * the drawer labels after every toggle.
         */
        @Override
        public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
            if (isChecked) {
                // District checks are capped at five. The count includes the row just checked, so
                // checking a sixth district gives 6, and that row is unchecked again with a toast
                // instead of being stored.
                if (selectedIndex == 1) {
                    SparseBooleanArray sp = alertDialog.getListView()
                            .getCheckedItemPositions();
                    int checkedCount = 0;
                    for (int i = 0, size = sp.size(); i < size; i++) {
                        if (sp.valueAt(i)) {
                            checkedCount++;
                        }
                    }
                    try {
                        if (checkedCount > 5) {
                            checkedFlags[which] = false;
                            alertDialog.getListView().setItemChecked(which,
                                    false);
                            Toast.makeText( getSelf(),
                                    "區域選擇五個是上限", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            selectedChoices.get(selectedIndex).set(which, 1);
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                    }
                } else {
                    try {
                        selectedChoices.get(selectedIndex).set(which, 1);
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                    }

                }
            } else {
                try {
                    // Unchecking any row stores -1; errors such as an index beyond the stored list
                    // are only logged.
                    selectedChoices.get(selectedIndex).set(which, -1);
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
            }
            try {
                updateSelectedLabels();
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
        }
    }




    @Override
    public void updateSelectedLabels(){
        // Runs the base refresh first, then rebuilds the drawer lists from buildOptionData.
        // General mode shows every option in the left drawer. Other modes show all options but
        // city_s and zipcode_s on the left, and the single location item from buildLocationItems
        // on the right, with stripe colors swapped.
        super.updateSelectedLabels();
        Map<String, List<Map<String, Object>>> viewVariants = buildOptionData();
        List<Map<String, Object>> viewPropsList = null;
        List<Map<String, Object>> viewPropsList2 = null;
        SimpleAdapter adapter = null, adapter2 = null;
        if (isGeneralType()) {

            viewPropsList = viewVariants.get("dat");
            adapter = new SimpleAdapter(this, viewPropsList,
                    R.layout.search_drawer_list_prd_item, new String[] { "title",
                    "sub title", "icon" }, new int[] { R.id.title, R.id.subtitle,
                    R.id.icon });
        } else {
            viewPropsList = buildLocationItems();
            viewPropsList2 =viewVariants.get("sdat2");
            adapter = new ColoredSimpleAdapter(this, viewPropsList2,
                    2131558680, new String[] { "title",
                    "sub title", "icon" }, new int[] { R.id.title, R.id.subtitle,
                    R.id.icon });
            adapter2=
                    new ColoredSimpleAdapter(this, viewPropsList,
                            2131558680, new String[] { "title",
                            "sub title", "icon" }, new int[] { R.id.title, R.id.subtitle,
                            R.id.icon });
            ((ColoredSimpleAdapter)adapter2).swapStripeColors();

        }
        ListView drawerList = findViewById(R.id.left_drawer_list_prd);

        // Adapters and click listeners are replaced on every call, so each refresh rebinds the
        // drawers.
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new OptionClickListener());
        if (adapter2!=null) {
            ListView drawerList2 = findViewById(R.id.right_drawer_list_prd);
            drawerList2.setAdapter(adapter2);
            drawerList2.setOnItemClickListener(new GuideClickListener());
        }
    }

    /**轉換成畫面需要的map序列物件*/
    public Map<String, List<Map<String, Object>>>  buildOptionData(){

        List<Map<String, Object>> items =new ArrayList<Map<String, Object>> ();
        List<Map<String, Object>> items2 =new ArrayList<Map<String, Object>> ();
        List<Map<String, Object>> items3 =new ArrayList<Map<String, Object>> ();

        // Item maps use the keys title, sub title and icon, which the SimpleAdapters in
        // updateSelectedLabels bind to views.
        for (ItemSearchOption option : searchOptions) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("title", option.getValue());
            // The subtitle comes from displayNames at the option's position found by indexOf.
            item.put("sub title", displayNames[searchOptions.indexOf(option)]);
            item.put("icon",R.drawable.icon_down_drop_small);
            items.add(item);
            // intern() returns the pooled instance, and string literals are pooled, so the !=
            // comparisons below compare content. city_s and zipcode_s go to sdat, every other key
            // to sdat2, and all options to dat.
            String keyString= option.getKeyName().intern();
            if(keyString!="city_s"&&keyString!="zipcode_s"){
                items3.add(item);
            }else{
                items2.add(item);
            }


        }

        Map<String, List<Map<String, Object>>> data=new HashMap <String,List<Map<String, Object>>> ();
        data.put("dat",items);
        data.put("sdat", items2);
        data.put("sdat2", items3);
        return data;
    }

    /**學校/捷運項目的顯示資料*/
    public List<Map<String, Object>> buildLocationItems() {
        // School mode shows the city, category and school title; any other mode shows the MRT
        // title. The subtitle falls back to a prompt until a location title exists.
        String title = isSchoolType() ? "縣市/區域\n學校分類\n學校名稱" : "區域/路線\n捷運 站名";
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("title", title);
        item.put("sub title", StringUtils.isEmpty(optionTitle) ? "請選擇" : optionTitle);
        item.put("icon", R.drawable.icon_down_drop_small);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        items.add(item);
        return items;
    }

    public class GuideClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LOG.debug("onItemClick callback: " + position);

            // Opens the MRT or school picker for a result under requestCode, passing the current
            // optionJson when one exists; onActivityResult reads what the picker returns.
            Intent intent = new Intent(RentSearchActivity2.this,
                    MrtSchoolSearchActivity.class);

            intent.putExtra(MrtSchoolSearchActivity.TYPE_EXTRA_KEY, isMrtType() ? MrtSchoolSearchActivity.MRT_TYPE_VALUE : MrtSchoolSearchActivity.SCHOOL_TYPE_VALUE);

            if(!StringUtils.isEmpty(optionJson)){
                intent.putExtra(TYPE_JSON_DATA,optionJson);
            }

            startActivityForResult(intent,requestCode);
        }
    }

    /**
     * Matched in onActivityResult to recognize the picker's result.
     */
    public int requestCode=1;

    /**
     * Inverse of the condition map: turns stored condition values, keyed by option key name, back
     * into selectedChoices positions, so a saved or historical search can be shown again. Each
     * option gets an entry keyed by its position j.
     */
    public final TreeMap<Integer, List<Integer>> buildSelectionMap
            (HashMap<String, List<String>> seeds)
    {

        TreeMap<Integer, List<Integer>> select2 = new TreeMap<Integer, List<Integer>>();
        if (searchOptions.size() > 0) {
            int j = 0;
            for (ItemSearchOption mKey : searchOptions) {
                List<Integer> keyStateList = new ArrayList<Integer>();

                String rspKey=mKey.getKeyName();
                // city_s becomes the positions of the stored city ids, or [-1] when empty.
                if(rspKey.equals("city_s")){
                    // seeds must hold a list for city_s. An empty list gives [-1]; otherwise each
                    // code is mapped to its position in getAllCodes(), and a code that is not
                    // found gives -1 from ArrayUtils.indexOf.
                    if(seeds.get(rspKey).isEmpty()){
                        keyStateList.add(Integer.valueOf(-1));
                    }else{
                        for(String v:seeds.get(rspKey)){
                            keyStateList.add(ArrayUtils.indexOf(regionLookup.getAllCodes(), Integer.parseInt(v)));
                        }
                    }

                }else if(rspKey.equals("zipcode_s")){
                    // zipcode_s gets one entry per district of the first stored city: 1 when that
                    // district's zipcode is listed, otherwise -1. For example, 4 districts with
                    // seeds [the third zipcode] give [-1, -1, 1, -1].
                    if(seeds.get(rspKey).isEmpty() && seeds.get("city_s").isEmpty()){
                        // Empty zipcodes with an empty city give [-1]. Otherwise the first stored
                        // city code selects the district list, so city_s must then hold at least
                        // one code.
                        keyStateList.add(Integer.valueOf(-1));
                    }else{
                        String[] cValue=regionLookup.getZipcodes(
                                Integer.valueOf( seeds.get("city_s").get(0)));
                        for (int i = 0; i < cValue.length; i++) {
                            boolean isPreset = false;

                            List<String> subseeds=seeds.get(rspKey);
                            if (!subseeds.isEmpty()) {
                                for (String v : subseeds) {
                                    if (v.equals(cValue[i])) {
                                        keyStateList.add(1);
                                        isPreset = true;
                                    }
                                }
                            }
                            if (!isPreset) {
                                keyStateList.add(-1);
                            }
                        }

                    }

                }else {
                    // Each detail is compared with the stored values. A single-choice match adds
                    // the detail's sort value as its position, so sort values must follow detail
                    // order. A multi-choice detail adds 1 when matched and -1 otherwise.
                    for (ItemSearchOptionDetail sOp : mKey.getAllItemSearchOptionDetails()) {
                        List<String> sels = seeds.get(rspKey);
                        boolean isPreset = false;

                        if (sels!=null &&!sels.isEmpty()) {
                            for (String v : sels) {
                                if (v.equals(sOp.getValue())) {
                                    if (!searchOptions.get(j).getMultiple()) {
                                        keyStateList.add(sOp.getSort());
                                    }else{
                                        keyStateList.add(1);
                                    }
                                    isPreset = true;
                                }
                            }
                        }
                        if (searchOptions.get(j).getMultiple() && !isPreset) {
                            keyStateList.add(Integer.valueOf(-1));
                        }


                        // 單選項目有自訂範圍時，改用該選項
                        if (!searchOptions.get(j).getMultiple() && !inputRanges.isEmpty()) {
                            // A single-choice option with a stored range for its key replaces the
                            // entry with this detail's sort on every pass. After the loop it holds
                            // the last detail's sort: sorts 0, 1, 2 end as [2].
                            for (ItemSearchOptonInputRange range : inputRanges) {
                                if (range.getKeyName().equals(rspKey)) {
                                    if (!keyStateList.isEmpty())
                                        keyStateList.remove(0);
                                    keyStateList.add(sOp.getSort());

                                    break;
                                }
                            }
                        }


                    }

                    // An option still without entries gets [-1] when it sits at position 1 or is
                    // single-choice.
                    if(keyStateList.isEmpty()&&j==1){
                        // also for the default situation.
                        keyStateList.add(Integer.valueOf(-1));
                    }
                    if(keyStateList.isEmpty()&& !mKey.getMultiple()){
                        // also for the default situation.
                        keyStateList.add(Integer.valueOf(-1));

                    }
                }
                select2.put(j, keyStateList);
                j++;
            }
        }

        return select2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.debug("onActivityResult callback");
        // Only a confirmed result for requestCode replaces the location; a cancelled picker leaves
        // title, ranges and JSON as they were.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            String optTitle = data.getStringExtra("title");
            ArrayList<String> optRanges = data.getStringArrayListExtra("geos");

            LOG.debug("opts title: " + optTitle);
            LOG.debug("opts geos: " + optRanges);

            optionTitle=optTitle;
            geoRanges= optRanges;
            optionJson=data.getStringExtra("jsondat");

            // The refresh puts the new title into the right drawer's location item.
            updateSelectedLabels();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent's searchType is stored before any mode check below.
        searchType = getIntent().getStringExtra(KEY_TYPE);
        if(isGeneralType()){
            setContentView(R.layout.activity_search);
        }else{
            setContentView(R.layout.activity_rentsearch_mrt);
        }

        ButterKnife.bind(this);
        // objectType must be set before loadOptions, whose general-mode query filters options by
        // it; it is also sent with history and search requests.
        objectType = "R";

        loadOptions();

        String tt= getString(R.string.titileRentSearch);
        if(isSchoolType()){
            tt= "租屋學校搜尋";
        }else if(isMrtType()){
            tt="租屋捷運搜尋";
        }
        optionDialog =new ToolbarController(getSelf())
                .setTitle(tt)
                .setArrowImage(R.drawable.ic_up_drop)
                .setMenuListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View llayout = findViewById(R.id.drawer_lm_prd);

                        // Visibility picks the direction. An open panel fades out while sliding up
                        // by its height and is hidden at the end. A hidden panel is shown at the
                        // start, then fades in while sliding down. Both animations last 350 ms.
                        boolean isOpen = llayout.getVisibility() == View.VISIBLE;
                        optionDialog.animateArrow(isOpen);

                        Animation animation = isOpen
                                ? new AlphaAnimation(1, 0)
                                : new AlphaAnimation(0, 1);

                        animation.setDuration(350);
                        final boolean finalIsOpen = isOpen;
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation anim) {
                                if (!finalIsOpen) {
                                    llayout.setVisibility(View.VISIBLE);
                                }
                            }
                            @Override
                            public void onAnimationEnd(Animation anim) {
                                llayout.setVisibility(
                                        finalIsOpen ? View.GONE : View.VISIBLE
                                );


                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });

                        Animation translationY;
                        if (isOpen) {
                            translationY = new TranslateAnimation(0, 0, 0, -llayout.getHeight());
                        } else {
                            translationY = new TranslateAnimation(0, 0, -llayout.getHeight(), 0);
                        }

                        translationY.setDuration(350);

                        // true makes both animations share the set's interpolator.
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.addAnimation(animation);
                        animationSet.addAnimation(translationY);

                        llayout.startAnimation(animationSet);

                    }
                });
        // Grid shortcuts are built first. searchButton is assigned after that and must exist
        // before restoreFromExtras, which may click it.
        onFilterBarReady();
        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new SearchClickListener());
        // The last saved search is restored first; intent extras from the history screen then
        // override it.
        restoreLatestSearch();
        restoreFromExtras();



    }



    public final void restoreLatestSearch() {
        // 讀取上次的搜尋條件
        Map<String, Object> additional = searchCache.loadLatestConditions(getSelf(), getCacheKey());
        // Restores ranges, selections, location JSON, title and geo ranges from the map returned
        // for getCacheKey(); a failure inside the try is only logged.
        if (additional != null && additional.size() > 0) {
            inputRanges = (ArrayList<ItemSearchOptonInputRange>) additional.get("latestInputRangeData");

            @SuppressWarnings("unchecked")
            HashMap<String, List<String>> latestConditionData = (HashMap<String, List<String>>) additional
                    .get("latestConditionData");

            try {
                selectedChoices = buildSelectionMap(latestConditionData);
                optionJson=(String) additional.get("latestOptId");
                optionTitle=(String) additional.get("latestOptTitle");

                // The geo ranges come from the condition map itself, where the search button
                // stored them under geo_ranges_s.
                geoRanges = latestConditionData.get("geo_ranges_s");

                updateSelectedLabels();
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
        }

    }

    /**由搜尋歷史帶入條件*/
    public final void restoreFromExtras() {
        // Runs when the intent carries a SearchHistory. Its JSON data becomes a condition map, and
        // school or MRT ids are rebuilt into an OptsDat for the title and JSON. The selections are
        // then rebuilt from the map.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            SearchHistory searchHistory = (SearchHistory) extras.getSerializable("searchHistory");
            if (searchHistory != null) {
                HashMap<String, List<String>> historyData = new Gson()
                        .fromJson(searchHistory.getData(),
                                new TypeToken<HashMap<String, List<String>>>() {
                                }.getType());
                List<String> schoolIds = historyData.get("sch_l");
                if (schoolIds != null) {
                    OptsDat opts = buildSchoolOptsDat(schoolIds);
                    optionTitle = opts.getSubject();
                    geoRanges = historyData.get("geo_ranges_s");
                    optionJson = new Gson().toJson(opts);
                }
                List<String> mrtIds = historyData.get("mrt_l");
                // When both id lists exist, the MRT values overwrite the school ones because they
                // are assigned last.
                if (mrtIds != null) {
                    OptsDat opts = buildMrtOptsDat(mrtIds);
                    optionTitle = opts.getSubject();
                    geoRanges = historyData.get("geo_ranges_s");
                    optionJson = new Gson().toJson(opts);
                }
                // Ranges start empty and are replaced only by a non-empty rangeList extra.
                inputRanges = new ArrayList<ItemSearchOptonInputRange>();
                ArrayList<ItemSearchOptonInputRange> rangeList =
                        (ArrayList<ItemSearchOptonInputRange>) extras.getSerializable("rangeList");
                if (rangeList != null && !rangeList.isEmpty()) {
                    inputRanges = rangeList;
                }
                selectedChoices = buildSelectionMap(historyData);
                updateSelectedLabels();
                // A true search extra submits the search at once through the search button's
                // listener.
                if (extras.getBoolean("search")) {
                    searchButton.performClick();
                }
            }
        }
    }

    /**
     * Holds what RangeConfirmListener needs: the SingleChoiceListener with the range fields, the
     * range dialog, the option key name, the chosen detail position and the activity.
     */
    public class RangeDialogListener implements DialogInterface.OnShowListener{

        public final SingleChoiceListener choice;
        public final DialogInterface dialog;
        public final String keyName;
        public final int index;
        public final RentSearchActivity2 activity;
        RangeDialogListener(SingleChoiceListener choice,DialogInterface dialog,String keyName,int index ){
            this.choice=choice;
            this.dialog=dialog;
            this.keyName=keyName;
            this.index=index;
            this.activity= RentSearchActivity2.this;
        }
        @Override
        public void onShow(DialogInterface d) {
            // Replacing the positive button's own click listener bypasses AlertDialog's automatic
            // dismiss, so the dialog closes only when RangeConfirmListener dismisses it.
            Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new RangeConfirmListener(this));
        }
    }

    /**
     * Only request code 1 with the first permission granted starts the nearby search; a denial
     * does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 定位權限請求的結果
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LOG.debug("the gps granted");
            startNearSearch();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Rewrites one label of the open dialog, adding the range description when a range is given,
     * and redraws the list. It works on selectedIndex and alertDialog, so it must be called while
     * that option's dialog exists; an index beyond the detail count is ignored.
     */
    public final void setOptionLabel(ItemSearchOptonInputRange range, Integer index) {
        if (optionDetailsByIndex.get(selectedIndex).size() > 0
                && optionDetailsByIndex.get(selectedIndex).size() > index) {
            if (range != null) {
                selectedLabels[index] = optionDetailsByIndex.get(selectedIndex).get(index).getName() + " (" + range.getDesc() + " )";
            } else {
                selectedLabels[index] = optionDetailsByIndex.get(selectedIndex).get(index).getName();
            }
            BaseAdapter adapter = (BaseAdapter) alertDialog.getListView().getAdapter();
            adapter.notifyDataSetChanged();
        }
    }




    /**
     * General mode reads all options for objectType sorted by ascending sort; other modes use
     * queryOptionsWithoutLocation. Each option's details are indexed by position and by key name,
     * and its initial selection state is created.
     */
    @Override
    public void loadOptions() {
        try {
            Dao<ItemSearchOption,Integer> optDao = getSharedHelper().getDao(ItemSearchOption.class);
            List<ItemSearchOption> mOptions =null;
            if(isGeneralType()){
                mOptions = optDao.query(optDao.queryBuilder().orderBy("sort", true) //ascending options
                        .where()
                        .eq("objind", objectType)
                        .prepare());
            }else{
                mOptions=   queryOptionsWithoutLocation()  ;
            }

            if (mOptions.size() > 0) {

                int count = mOptions.size();
                for (int i = 0; i < count; i++) {
                    // Initial state: a multi-choice option gets one -1 per detail, a single-choice
                    // one gets a single -1, and position 1 gets one extra -1. A single-choice
                    // option at position 1 therefore starts as [-1, -1].
                    List<Integer> indexs = new ArrayList<Integer>();
                    searchOptions.add(mOptions.get(i));
                    List<ItemSearchOptionDetail> d = new ArrayList<ItemSearchOptionDetail>();
                    for (ItemSearchOptionDetail detail : mOptions.get(i).getAllItemSearchOptionDetails()) {
                        d.add(detail);
                        if (mOptions.get(i).getMultiple())
                            indexs.add(-1);
                    }

                    if (i == 1) {
                        indexs.add(-1);
                    }


                    if(!mOptions.get(i).getMultiple()){
                        indexs.add(-1);
                    }
                    optionDetailsByIndex.put(i, d);
                    optionDetailsByKey.put(mOptions.get(i).getKeyName(), d);
                    selectedChoices.put(i, indexs);
                }

                // Labels are refreshed once, after all options are in place.
                updateSelectedLabels();

            }
        } catch (SQLException e) {
            // A database error is only printed, leaving the option lists as filled so far.
            e.printStackTrace();
        }

    }

    public String getCacheKey() {
        // General mode uses a string resource as the key. Other modes use the class name plus
        // searchType, as in RentSearchActivity2_opts_<searchType>, so each mode keeps its own
        // latest search.
        return isGeneralType() ? getString(R.string.title_last_rent_search_criteria) : String.format("%s_opts_%s",getClass().getSimpleName(),searchType);
    }

    @Override
    public void onFilterBarReady() {

        super.onFilterBarReady();
        // Both shortcuts are added on every call. Grid positions map straight to gridItems, so
        // position 0 is the nearby search and position 1 the history.
        gridItems.add(new NearbyItem(this, "附近租屋", R.drawable.nearby));
        gridItems.add(new HistoryItem(this, "搜尋歷史", R.drawable.icon_search_hist));

        if (gridItems.size() > 0) {
            mExpandableHeightGridView.setAdapter(new OptionAdapter(getSelf(), R.layout.fetauture_item, gridItems));
            mExpandableHeightGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                        long id) {
                    gridItems.get(i).onSelect();
                }
            });
        } else {
            findViewById(R.id.features).setVisibility(View.INVISIBLE);
        }
    }

}
