/*
 * Shows a list of recommended items: onCreate builds a vertical layout with a banner and an
 * ItemCardListView, then calls loadRecommend, which sends the subclass's request parameters and
 * routes the response to onLoadSuccess or onLoadFailed. Subclasses supply the config, request
 * parameters, header title and card callback. createConfig runs first in onCreate, so config is
 * set before setupList or any request reads it. The fields page and items are shared between the
 * load path and ListCallback, whose data() hands the current items to the list view. The API
 * method name and recomType both depend on whether the instance is a ResvListActivity.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.ui.ItemCardListView;
import com.zennotia.mobile.ui.ToolbarController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * D is the config type that the subclass returns from createConfig and that is stored in config.
 */
abstract public class RecommendListBaseActivity<D extends RecommendListBaseActivity.ListConfig> extends AppBaseActivity implements IActivityInfoProvider {
    public static final Logger log = LoggerFactory.getLogger(RecommendListBaseActivity.class);

    public D config;

    public ToolbarController toolbar;
    public ItemCardListView recommendList;
    /**
     * The 1-based page number for the next request; it goes up by one only after a page with
     * results has been shown.
     */
    public int page = 1;

    /**
     * Each successful load replaces this list rather than appending to it, and data() returns
     * whatever it holds at that moment.
     */
    public List<Item> items = new ArrayList<>();
    /**
     * Starts as advance but is set again in setupList before the list view is built.
     */
    public RecomType recomType = RecomType.advance;

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        // Only ResvListActivity gets page info; every other subclass returns null.
        if (this instanceof ResvListActivity) {
            return new ResvListAcivityPageInfo();
        }
        return null;
    }


    /**
     * Called on every loadRecommend, so an implementation can read the current page value.
     */
    public abstract Map<String, Object> buildRequestParams();

    public final boolean isResvList() {
        return this instanceof ResvListActivity;
    }
    /**
     * Reads config, so it can only be used after onCreate has called createConfig.
     */
    public String getObjind() {
        return config.objind;
    }


    public class ListConfig {
        // holds configurable fields.
        public String featureFrom;
        /**
         * openDetail opens the sell detail screen when this equals "S" and the rent detail screen
         * otherwise.
         */
        public String objind = "S";
    }

    public abstract D createConfig();

    public abstract ItemCardListView.ItemActionListener createCallback();

    public abstract String getHeaderTitle();




    public void loadRecommend() {
        Map<String, Object> params = buildRequestParams();
        showProgress();

        // Reservation lists call the advance method, and all other subclasses call the phoneCall
        // method.
        String methodName = (isResvList()) ?
                "item.advance.recomItems" : "item.phoneCall.recomItems";

        new ApiRequest(new ApiRequest.ApiCallback(this){
            @Override
            public void onRequestSuccess(ApiResponse ret) {
                RecommendListBaseActivity.this.onLoadSuccess(ret);
            }
            @Override
            public void onRequestFailed(ApiResponse err) {
                RecommendListBaseActivity.this.onLoadFailed(err);
            }
        }, methodName, params).execute();
    }

    /**
     * Hides the progress indicator, shows the contact message and closes the screen, so a failed
     * "load more" also ends the activity.
     */
    public void onLoadFailed(ApiResponse err) {
        dismissProgress();
        log.info("err: " + err.getMessage());
        showToast(getString(R.string.app_contact_jobs));
        finish();
    }

    /**
     * A total of 0 on page 1 closes the screen. On later pages it only sets the tag and keeps the
     * shown list. page advances only after a page with results is shown, and the finally runs
     * dismissProgress on every path, including the early returns.
     */
    public void onLoadSuccess(ApiResponse ret) {
        String jsonStr;
        ItemSearchResult result;

        log.debug("ret: " + ret.toString());
        try {
            jsonStr = ret.getJsonData();
            // An empty response is handled as a failure; the finally block below then calls
            // dismissProgress a second time after onLoadFailed's own call.
            if (ret.empty()) {
                log.debug(String.format("incorrect data: %s", jsonStr));
                onLoadFailed(ret);
                return;
            }
            result = new Gson().fromJson(jsonStr, ItemSearchResult.class);
            if (result.getTotal() == 0) {
                if (page == 1) {
                    showToast("查無資料");
                    finish();
                } else {
                    showToast("沒有新物件");
                }
                return;
            }
            log.info("---- total + " + result.getTotal());
            log.debug(">>> recomTitle: " + result.getRecomTitle()
                    + ", recomText: " + result.getRecomText()
                    + ", typecode: " + result.getTypecode()
            );
            log.debug(">>> toString: " + ret);
            // The new page replaces the items shown before rather than being added to them.
            items = result.getItems();

            if (recomType == RecomType.advance) {
                // Only advance lists are tracked; the current page number is passed along with -1.
                trackItemList(page, -1, items, AnalyticsEvents.sellFinishList);
            }
            // The header count is the size of this page, not result.getTotal().
            recommendList.setHeader(
                    result.getMainTitle(),
                    result.getRecomTitle(),
                    result.getRecomText(),
                    result.getTypecode(),
                    items.size()
            );
            recommendList.refresh();


            // A total below 4 turns off load more; for example, a total of 3 disables it, while a
            // total of 4 keeps it on.
            if (result.getTotal() < 4) {
                recommendList.disableLoadMore();
            }

            // The first item is read only for the debug logs below.
            Item item = items.get(0);
            log.debug("item tostring: " + item.toString());
            log.debug("item.getCommunity(): " + item.getCommunity());
            log.debug("item.getAddress(): " + item.getAddress());
            log.debug("item.getTotalSize(): " + item.getTotalSize());
            log.debug("item.getPrice(): " + item.getPrice());
            log.debug("item.getMaxprice(): " + item.getMaxprice());
            log.debug("item.getCover(): " + item.getCover());
            log.debug("item.getFindate(): " + item.getFindate());
            log.debug("item.getLayout(): " + item.getLayout());
            log.debug("item.getScore(): " + item.getScore());

            page += 1;
        } finally {
            dismissProgress();
        }
    }






    
    /**
     * Inner (non-static) class, so it reads the activity's items and calls loadRecommend directly;
     * subclasses add prepareIntent and any reserve handling.
     */
    public abstract class ListCallback implements ItemCardListView.ItemActionListener {
        @Override
        public void onCardClick(Item item) {
            log.debug(String.format("==>onCard: %s", "do nothing"));
        }
        @Override
        public void onCardItemClick(Item item, int index) {
            openDetail(item, index);
        }
        @Override
        public List<Item> data() {
            return items;
        }
        @Override
        public void onRefreshClick(View v) {
            log.info("onCh callback");
            // Uses the current page, which onLoadSuccess has already advanced, so a refresh
            // fetches the next page rather than page 1.
            loadRecommend();
        }
        public final void openDetail(Item item, int index) {
            log.debug("onCard: " + item.toString());
            String objind = getObjind();
            // Chooses the detail screen from objind: "S" opens the sell screen, and any other
            // value opens the rent screen.
            Class cls = (getObjind().equals("S")) ? SellItemDetailActivity3.class : RentItemDetailActivity3.class;
            Intent intent = new Intent(RecommendListBaseActivity.this.getApplicationContext(), cls);

            intent.putExtra("hid", String.valueOf(item.getHid()));
            intent.putExtra("objind", objind);

            String fromId = item.getFromId();
            String fromType = item.getFromType();
            // The from extras are added only when non-empty, so the detail screen can tell
            // "absent" apart from "blank".
            if (!StringUtils.isEmpty(fromId)) {
                intent.putExtra("fromId", fromId);
            }
            if (!StringUtils.isEmpty(fromType)) {
                intent.putExtra("fromType", fromType);
            }

            // The subclass hook runs after the common extras, so it can add extras or overwrite
            // them.
            prepareIntent(item, intent);

            trackItemView(item, AnalyticsEvents.sellFinishList, index, -1);
            // Request code 4 is the code that ResvListActivity.onActivityResult checks when a
            // reservation made in the detail screen comes back.
            startActivityForResultWithInfo(intent, 4, RecommendListBaseActivity.this);
        }
        public abstract void prepareIntent(Item item, Intent intent);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: setupBanner, setupList and loadRecommend all depend on the subclass
        // config.
        config = createConfig();

        LinearLayout layout;
        RelativeLayout contentLayout;

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setContentView(layout);
        // The banner is inflated into the root before the content layout is added, so it sits
        // above the list.
        setupBanner(layout);
        layout.setBackgroundColor(Color.WHITE);

        contentLayout = new RelativeLayout(this);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        layout.addView(contentLayout);
        setupList(contentLayout);
        ViewUtils.enableRootLayoutTransitions(this);
        // The first load starts only after the list view exists, because onLoadSuccess writes into
        // recommendList.
        loadRecommend();
    }


    public void setupBanner(ViewGroup parent) {
        getLayoutInflater().inflate(R.layout.activity_recommend_list_banner, parent);
        toolbar = new ToolbarController(parent).setTitle( getHeaderTitle() );
        // The title is set and then the bar is hidden.
        toolbar.setBarVisibility(View.GONE);
    }
    public void setupList(ViewGroup parent) {
        ItemCardListView.ItemActionListener callback = createCallback();
        log.debug("setupList callback");
        // Set before the list view is constructed, because the view receives recomType in its
        // constructor.
        recomType = (isResvList()) ? RecomType.advance: RecomType.phoneCall;
        recommendList = new ItemCardListView(RecommendListBaseActivity.this, callback, recomType);
        recommendList.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(recommendList);
    }
    public enum RecomType {
        advance, phoneCall, itemDetailRecom;
        /**
         * Returns a new array on each call, holding the three values in declaration order.
         */
        public static RecomType[] all() {
            return new RecomType[]{
                advance,phoneCall,itemDetailRecom
            };
        };
    }
}
