/*
 * Shows a user's saved searches as a list, grouped by day under sticky date headers and by city or
 * route/school sections, and loads more pages when the list is pulled past its end. onCreate takes
 * the first page of histories, the search options and the option details from the intent extras.
 * buildDetails turns each history's JSON data into readable detail rows, and only histories with
 * at least one row are kept. filteredHistories and detailLists are appended together, so index i
 * in one matches index i in the other; the adapter, the row click and the detail screen all read
 * them by that shared position. SearchHistoryLoadTask fetches the next page, replaces histories
 * and calls populateHistoryList, which appends the new rows and refreshes the adapter.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.ItemSearchOption;
import com.zennotia.mobile.data.ItemSearchOptionDetail;
import com.zennotia.mobile.data.ItemSearchOptonInputRange;
import com.zennotia.mobile.data.SearchHistory;
import com.zennotia.mobile.data.SearchHistoryDetail;
import android.os.AsyncTask;
import com.zennotia.mobile.ui.PullToRefreshStickyListView;
import com.zennotia.mobile.ui.ToolbarController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.json.JSONObject;

import com.google.gson.reflect.TypeToken;

import region.RegionLookup;

import com.zennotia.acmn.net.ApiClient;
import com.zennotia.acmn.net.ApiStatus;

/**
 * 搜尋記錄列表
 */
public class SearchHistoryListActivity extends AppBaseActivity {
    private String className = SearchHistoryListActivity.class.getName();
    //Activity Properties
    private PullToRefreshStickyListView listView;
    //頂端貼齊列表
    private SearchHistoryListActivity.SearchHistoryAdapter adapter;

    //物件類別
    private String objType = "";
    //資料
    private ArrayList<SearchHistory> histories;
    /**
     * Rows actually shown; it is the same list object the adapter was built with, so appending
     * here changes what the adapter displays.
     */
    private ArrayList<SearchHistory> filteredHistories = new ArrayList<SearchHistory>();
    /**
     * Detail rows for each entry of filteredHistories, at the same index; every add to one list is
     * paired with an add to the other.
     */
    private ArrayList<ArrayList<SearchHistoryDetail>> detailLists = new ArrayList<ArrayList<SearchHistoryDetail>>();
    private ArrayList<SearchHistoryDetail> details;
    /**
     * Hold only the values built for the last history processed; nothing in this class reads them
     * back.
     */
    private Map<String, List<String>> currentOptions;
    private ArrayList<ItemSearchOption> searchOptions;
    /**
     * Maps an option key to its selectable values; buildOptionNames looks up display names here.
     */
    private HashMap<String, List<ItemSearchOptionDetail>> optionDetails;
    //縣市地區
    private RegionLookup areas = new RegionLookup();
    //Logger
    private final Logger log = LoggerFactory.getLogger(SearchHistoryListActivity.class);
    //default pageing value
    public static final Integer defaultPage = 1;
    /**
     * Number of the next page to request; doInBackground sends it and then increments it, and a
     * failed or empty load steps it back.
     */
    private int page = 1;
    //page size
    private int pageSize = 10;

    /**
     * The casts from getSerializable to generic lists and maps cannot be checked at runtime.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras no layout is set and listView stays null, which is why stopRefreshing
        // checks for null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            objType = b.getString("objind");
            setContentView(R.layout.activity_search_history);

            ToolbarController toolbarController = new ToolbarController(this)
                    .setBarVisibility(View.GONE)
                    .setTitle(getString(R.string.search_history_title))
                    ;

            //S 類別才需要情報設定
            if(objType.equals("S")){
                toolbarController
                        .setArrowImage(R.drawable.ic_action_storage)
                        .setMenuListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openIntelActivity();
                            }
                        });
            }

            // 原始資料
            ArrayList<SearchHistory> rawHistories = (ArrayList<SearchHistory>) b.getSerializable("searchHistoryList");
            // The "searchHistoryList" extra must be present; size() is called on it without a null
            // check.
            int rawHistoriesSize = rawHistories.size();
            //頁碼
            page = Integer.parseInt(b.getString("page"));
            pageSize = Integer.parseInt(b.getString("offset"));
            LinearLayout noSearchHistory = findViewById(R.id.no_search_history);
            noSearchHistory.setVisibility(View.GONE);
            //Create PullToRefreshListView

            listView = (PullToRefreshStickyListView) findViewById(R.id.search_history_lsitview);
            listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            // Pulling past the last row triggers onRefresh, which loads the next page and appends
            // it rather than reloading from the top.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                    new SearchHistoryLoadTask().execute();
                }
            });

            //Create LisstViewAdapter
            adapter = new SearchHistoryListActivity.SearchHistoryAdapter(getSelf(), R.layout.item_search_history, filteredHistories);
            listView.getRefreshableView().setAdapter(adapter);
            //設定PullToRefresh的文字顏色
            ((TextView)listView.findViewById(R.id.pull_to_refresh_text)).setTextColor(Color.BLACK);
            ((TextView)listView.findViewById(R.id.pull_to_refresh_sub_text)).setTextColor(Color.BLACK);

            if (rawHistoriesSize > 0) {
                //目前記錄中有資料


                searchOptions = (ArrayList<ItemSearchOption>) b.getSerializable("majorOption");
                //加入額外的選項
                //捷運 & 學校
                ItemSearchOption option_mrt = new ItemSearchOption();
                // Route and school keys get single-choice options so that buildDetails can match
                // them; the sort value 0 is stored with them.
                option_mrt.setKeyName("mrt_l") ;
                option_mrt.setMultiple(false);
                option_mrt.setValue("捷運路線");
                option_mrt.setSort(0);
                searchOptions.add(option_mrt);
                ItemSearchOption option_sch = new ItemSearchOption();
                option_sch.setKeyName("sch_l");
                option_sch.setMultiple(false);
                option_sch.setValue("縣市");
                option_sch.setSort(0);
                searchOptions.add(option_sch);

                // searchOptions and optionDetails are only set in this branch, yet buildDetails
                // needs both, so later pages can only be built if the first page held at least one
                // history.
                optionDetails = (HashMap<String, List<ItemSearchOptionDetail>>) b.getSerializable("mOptionDetails");

                //若有要顯示的列表才listview(根據detailList)
                for (SearchHistory mItem : rawHistories) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, List<String>>>() {
                    }.getType();
                    // Each history's data is a JSON object whose values are string lists, such as
                    // a key mapping to a list of ids.
                    Map<String, List<String>> options = gson.fromJson(mItem.getData(), type);
                    details = buildDetails(options);
                    currentOptions = options;
                    // A history whose keys match no search option yields no rows and is dropped,
                    // so its index never enters either list.
                    if (!details.isEmpty()) {
                        filteredHistories.add(mItem);
                        detailLists.add(details);
                    }
                }
                int filterHistorySize = filteredHistories.size();
                // Both lists grow in step, so their sizes are equal and either one gives the
                // number of rows.
                filterHistorySize = detailLists.size();
                if (filterHistorySize <= 0) {
                    //目前記錄無可顯示的物件
                    noSearchHistory.setVisibility(View.VISIBLE);
                }
            } else {
                noSearchHistory.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Appends the histories fetched by SearchHistoryLoadTask to the displayed rows; it runs after
     * onPostExecute has replaced histories, and it keeps adding to the same two index-aligned
     * lists.
     */
    protected void populateHistoryList(){
        ArrayList<SearchHistory> rawHistories = histories;
        int rawHistoriesSize = rawHistories.size();
        // The empty-state view is not touched here, so it keeps whatever visibility onCreate gave
        // it.
        LinearLayout noSearchHistory = findViewById(R.id.no_search_history);

        //若有要顯示的列表才listview(根據detailList)
        for (SearchHistory mItem : rawHistories) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, List<String>>>() {
            }.getType();
            Map<String, List<String>> options = gson.fromJson(mItem.getData(), type);
            details = buildDetails(options);
            currentOptions = options;
            if (!details.isEmpty()) {
                filteredHistories.add(mItem);
                detailLists.add(details);
            }
        }
        int filterHistorySize = filteredHistories.size();
        filterHistorySize = detailLists.size();
        // The adapter is only notified when at least one row exists in total, counting rows added
        // before this load as well.
        if (filterHistorySize > 0) {
            //目前記錄有可顯示的物件
            //所有資料Build完成update表格
            adapter.notifyDataSetChanged();
            // page has already been advanced by the request; for example, a request for page 2
            // leaves page at 3, 3 - 1 = 2 > 1, and the delayed scroll runs.
            if(page - 1 > 1) {
                //更新後自動選到上次的最後一筆的下一筆記錄
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a 450 ms delay, which lets the list lay out its new rows, the
                        // selection moves one row below the first visible row.
                        listView.getRefreshableView().getWrappedList().setSelection(listView.getRefreshableView().getWrappedList().getFirstVisiblePosition() + 1);
                    }
                  },
                450);
            }

        }

    }

    /**
     * Fetches one page of search history from the "item.search.his" API on a background thread and
     * hands the result to populateHistoryList on the UI thread.
     */
    private class SearchHistoryLoadTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            // A missing network only shows a toast; the request still goes ahead and its failure
            // is handled in onPostExecute.
            if(!SearchHistoryListActivity.this.isNetworkAvailable()){
                Toast t = Toast.makeText(ZennotiaApplication.getInstance(), "目前無網際網路可以使用或網路連線不佳", Toast.LENGTH_SHORT);
                t.show();
            }
            //disable the PullToRefresh widget
            listView.getRefreshableView().setEnabled(false);
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            Map<String, String> tmpMap = new HashMap<String, String>();
            tmpMap.put("objind", objType);
            // Post-increment: the current page number is sent and page moves on to the next one.
            tmpMap.put("page",  String.valueOf(page++));
            tmpMap.put("offset", String.valueOf(pageSize));
            return ApiClient.getInstance(getSelf()).request("item.search.his", tmpMap);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            try {
                // Rows are only parsed when the call succeeded with status code 0.
                if (response.getStatus() && response.getStatusCode() == 0) {

                    try {
                        JSONObject jObj = new JSONObject(response.getJsonData());
                        Gson gson = new Gson();
                        String Tag = className;
                        // The response JSON holds the history array under the key "his".
                        String tmp = jObj.getString("his");
                        Type type = new TypeToken<ArrayList<SearchHistory>>() {
                        }.getType();
                        ArrayList<SearchHistory> tmpSearchHistoryList = gson.fromJson(jObj.getString("his"),type);

                        SearchHistory.trihis(tmpSearchHistoryList);
                        for(SearchHistory sh:tmpSearchHistoryList){
                            log.debug("getId: " + sh.getId());
                        }
                        // histories is replaced, not merged; populateHistoryList does the
                        // appending.
                        histories = tmpSearchHistoryList;
                        if(tmpSearchHistoryList.isEmpty()){
                            // An empty page moves page back, so the next pull asks for the same
                            // page again.
                            page --;
                        }

                        Tag = className;
                        int size = tmpSearchHistoryList.size();

                        populateHistoryList();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse or build failure also steps page back, so the same page is
                        // retried.
                        page --;
                        Toast.makeText(getSelf(), "資料讀取失敗，請稍候再試", Toast.LENGTH_LONG).show();
                    }

                }else{
                    // Among other failures only the BUSY status shows a message, and page is not
                    // stepped back.
                    if (ApiStatus.BUSY.equals(response.getStatusCode())) {
                        Toast.makeText(getSelf(), "目前伺服器或網路忙線中，請稍候再試", Toast.LENGTH_LONG).show();
                    }
                }
            } finally {
                // In finally, so the refresh indicator stops and the list is enabled again after
                // success, failure or an exception.
                stopRefreshing();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //用來維持頂端貼齊的數列
    private class SearchHistoryAdapter extends ArrayAdapter implements StickyListHeadersAdapter {
        /**
         * Row inflater and row layout id, kept from the constructor for getView.
         */
        LayoutInflater inflater;
        int layoutRes;
        //要顯示在adapter上的記錄陣列
        private ArrayList<SearchHistory> histories;

        /*
         * Used to populate the section header view
         */
        private class DateHeaderHolder {
            private TextView dateView;
        }


        /*
         * Generic constructor
         */
        public SearchHistoryAdapter(Context context, int layoutResource, ArrayList<SearchHistory> histories) {
            // The base adapter is given filteredHistories directly, so its row count is the size
            // of that list.
            super(context, layoutResource, filteredHistories);

            this.inflater = LayoutInflater.from(context);
            this.layoutRes = layoutResource;
            this.histories = histories;
        }

        /*
         * 取得區段標題：縣市名稱，或捷運/學校名稱的前半段
         */
        public String getSectionTitle(int position) {
            // Scans the row's details in order and stops at the first city, route or school entry;
            // it returns null when none is present. For example, a route description
            // "LineA/StationB" gives "LineA", while a description without exactly one "/" gives
            // "".
            ArrayList<SearchHistoryDetail> details = detailLists.get(position);
            String result = null;
            for (SearchHistoryDetail mItem : details) {
                String keyName = mItem.getKeyName();


                if (mItem.getKeyName().equals("city_s")) {
                    result =  mItem.getDesc();
                    break;
                } else if (keyName.equals("mrt_l") || keyName.equals("sch_l")) {
                    String[] names = mItem.getDesc().split("/");
                    if (names.length == 2) {
                        result =  names[0];
                    } else {
                        result =  "";
                    }
                    break;
                }

            }
            return result;
        }

        public boolean isNewDate(int position) {
            // The first row always starts a new day.
            if (position == 0) {
                return true;
            }

            // 取當天日期
            String todayDate = histories.get(position).getCreated().split("\\s")[0];
            String yesterDayDate = histories.get(position - 1).getCreated().split("\\s")[0];
            // Compares only the date part before the first whitespace of the created time;
            // interned strings with equal text are the same object, so equal dates count as the
            // same day.
            return !(todayDate.intern() == yesterDayDate.intern());
        }

        /**
         * A row starts a new section when its date or its section title differs from the previous
         * row; TextUtils.equals treats two null titles as equal.
         */
        public boolean isSectionStart(int position) {
            if (position == 0) {
                return true;
            }

            // 取當天日期
            String todayDate = histories.get(position).getCreated().split("\\s")[0];
            String todayCityName = getSectionTitle(position);
            String yesterDayDate = histories.get(position - 1).getCreated().split("\\s")[0];
            String yesterDayCityName = getSectionTitle(position - 1);

            return !((todayDate.intern() == yesterDayDate.intern()) && TextUtils.equals(yesterDayCityName, todayCityName));
        }

        /*
         * Get headerId
         */
        @Override
        public long getHeaderId(int position) {
            // The header id is the date part with its "/" separators removed, parsed as a number,
            // so rows from the same day share one sticky header. The date must contain only digits
            // and slashes, or valueOf throws.
            String date = histories.get(position).getCreated().split(" ")[0].replace("/","");
            return Integer.valueOf(date);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            DateHeaderHolder holder;

            if (convertView == null) {
                holder = new DateHeaderHolder();
                convertView = inflater.inflate(R.layout.item_search_history_sticky_header, parent, false);
                holder.dateView = (TextView) convertView.findViewById(R.id.sticky_header_text);
                convertView.setTag(holder);
            } else {
                holder = (DateHeaderHolder) convertView.getTag();
            }
            // The sticky header shows the date part of the created time unchanged.
            String date = histories.get(position).getCreated().split(" ")[0];
            holder.dateView.setText(date);

            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled through the ViewHolder stored in the view tag, so every field that
            // one row sets must be set again for the next row.
            if (convertView == null) {
                //若尚未有容器
                //讀進Layout
                convertView = inflater.inflate(layoutRes, parent, false);
                //建立容器內容
                holder = new ViewHolder();
                //取得view配件的物件
                holder.timeView = (TextView) convertView.findViewById(R.id.search_time);
                holder.titleView = (TextView) convertView.findViewById(R.id.search_title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.search_subtitle);
                holder.detailButton = (ImageButton) convertView.findViewById(R.id.detail_button);
                holder.secondaryButton = (ImageButton) convertView.findViewById(R.id.edit_button);
                // Only applies when a row view is first inflated; every bind below sets the edit
                // button to GONE anyway.
                if (objType.intern() == "R".intern()) { //R 類別隱藏編輯鈕
                    holder.secondaryButton.setVisibility(View.INVISIBLE);
                }

                //將容器內容設給ViewGroup
                convertView.setTag(holder);
            } else {
                //若已有容器
                //取得容器設給ViewGroup
                holder = (ViewHolder) convertView.getTag();
            }


            // The created time must have a time part after the first space; for example "14:35:10"
            // is shown as hours and minutes, "14：35".
            String search_time[] = histories.get(position).getCreated().split(" ")[1].split(":");
            holder.timeView.setText( search_time[0] + "："+  search_time[1]);
            //取得此index的搜尋記錄資料並填入資料
            ArrayList<SearchHistoryDetail> listItems = detailLists.get(position);
            // Reset first, because a recycled view may still show the header of another row.
            convertView.findViewById(R.id.date_header_wrapper).setVisibility(View.GONE);
            //判段是否為同一天或不同天
            //切換顯示日期的分隔
            if (isSectionStart(position)) {
                convertView.findViewById(R.id.section_header_wrapper).setVisibility(View.VISIBLE);
                TextView section = convertView.findViewById(R.id.search_section);
                section.setText(getSectionTitle(position));
                // The sticky header already shows a new day, so the extra date header is only
                // shown when the section changes within the same day.
                if(!isNewDate(position)){ //同一天也不同縣市的選單頭
                    convertView.findViewById(R.id.date_header_wrapper).setVisibility(View.VISIBLE);
                }
            } else {
                convertView.findViewById(R.id.section_header_wrapper).setVisibility(View.GONE);
                convertView.findViewById(R.id.date_header_wrapper).setVisibility(View.GONE);
            }


            /*
             *  用TextView顯示明細
             */
            holder.titleView.setText("");
            holder.subtitleView.setText("");
            // Later matching entries overwrite earlier ones, so the title and subtitle come from
            // the last matching entry in the list.
            for (SearchHistoryDetail mItem : listItems) {
                if (mItem.getKeyName().equals("mrt_l") || mItem.getKeyName().equals("sch_l")) {
                    //路線名稱拆解為title及subtitle
                    String names[] = mItem.getDesc().split("/");
                    if (names.length == 2) {
                        holder.titleView.setText(names[0]);
                        holder.subtitleView.setText(names[1]);
                    } else {
                        holder.titleView.setText("");
                        holder.subtitleView.setText("");
                    }
                } else if (mItem.getKeyName().equals("city_s")) {
                    //縣市當做title
                    holder.titleView.setText(mItem.getDesc());
                }
                if(mItem.getKeyName().equals("zipcode_s")){
                    holder.subtitleView.setText(mItem.getDesc());
                }
            }

            //查詢結果按鈕
            holder.detailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is final and captured, so each recycled button opens the row it was
                    // last bound to.
                    openHistoryDetail(position);
                }
            });

            //編輯按鈕
            holder.secondaryButton.setOnClickListener(null);
            // Cleared on every bind so a recycled row never keeps an old listener or visibility.
            holder.secondaryButton.setVisibility(View.GONE);

            return convertView;
        }

    }

    /*
     * 列表項目的元件容器
     */
    private static final class ViewHolder {
        //搜尋時間
        private TextView timeView;
        //第一子標題
        private TextView titleView;
        //第二子標題
        private TextView subtitleView;

        //編輯按鈕
        private ImageButton secondaryButton;
        //查看明細按鈕
        private ImageButton detailButton;

    }


    /**
     * Turns the stored ids for one option key into their display names, joined by ",". Each id
     * takes the name of the first option detail with the same value, and ids with no match are
     * left out; for example ids "2" and "5", with values 2 and 5 named A and B, give "A,B".
     * optionDetails must hold an entry for the key.
     */
    private String buildOptionNames(String key, List<String> ids) {
        List<String> nameList = new ArrayList<String>();
        List<ItemSearchOptionDetail> options = optionDetails.get(key);

        for (int i = 0; i < ids.size(); i++) {
            for (int j = 0; j < options.size(); j++) {
                if (options.get(j).getValue().equals(ids.get(i))) {
                    nameList.add(options.get(j).getName());
                    break;
                }
            }
        }

        if (nameList.size() > 0) {
            return TextUtils.join(",", nameList);
        } else {
            return "";
        }
    }

    /**
     * Builds one detail row for each key that matches a search option, using that option's title
     * and sort value; keys without a matching option give no row. Multiple-choice keys are mapped
     * to names, while single-choice keys use station, school or city lookups, option names or a
     * range.
     */
    private ArrayList<SearchHistoryDetail> buildDetails(Map<String, List<String>> options) {
        ArrayList<SearchHistoryDetail> details = new ArrayList<SearchHistoryDetail>();

        for (String key : options.keySet()) {
            for (ItemSearchOption majorOption : searchOptions) {
                SearchHistoryDetail mItem = new SearchHistoryDetail();

                String title = majorOption.getValue().toString();
                String sort = majorOption.getSort().toString();
                if (key.equals(majorOption.getKeyName())) {
                    String desc = "";
                    if (majorOption.getMultiple()) {
                        // 允許多選
                        if (key.equals("zipcode_s")) {
                            // Districts depend on the city: the first city_s id picks the city,
                            // and an empty city list gives an empty description.
                            if(options.get("city_s").isEmpty()){
                                desc = "";
                            }else {
                                desc = buildDistrictNames(Integer.valueOf(options.get("city_s").get(0)), options.get(key));
                            }
                        } else {
                            if (options.get(key).size() > 0) {
                                desc = buildOptionNames(key, options.get(key));
                            }
                        }
                    } else {
                        // 單選

                        if (key.equals("mrt_l")) {
                            desc = SearchHistory.lsMrtStaName(options.get(key));
                        } else if (key.equals("sch_l")) {
                            desc = SearchHistory.lsSchName(options.get(key));
                        } else if (key.equals("city_s")) {

                            if(options.get(key).isEmpty()){
                                desc = "";
                            }else {
                                // Only the first city id is used; it must be numeric, since
                                // Integer.valueOf throws otherwise.
                                desc = areas.getCityName(Integer.valueOf(options.get(key).get(0)));
                            }

                        } else {

                            desc = buildOptionNames(key, options.get(key));
                            if(desc.equals("")){
                                // When no option name matched, a first value holding a comma is
                                // read as a range. For example "100, 500" becomes start "100" and
                                // end "500" once spaces are removed, and the range object builds
                                // the description and is kept on the row.
                                if(options.get(key).size() > 0){ //區間物件
                                    if(options.get(key).get(0) != null && options.get(key).get(0).split(",").length > 1){
                                        String ab[] = options.get(key).get(0).split(",");
                                        ItemSearchOptonInputRange isoir = new ItemSearchOptonInputRange(key);
                                        isoir.setStartValue(ab[0].replace( " ", ""));
                                        isoir.setEndValue(ab[1].replace(" ",""));
                                        isoir.generateDesc();
                                        isoir.generateValue();
                                        desc = isoir.getDesc();
                                        mItem.setItemSearchOptonInputRange(isoir);
                                    }

                                }
                            }

                        }
                    }

                    // The row keeps the option's title and sort value together with the history's
                    // key, so later code can tell rows apart by key name.
                    mItem.setTitle(title);
                    mItem.setSort(sort);
                    mItem.setDesc(desc);
                    mItem.setKeyName(key);
                    details.add(mItem);
                    break;
                }
            }

        }
        return details;

    }

    /**
     * build the value display for zipcode_s
     *
     * @param city_id
     * @param ids
     * @return
     */
    private String buildDistrictNames(Integer city_id,List<String> ids) {

        // Names are joined with a space, not the comma that buildOptionNames uses.
        List<String> nameList = new ArrayList<String>();
        // Stored district ids are zipcodes, found at their position in the order of the district
        // map. Ids that are no district of the city add nothing.
        Map<String,String> areaMaps = areas.getDistricts(city_id);
        Collection<String> values = areaMaps.values();
        String[] valuesArray = values.toArray(new String[values.size()]);

        for (int i = 0; i < ids.size(); i++) {
            // indexOf returns -1 for an id that is not one of the city's zipcodes, and -1 never
            // equals a loop index, so that id adds nothing.
            int districtIndex = Arrays.asList(areas.getZipcodes(city_id)).indexOf(ids.get(i));
            for (int j = 0; j < values.size(); j++) {
                if (districtIndex == j ) {
                    nameList.add(valuesArray[j]);
                    break;
                }
            }
        }

        if (nameList.size() > 0) {
            return TextUtils.join(" ", nameList);
        } else {
            return "";
        }
    }

    /**
     * 查看歷史物件
     *
     * @param position
     */
    public void openHistoryDetail(int position) {
        // Reads both lists at the same position; an out-of-range position is caught and shown as a
        // toast instead of opening the screen.
        try {
            Intent i = new Intent(SearchHistoryListActivity.this, SearchHistoryDetailActivity.class);
            Bundle b = new Bundle();
            SearchHistory searchHistory = filteredHistories.get(position);
            b.putString("objind", objType);
            b.putSerializable("optionsList", detailLists.get(position));
            b.putSerializable("searchHistory", searchHistory);
            i.putExtras(b);
            startActivity(i);
        }catch (IndexOutOfBoundsException e){
            log.error("",e);
            Toast t = Toast.makeText(ZennotiaApplication.getInstance(), "物件發生點小問題 無法開啟物件", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * 開啟情報視窗
     */
    public void openIntelActivity() {
        Intent intent = new Intent(getSelf(), IntelActivity.class);
        // Passes the object type and a fixed type value to the intel screen.
        intent.putExtra("objind", String.valueOf(objType)); //R/S
        intent.putExtra("type", 15);
        startActivity(intent);
    }

    /**
     * stop refreshing and re-enable the list
     */
    public void stopRefreshing() {
        // May be called before onCreate has created the list, or when it never did because the
        // intent had no extras.
        if (listView == null) {
            return;
        }

        if (this.listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
        // Enabled even when no refresh was running, undoing the disable in onPreExecute.
        this.listView.getRefreshableView().setEnabled(true);
    }
}
