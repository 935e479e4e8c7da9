/*
 * Shows a paged list of saved search histories and lets the user either send a chosen history back
 * to the calling screen or run it as a new search. Pages come from the "item.search.his.new" API.
 * The success callback parses the "his" array on a worker thread, merges it with the loaded
 * options, and posts it as JSON to the handler, which adds the items on the main thread and
 * advances the page. A "head" flag, carried in the request state, separates refreshing the top of
 * the list from appending the next page. A search saves the selection as history, calls a sell or
 * rent search API, and opens the matching list screen for request code 2. Its result either
 * returns to the form or reloads the head.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.HistoryListView;
import com.zennotia.mobile.ui.SrchView;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

import app.browser.ViewUtils;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;

public class SellSearchHistActivity2 extends AppBaseActivity {
    public static final Logger LOG11 = LoggerFactory.getLogger(SellSearchHistActivity2.class);

    /**
     * Search options for objind, loaded in initArgs. They turn list data into selection maps and
     * are merged into fetched items, so they must exist before any list callback fires.
     */
    public List<ItemSearchOption2> options;

    /**
     * Next page number to request when appending. Only the handler increments it, and only after a
     * non-head load adds at least one item, so an empty or failed page is requested again on the
     * next refresh.
     */
    public int page = 1;

    /**
     * Replaced by computePageSize in initArgs before the first request.
     */
    public int pageSize = 20;

    public HistoryListView historyList;

    public ToolbarController header;

    /**
     * Request code for the result list screen; onActivityResult matches it with the literal 2.
     */
    public final int requestCode = 2;

    public boolean enabled = true;
    /**
     * Set the first time an appending load adds nothing, so the "all loaded" toast appears only
     * once.
     */
    public boolean allLoaded;

    /**
     * Stores the selection JSON as a history entry under the current objind.
     */
    public void saveSearchKeyword(String keyword) {
        SrchMgr srch = new SrchMgr(this);
        srch.saveHistory(objind, keyword);
    }

    /**
     * 計算分頁大小
     */
    public int computePageSize() {
        float h = ViewUtils.getScreenHeight(getSelf());
        float ih = dpToPx(60f);
        // Counts the rows of an assumed 60dp that fit the screen, rounds up, then doubles. For
        // example, a 1920 px screen where 60dp is 180 px gives ceil(10.67) = 11, doubled to 22;
        // any result under 20 is raised to 20.
        int n = (int) Math.ceil((h / ih));
        n = n * 2;
        if ( n < 20 ) {
            n = 20;
        }
        return n;
    }

    public ItemSearchCondition buildCondition(Map<String, Set<String>> adds) {
        SrchMgr srch = new SrchMgr(this);
        ItemSearchCondition c = srch.createCondition(objind, adds);
        return c;
    }

    public void reloadPage() {
        requestHistory(page, false);
    }

    /**
     * Sends objind, page p and limit pageSize. The head flag is not posted but kept in the request
     * state, so handleLoaded can tell which kind of load finished.
     */
    public void requestHistory(int p, Boolean head) {
        Map<String, String> posts = new LinkedHashMap<String, String>();
        posts.put("objind", objind);
        posts.put("page", String.valueOf(p));
        posts.put("limit", String.valueOf(pageSize));
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("head", head);
        // A blocking progress dialog appears only for the first appended page; later pages and
        // head reloads rely on the list's own loading indicator, which finishLoading hides.
        if ( head == false ) {
            if ( page == 1 ) {
                showProgress();
            }
        }
        ApiRequest ar = new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleLoaded(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                handleError(response);
            }
        }, "item.search.his.new", posts, state);
        ar.execute();
    }

    /**
     * byUser is ignored; reloadPage requests the current page value, which after a successful
     * append is the next unread page.
     */
    public void onRefresh(boolean byUser) {
        reloadPage();

    }

    public String objind = "S";

    /**
     * Fixes objind to "S", then loads options and the page size. onCreate runs this before
     * building the header and list, because both read objind and options.
     */
    public void initArgs() {
        Intent i = this.getIntent();
        objind = "S";
        options = loadOptions(objind);
        pageSize = computePageSize();
        LOG11.debug(">> objind: " + objind);
    }

    /**
     * Fetches page 1 as a head load, so new entries go to the top of the list without changing
     * page or allLoaded.
     */
    public void loadHead() {
        requestHistory(1, true);
    }

    public List<ItemSearchOption2> loadOptions(String o) {
        SrchMgr srch = new SrchMgr(this);
        return srch.loadOptions(o);
    }

    public void finishLoading() {
        // Posted to the UI thread because handleLoaded calls this from its worker thread.
        getSelf().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                historyList.hideLoading();
                dismissProgress();
            }
        });
    }

    /**
     * Clears the list, converts the chosen history data into a selection map, and returns it as
     * JSON under "data" with RESULT_OK before closing.
     */
    public void returnResult(String data) {
        LOG11.debug("onAlter callback");
        LOG11.debug("data: " + data);
        historyList.clearItems();
        Map<String, Set<String>> adds = SrchView.toSelectionMap(this, options, data);
        String json = new Gson().toJson(adds);
        Intent i = new Intent(this, SellSearchActivity3.class);
        i.putExtra("data", json);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Used when the result list asks to go back to the form; its "data" extra is forwarded through
     * returnResult.
     */
    public void onBackToForm(Intent i) {
        String json = i.getStringExtra("data");
        returnResult(json);
    }

    public Handler handler;
    {
        // Created in an instance initializer so it exists before any load completes. The
        // no-argument Handler binds to the looper of the constructing thread, so handleMessage
        // runs on the main thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LOG11.debug("handleMessage callback");
                super.handleMessage(msg);
                try {
                    boolean destroyed = getSelf().isFinishing();
                    // A finishing activity skips the list update, but finally still hides the
                    // loading state.
                    if ( destroyed ) return;
                    Bundle b = msg.getData();
                    String hists = b.getString("hists");
                    boolean head = b.getBoolean("head", false);
                    List<HistoryListView.HistoryItem> ll = new Gson().fromJson(hists, new TypeToken<ArrayList<HistoryListView.HistoryItem>>(){}.getType());
                    // The returned count decides below whether the page advanced or the end was
                    // reached.
                    int r1 = head ? historyList.addHeadItems(ll) : historyList.addItems(ll);
                    // Head loads never touch page or allLoaded.
                    if ( head == false ) {
                        if ( r1 > 0 ) {
                            page = page + 1;
                        } else {
                            if ( allLoaded == false ) {
                                showToast("已載入完畢！");
                                allLoaded = true;
                            }
                            historyList.markAllLoaded();
                        }
                    }
                } finally {
                    finishLoading();
                }
            }
        };
    }

    /**
     * Runs on the UI thread, either from the request callback or through runOnUiThread in
     * handleLoaded. finally hides both loading indicators even if the toast fails.
     */
    public void handleError(ApiResponse response) {
        LOG11.debug("onFailed callback");
        try {
            LOG11.warn(String.format("err: %s", response.getMessage()));
            showToast(getResources().getString(R.string.msg_search_err));
            clearCache();
        } finally {
            historyList.hideLoading();
            dismissProgress();
        }

    }

    public void handleLoaded(final ApiResponse response) {
        LOG11.debug("onLoaded callback");
        // Parses off the main thread. Only the handler and runOnUiThread touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ( getSelf().isFinishing() ) {
                    return;
                }
                try{
                    String jdata = response.getJsonData();
                    // An empty response goes to handleError on the UI thread, because that method
                    // updates views.
                    if (response.empty()) {
                        LOG11.debug(String.format("incorrect data: %s", jdata));
                        getSelf().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleError(response);
                            }
                        });
                        return;
                    }
                    // This is the state map built in requestHistory, so the "head" key is always
                    // present.
                    Map<String, Boolean> sd = (Map<String, Boolean>) response.getStateData();
                    Boolean head = sd.get("head");
                    JsonParser p = new JsonParser();
                    JsonObject result = p.parse(jdata).getAsJsonObject();
                    // A response without "his" ends loading and leaves page unchanged.
                    if ( result.has("his") == false ) {
                        LOG11.debug("no his data");
                        finishLoading();
                        return;
                    }
                    List<HistoryListView.HistoryItem> hists = new Gson().fromJson(result.get("his"), new TypeToken<List<HistoryListView.HistoryItem>>(){}.getType());
                    HistoryListView.mergeOptions(getSelf(), options, hists);
                    Bundle b = new Bundle();
                    // Items are re-serialized because the Bundle carries a string; the handler
                    // decodes them again.
                    b.putString("hists", new Gson().toJson(hists));
                    b.putBoolean("head", head);
                    Message m = handler.obtainMessage();
                    m.setData(b);
                    handler.sendMessage(m);
                } catch ( Exception e ) {
                    LOG11.warn(e.getMessage());
                    finishLoading();
                }
            }}).start();
    }

    /**
     * Saves the selection as history before searching, then requests the first page with offset 8.
     */
    public void runSearch(String data) {
        LOG11.debug("onSearch callback");
        LOG11.debug("data: " + data);
        Map<String, Set<String>> adds = SrchView.toSelectionMap(this, options, data);
        String json = new Gson().toJson(adds);
        saveSearchKeyword(json);
        Map<String, Set<String>> fils = SrchView.toFilterMap(adds);
        fils.put("page", new HashSet<String>(Arrays.asList(new String[] { "1" })));
        fils.put("offset", new HashSet<String>(Arrays.asList(new String[] { "8" })));
        ItemSearchCondition condition = buildCondition(fils);
        // The condition and its JSON travel in the request state, so handleSearchResult can
        // forward both to the list screen.
        Map<String, Object> state = new TreeMap<String, Object>();
        state.put("itemSearchCondition", condition);
        state.put("cond", json);
        // Chooses the sell API for "S" and the rent API otherwise.
        String method = objind.equals("S") ? "sellItem.search.recom" : "rentItem.search.new";
        showProgress();
        ApiRequest ar = new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleSearchResult(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                handleError(response);
            }
        }, method, condition, state);
        ar.execute();
    }

    /**
     * Runs on the request callback's thread and opens the list screen only when results exist;
     * each path dismisses progress through finally.
     */
    public void handleSearchResult(final ApiResponse response) {
        try {
            String jdata = response.getJsonData();
            if (response.empty()) {
                LOG11.debug(String.format("incorrect data: %s", jdata));
                handleError(response);
                return;
            }
            ItemSearchResult r = new Gson().fromJson(jdata, ItemSearchResult.class);
            // Zero hits shows a message and stays on this screen. dismissProgress still runs through
            // finally.
            if ( r == null || r.getNumFound() == 0L ) {
                showToast("很抱歉！目前沒有符合您需求的物件，請放寬搜尋條件或重新搜尋。");
                return;
            }
            Map<String, Object> sd = (Map<String, Object>) response.getStateData();
            ItemSearchCondition condition = (ItemSearchCondition) sd.get("itemSearchCondition");
            String cond = (String) sd.get("cond");

            // Saves the condition's unique id as config for objind.
            String uid = condition.getUniqueId();
            recordUniqueId(uid);

            Intent intent = new Intent();
            intent.putExtra("objind", objind);
            intent.putExtra("total", String.valueOf(r.getNumFound()));
            intent.putExtra("itemSearchResult", r);
            intent.putExtra("itemSearchCondition", condition);
            intent.putExtra("cond", cond);
            // "S" opens the sell list and any other objind opens the rent list. The result returns
            // through onActivityResult with requestCode.
            intent.setClass(this, objind.equals("S") ? SellItemListActivity3.class : RentItemListActivity.class);
            startActivityForResult(intent, requestCode);
        } finally {
            dismissProgress();
        }
    }

    public void recordUniqueId(String uid) {
        SrchMgr srch = new SrchMgr(this);
        srch.saveConfig(objind, uid);
    }

    public void initHeader(ViewGroup c) {
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.kk_toolbar1_layout, c);
        String title = "搜尋歷史紀錄";
        header = new ToolbarController(c)
                .setTitle(title)
                .setBarVisibility(View.GONE);
        // Only the sell mode gets a bell button, which opens IntelActivity with type 15.
        if (objind.equals("S")) {
            header.setArrowImage(R.drawable.bell)
                    .setMenuListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LOG11.debug("onClick callback");
                            Intent intent = new Intent(getSelf(),  IntelActivity.class);
                            intent.putExtra("objind", String.valueOf(objind));
                            intent.putExtra("type", 15);
                            startActivity(intent);
                        }
                    });
        }
    }

    public void initList(ViewGroup c) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Bridges list events to this activity: refresh appends, select returns the data, search
        // runs it, and a history click only sets an analytics key.
        HistoryListView.HistoryListListener listener = new HistoryListView.HistoryListListener() {
            @Override
            public void onRefresh(boolean byUser) {
                SellSearchHistActivity2.this.onRefresh(byUser);
            }

            @Override
            public void onSelect(String data) {
                returnResult(data);
            }

            @Override
            public void onSearch(String data) {
                runSearch(data);
            }

            @Override
            public void onHistoryClick(String code) {
                setSearchKey(AnalyticsEvents.sellSearchHistoryDetail);
            }

            @Override
            public List<ItemSearchOption2> getOptions() {
                return options;
            }
        };
        historyList = new HistoryListView(this, listener);
        historyList.setLayoutParams(params);
        c.addView(historyList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the list, including a cancel with null data, reloads the head unless the
        // extra "back2form" is true.
        switch ( requestCode ) {
            case 2: {
                boolean cancelled = data == null;
                if ( cancelled == false ) {
                    boolean back2form = data.getBooleanExtra("back2form", false);
                    if ( back2form ) {
                        onBackToForm(data);
                        break;
                    }
                }
                loadHead();
                break;
            }
        }
    }

    /**
     * initArgs must run before the views are built. The list sits in a grey container below the
     * toolbar, and the first page is requested only after the content view is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArgs();
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        initHeader(c);
        LinearLayout ll1 = new LinearLayout(this);
        ll1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        ll1.setBackgroundColor(Color.parseColor("#F2F2F2"));
        c.addView(ll1);
        initList(ll1);
        setContentView(c);
        reloadPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
