/*
 * Shows sale or rental listing search results in one paged list and returns the user's next step
 * to the screen that started it. The activity is entered in one of three ways: through
 * createLaunchIntent with a result already fetched, through extras that carry only a condition
 * string, or through a deep-link URL. onCreate picks the path, fills searchCondition, builds the
 * header, empty view and ItemListView, and starts a search when no result was passed in. search
 * clones searchCondition into conditionCache under conditionKey, adds page and offset, and sends
 * searchTask with this activity as the callback; onRequestSuccess then passes the reply to
 * handleSearchResponse, which appends rows and advances pageIdx. Shared fields such as
 * searchResult, items, pageIdx, the pending favorites and the subscription flags are also changed
 * by subscription requests, favorite toggles, local broadcasts and onActivityResult, and many
 * exits call setResult and finish.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.CommunityRankType;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NullItem;
import com.zennotia.mobile.data.SubscribeConditionModels;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.SearchHistoryStore;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.service.FcmMsgService;
import com.zennotia.mobile.ui.ItemListAdapter;
import com.zennotia.mobile.ui.ItemListView;
import com.zennotia.mobile.ui.SrchView;
import com.zennotia.mobile.ui.SubscribeSuccessBottomSheet;
import com.zennotia.mobile.ui.ToastHelper;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;
import com.zennotia.mobile.util.DateTimeFormatUtil;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

import app.browser.ViewUtils;
import region.RegionLookup;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

/**
 * Instances act as their own ApiRequest callback: requests built with this land in onRequestFailed
 * or onRequestSuccess, which route by task name. Several methods skip their work when the instance
 * is a PublishItemListActivity.
 */
public class SellItemListActivity3 extends AppBaseActivity implements IActivityInfoProvider {
    public static final Logger LOG = LoggerFactory.getLogger(SellItemListActivity3.class);

    /**
     * The tracking key used when the list has no selected community; trackListDelayed and the
     * item-view tracking pick between this and recommendMapKey through hasSelectedCommunity.
     */
    public final String recommendListKey = AnalyticsEvents.sellRegularList;
    public final String recommendMapKey = AnalyticsEvents.sellCommunityList;
    public ToolbarController toolbar;
    /**
     * The first half holds sort keys and the second half holds their directions, so the direction
     * for index i sits at i + size/2. With 20 entries the half is 10: index 4 (listprice) pairs
     * with index 14 (asc), and index 5 (listprice) pairs with index 15 (desc). The keys line up
     * one to one with sellSortLabels, and getSortKeys and onSortChanged depend on this layout.
     */
    public List<String> sellSortKeys = Arrays.asList("score", "video", "sort_time", "distance", "listprice",
            "listprice", "unitprice", "unitprice", "totalsize", "totalsize", "desc", "desc", "desc", "asc", "asc",
            "desc", "asc", "desc", "desc", "asc");
    /**
     * Uses the same split layout with 12 entries and a half of 6. For example, index 2 (rental)
     * pairs with index 8 (asc). There is no distance key here, so findSortIndices("distance")
     * finds nothing for rentals.
     */
    public List<String> rentSortKeys = Arrays.asList("score", "sort_time", "rental", "rental", "totalsize",
            "totalsize", "desc", "desc", "asc", "desc", "asc", "desc");
    /**
     * A counter for ids of views built in code; initEmptyView takes the current value and
     * increments it.
     */
    public int nextViewId = 1;
    /**
     * The next page number to request. A value of 2 means page 1 is already on screen from the
     * passed result. sortBy and the no-result paths in onCreate set it to 1, and
     * handleSearchResponse raises it only when a reply added rows.
     */
    public int pageIdx = 2;
    /**
     * Sent as the offset parameter on every search, and also passed to item-view tracking.
     */
    public int pageSize = 8;
    /**
     * The first-page items from the passed or returned searchResult. Later pages are appended only
     * to the adapter and do not change this list, so hasDistance and refreshLocationLabels look
     * only at this first page.
     */
    public List<Item> items = new ArrayList<>();
    public List<ItemSearchResult.Community> communityList;
    public ItemSearchResult searchResult;
    public List<String> sellSortLabels = Arrays.asList("智慧排序", "影片賞屋", "最近更新", "最近距離",
            "總價從低到高", "總價從高到低", "單價從低到高", "單價從高到低", "坪數從大到小", "坪數從小到大");
    public List<String> rentSortLabels = Arrays.asList("找屋熱度由高到低排序", "更新時間由新到舊排序",
            "租金由低到高排序", "租金由高到低排序", "坪數由小到大排序", "坪數由大到小排序");
    public RelativeLayout emptyLayout;
    public String totalText;
    public ItemListView itemListView;
    /**
     * Holds one condition per conditionKey. search clones searchCondition the first time a key is
     * seen and reuses that clone for later pages, overwriting only page and offset.
     * handleBackFromAlter clears it so the next search starts from the new searchCondition.
     */
    public Map<String, ItemSearchCondition> conditionCache = new TreeMap<>();
    public ItemSearchCondition searchCondition;
    /**
     * Takes the form key_direction (for example listprice_desc) after sortBy; the empty default
     * stands for the unsorted search.
     */
    public String conditionKey = "";
    /**
     * The condition JSON string, parsed as Map<String, Set<String>>. It is returned to the caller
     * by resetPaging and passed to detail pages under cond.
     */
    public String conditionData;
    /**
     * Holds S, R or a value with a 2 suffix (from createResultIntent). getObjind maps S2 back to
     * S, so most checks go through getObjind rather than this field.
     */
    public String objind = "";
    public boolean isDeepLink;
    public String queryStr;
    /**
     * The API task name picked in onCreate; onRequestSuccess only sends replies for the listed
     * search task names to handleSearchResponse.
     */
    public String searchTask;
    /**
     * Makes sure the banner-visible event fires once per visible stretch. It is reset when the
     * banner is no longer visible and again in refreshList.
     */
    public boolean subscribeBannerShown;
    public Item favItem; // 正在將查找中的item設為我的最愛
    public ItemSearchResult.Community favCommunity; // 正在將查找中的 社區 設為我的最愛
    public boolean communityNotify; // 經由社區通知進入
    public boolean isFromUrlSearch;
    public boolean isEmptyForceList;
    public LocalMessageManager messageManager; // 接收我的最愛變更、登入狀態與訂閱狀態的訊息
    public String featureTag;
    /**
     * Set by the stale broadcast and by onCreate for sale results; onResume uses it up by calling
     * refreshSubscribeState once.
     */
    public boolean needsRefresh;
    /**
     * Stops onResume from starting a second subscribe.condition.state request while one is still
     * in flight.
     */
    public boolean subscribeRequestPending;
    /**
     * The label for what started a subscription (set by setSubscribeSource). It is cleared after
     * every subscribe reply, so each label is reported once at most.
     */
    public String subscribeSource;
    /**
     * Set by the login-state broadcast. onResume then opens the loading screen, and
     * onActivityResult stops forwarding a map result while it is set.
     */
    public boolean loginPending;
    public Member currentMember;
    /**
     * pendingHid and pendingTime are recorded when a detail page is opened; applyVisitedTime reads
     * them when request code 4 returns.
     */
    public Long pendingHid;
    public Long pendingTime;
    /**
     * Attached to the toolbar's menu button only when updateToolbar decides the map button should
     * show.
     */
    public final View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openMapSearch();
        }
    };


    /**
     * 在結果最前面加入空物件佔位
     */
    public static ItemSearchResult withNullItem(ItemSearchResult result) {

        // A null result becomes an empty result. numFound is forced to 1, so isEmptyResult reports
        // false for the returned value. A NullItem row is put at index 0: an empty list gets the
        // row added in place, while a non-empty list is copied into a new list that starts with
        // the row. For example, null becomes numFound 1 with items [NullItem].
        if (result == null) {
            result = new ItemSearchResult();
        }
        result.setNumFound(1l);

        List<Item> items = result.getItems();
        if (items == null) {
            items = new ArrayList<>();
        }

        Item empty = new NullItem();
        if (items.isEmpty()) {
            items.add(empty);
        } else {
            List<Item> newItems = new ArrayList<>();
            newItems.add(empty);
            newItems.addAll(items);
            items = newItems;
        }
        result.setItems(items);
        return result;
    }

    /**
     * The row indices are reported 100 ms later and read pageIdx at that moment. In
     * handleSearchResponse, page 1 calls this through addNewItems while pageIdx is 1, the handler
     * then raises pageIdx to 2, and the posted task reports 2 - 1 = 1. The posted task also reads
     * itemListView, so it must already exist.
     */
    private void trackListDelayed(List<Item> items) {
        if (this instanceof PublishItemListActivity) return;

        final SellItemListActivity3 self = this;
        new Handler().postDelayed(() -> {
            self.trackItemList(
                    self.pageIdx - 1,
                    self.pageSize,
                    items,
                    self.itemListView.getAdapter().hasSelectedCommunity() ?
                            recommendMapKey :
                            recommendListKey
            );
        }, 100l);
    }

    /**
     * Builds the extras that both onCreate and handleBackFromAlter read. An empty or null result
     * is replaced by the NullItem placeholder, so total becomes "1" and isEmptyForceList becomes
     * true. objind gets a 2 suffix, so S becomes S2. The condition string goes under data or under
     * cond depending on isData. The feature tag is copied only when it is not blank.
     */
    public static Intent createResultIntent(String objind,
                                            ItemSearchResult res,
                                            ItemSearchCondition itemSearchCondition,
                                            String data,
                                            boolean isFromUrlSearch,
                                            boolean isData) {
        boolean isEmpty = isEmptyResult(res);
        if (isEmpty) {
            if (res == null) {
                res = new ItemSearchResult();
            }
            // This is the step that makes total read "1" for empty searches, because withNullItem
            // sets numFound to 1.
            res = withNullItem(res);
        }

        Intent intent = new Intent();
        intent.putExtra("objind", String.format("%s2", objind));
        intent.putExtra("total", String.valueOf(res.getNumFound()));
        intent.putExtra("itemSearchResult", res);
        intent.putExtra("itemSearchCondition", itemSearchCondition);
        intent.putExtra(isData ? "data" : "cond", data);
        intent.putExtra("isFromUrlSearch", isFromUrlSearch);
        intent.putExtra("isEmptyForceList", isEmpty);

        if (StringUtils.isNotBlank(res.getTag())) {
            intent.putExtra("item_list_feature_tag", res.getTag());
        }

        return intent;
    }

    /**
     * Stores the condition string under cond (isData is false), which is the key onCreate reads.
     * An objind of exactly S opens this class, and any other value opens RentItemListActivity.
     */
    public static Intent createLaunchIntent(Context context,
                                            String objind,
                                            ItemSearchResult res,
                                            ItemSearchCondition itemSearchCondition,
                                            String data,
                                            boolean isFromUrlSearch) {
        Intent intent = createResultIntent(objind, res, itemSearchCondition, data, isFromUrlSearch, false);
        intent.setClass(context,
            objind.equals("S") ? SellItemListActivity3.class : RentItemListActivity.class
        );
        return intent;
    }

    public static boolean isEmptyResult(ItemSearchResult res) {
        // True for a null result or a result whose numFound is zero.
        return res == null || res.getNumFound() == 0;
    }

    /**
     * Double taps are ignored through isRepeatTap, and the screen change is posted to the main
     * looper. A publish list opens its own map screen with objind and the condition. Otherwise the
     * tap is tracked and ItemMapSearchActivity is started for request code 5; onActivityResult
     * forwards that result to the caller.
     */
    public void openMapSearch() {
        if (isRepeatTap()) return;

        final SellItemListActivity3 self = this;
        Handler h = new Handler(getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (self instanceof PublishItemListActivity) {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putString("objind", getObjind());
                    extras.putSerializable("condition", searchCondition);
                    intent.putExtras(extras);
                    intent.setClass(self,
                            self instanceof PublishItemListActivity ? RentGroupItemMapActivity.class : ItemMapSearchActivity.class);
                    startActivity(intent);
                } else {
                    self.dispatchTracker(
                            self.createEventBuilder(AnalyticsEvents.zennotiaMapHouseHunting)
                                    .setLabels("買屋搜尋結果", "地圖找屋", "點擊連結", "地圖")
                    );

                    self.createPageTracker().track();

                    Intent intent = ItemMapSearchActivity.newSellIntent(self.getContext(), self.searchCondition, false);
                    self.startActivityForResult(intent, 5);
                }
            }
        });
    }

    /**
     * Reads the option definitions for this listing type through SrchMgr; the list view uses them
     * through getSearchOptions.
     */
    public List<ItemSearchOption2> loadSearchOptions(String objind) {
        List<ItemSearchOption2> options = new SrchMgr(this).loadOptions(objind);
        return options;
    }

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        return buildPageInfo();
    }

    /**
     * Runs after a successful subscription. If system notifications are on, the sheet opens in
     * NOTIFICATIONS_ON mode at once. Otherwise recom.notify.get.list is requested. A failed
     * request shows the NOTIFICATIONS_OFF sheet. A successful reply shows the same sheet unless
     * its JSON has searchSubscribe set to false, in which case nothing is shown. Parse errors are
     * logged and the sheet is still shown, and both callbacks stop if the activity is finishing or
     * destroyed.
     */
    public void checkNotifyList() {
        // 先判斷是否已經開啟通知
        if (SubscribeSuccessBottomSheet.areNotificationsEnabled(this)) {
            showSubscribeSheet(
                    SubscribeSuccessBottomSheet.Mode.NOTIFICATIONS_ON
            );
            return;
        }

        Map<String, Object> args = new HashMap<>();
        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback(SellItemListActivity3.this) {

            @Override
            public void onRequestFailed(ApiResponse response) {
                if (!isAlive()) {
                    return;
                }
                showSubscribeSheet(
                        SubscribeSuccessBottomSheet.Mode.NOTIFICATIONS_OFF
                );
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                if (!isAlive()) {
                    return;
                }
                try {
                    if (StringUtils.isNotBlank(response.getJsonData())) {
                        JSONObject json = new JSONObject(response.getJsonData());
                        // An explicit false here ends the flow without a sheet; a missing key
                        // falls through to the OFF sheet.
                        if (json.has("searchSubscribe") && !json.getBoolean("searchSubscribe")) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
                showSubscribeSheet(
                        SubscribeSuccessBottomSheet.Mode.NOTIFICATIONS_OFF
                );
            }
        };
        ApiRequest req = new ApiRequest(callback, "recom.notify.get.list", args);
        req.execute();
    }

    public final void showSubscribeBanner() {
        // Only sale lists report banner exposure; this runs from the checker runnable that
        // initListView installs.
        if (!"S".equalsIgnoreCase(getObjind())) {
            return;
        }
        if (itemListView == null) {
            return;
        }
        // 沒『被看到』不要記..
        if (!itemListView.isItemVisible()) {
            subscribeBannerShown = false;
            return;
        }

        // 只在第一次曝光時記錄
        if (!subscribeBannerShown) {
            subscribeBannerShown = true;
            dispatchTracker(
                    createEventBuilder("zennotia_item_subscribe")
                            .setEvent(
                                    "list_regular",
                                    "banner_visible",
                                    getMemberTrackingParams()
                            )
            );
        }
    }

    /**
     * 從其他畫面返回結果頁
     */
    public void handleBackFromAlter(Intent data) {
        LOG.debug("onBackFromAlter callback");
        // The returned condition string comes under data, the key createResultIntent uses when
        // isData is true.
        String cond = data.getStringExtra("data");
        boolean back2form = data.getBooleanExtra("back2form", false);

        LOG.debug("data: " + cond);
        LOG.debug("back2form: " + back2form);
        // back2form sends the user back to the search form. After a community notification there
        // may be no form to return to, so a new SellSearchActivity3 is started with the condition;
        // otherwise the condition goes back to the caller as the result.
        if (back2form) {
            if (communityNotify) {
                Intent searchIntent = new Intent(getContext(), SellSearchActivity3.class);
                searchIntent.putExtra("data", cond);
                startActivity(searchIntent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("data", cond);
                intent.putExtra("back2form", back2form);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // Replaces the whole screen state with the returned result. totalText and
            // isEmptyForceList are set before updateToolbar because shouldShowMapButton reads
            // them. searchResult must be present in data, because items and refreshList read it
            // right away.
            isEmptyForceList = data.getBooleanExtra("isEmptyForceList", false);
            totalText = data.getStringExtra("total");
            updateToolbar();

            conditionData = cond;
            itemListView.reload();

            objind = data.getStringExtra("objind");
            searchCondition = (ItemSearchCondition) data.getSerializableExtra("itemSearchCondition");
            searchResult = (ItemSearchResult) data.getSerializableExtra("itemSearchResult");
            if (data.hasExtra("item_list_feature_tag")) {
                this.featureTag = StringUtils.trimToNull(data.getStringExtra("item_list_feature_tag"));
            }
            if (searchResult != null && StringUtils.isNotBlank(featureTag) && StringUtils.isBlank(searchResult.getTag())) {
                searchResult.setTag(featureTag);
            }
            trackCurrentResult();
            items = searchResult.getItems();

            // reset condition
            conditionCache.clear();
            itemListView.setSelection(0); // top

            // Resets pageIdx to 2 and redraws from items, because the returned result already
            // holds page 1.
            refreshList();

            trackPageOpen();
            refreshLocationLabels();
        }
    }

    public void closeScreen() {
        finish();
    }

    /**
     * Handles replies to community.favorite.add and community.favorite.toggle. isFav and
     * communityName come from the JSON body, while the community object comes from the state map
     * that requestCommunityFavorite attached. The adapter's matching community is updated and
     * redrawn before the toast and broadcast.
     */
    public void handleCommunityFavResponse(ApiResponse res) {
        try {
            if (!res.scOk()) return;

            Gson gson = new Gson();
            Type collectionType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> data =
                    gson.fromJson(res.getJsonData(), collectionType);

            // 社區為最愛
            Boolean isFav = (Boolean) data.get("isFav");
            String communityName = (String) data.get("communityName");
            LOG.debug("isFav : " + isFav);

            // 也要更新狀態到list
            Map<String, Object> stateData = (Map<String, Object>) res.getStateData();
            ItemSearchResult.Community community = (ItemSearchResult.Community) stateData.get("community");
            int communityId = community.getId();
            updateCommunityFavorite(communityId, isFav);

            itemListView.getAdapter().notifyDataSetChanged();
            showCommunityFavResult(isFav, communityName, communityId);
        } finally {
            // dismissProgress runs in finally, so it is called even when the status is not OK or parsing
            // throws.
            dismissProgress();
        }
    }

    /**
     * Handles every search reply. An empty reply is turned into the NullItem placeholder and
     * isEmptyForceList is set. Page 1 replaces the communities, clears the adapter and scrolls to
     * the top; later pages only add communities. Rows are then appended and pending favorites are
     * applied. pageIdx moves forward only when rows were added; otherwise further loading stops
     * with a toast. Exceptions are logged, and progress is dismissed in every case.
     */
    public void handleSearchResponse(ApiResponse response) {
        LOG.debug("onLoad callkback");
        try {
            if (!response.scOk()) return;

            Gson gson = new Gson();
            ItemSearchResult res = gson.fromJson(response.getJsonData(), ItemSearchResult.class);
            isEmptyForceList = isEmptyResult(res);
            if (isEmptyForceList) {
                res = withNullItem(res);
            }
            List<Item> newList = res.getItems();
            List<ItemSearchResult.Community> comm = res.getCommunityList();
            LOG.debug("recom title: " + res.getRecomTitle() + ", recom text: " + res.getRecomText());
            LOG.debug("comm: " + comm);

            ItemListAdapter adapter = itemListView.getAdapter();
            adapter.setRecomTexts(res.getRecomTitle(), res.getRecomText());

            if (pageIdx == 1) {
                adapter.setCommunities(comm);
                itemListView.getAdapter().clear();
                itemListView.setSelection(0); // top

                // The total is taken from the reply only for a real result when the caller gave no
                // total, such as on a deep link, or when the deep-link flag is set.
                if (isEmptyForceList == false && (isDeepLinkEnabled() || totalText == null)) {
                    setEmptyVisible(res.getTotal() == 0);
                    totalText = String.valueOf(res.getTotal());

                    itemListView.reload();
                }

                Integer notifyTotal = res.getNotifyItemTotal();
                // When entered from a community notification, the first community's name and the
                // new-item count go into a long toast, and the sort bar index is reset to match
                // the server-chosen order.
                if (communityNotify) {
                    if (notifyTotal != null && notifyTotal > 0 && comm != null && !comm.isEmpty()) {
                        ToastHelper.showToast(
                                this,
                                String.format(
                                        "您追蹤的【 %s 】\n有%s筆新上架\n已為您依最新上架排序待售房屋",
                                        comm.get(0).getCommunity(), notifyTotal
                                ),
                                Toast.LENGTH_LONG
                        );
                    }

                    itemListView.resetSortIndex();
                }

                trackSearchResult(res);
            } else {
                if (comm != null && !comm.isEmpty()) {
                    adapter.addCommunities(comm);
                }
            }

            // Rows have to be in the adapter before the pending favorites are applied, because
            // isItemFavorite and isCommunityFavorite search the adapter.
            int addCount = addNewItems(newList);
            updateSubscribeState(res);
            applyPendingFav();
            applyPendingCommunityFav();
            LOG.debug(">>> onLoad  mPageIdx: " + pageIdx + ", addedNum: " + addCount + ", totalsze: " + newList.size() + ", " + res.getTotal());

            if (pageIdx == 1) {
                updateFilterState(itemListView);
            }
            // 只有在有新資料時，才會增加分頁個數
            if (addCount != 0) {
                // For example, eight rows on page 1 move pageIdx from 1 to 2. A placeholder reply
                // still adds one row, so it also moves forward.
                pageIdx += 1;
            } else {
                LOG.debug(">>>> there is no newer data");
                itemListView.disableRefresh();
                itemListView.getAdapter().markGuideReady();

                showToast("已載入完畢！");
            }
        } catch (Exception e) {
            LOG.error("onLoad failed: " + e.getMessage());
        } finally {
            dismissProgress();
        }
    }

    /**
     * Already subscribed opens the intel tab, and hitting the limit opens a confirm dialog;
     * Boolean.TRUE.equals treats missing flags as false. Otherwise the current condition, without
     * page and offset, is sent to subscribe.condition.create. A failure clears subscribeSource and
     * shows the server message or a generic one; a success goes to handleSubscribeResponse.
     */
    public void subscribeSearch(final View v) {
        LOG.debug("onSubscribeSearch");
        if (Boolean.TRUE.equals(searchResult != null ? searchResult.isSubscribed() : null)) {
            openIntel();
            return;
        }
        if (Boolean.TRUE.equals(searchResult != null ? searchResult.getIsLimit() : null)) {
            showConfirmDialog();
            return;
        }

        // Returns null when cloning fails, which is reported as a failed request instead of
        // sending an empty condition.
        ItemSearchCondition condition = buildCurrentCondition();
        if (condition == null) {
            showSimpleMessage(getString(R.string.msg_request_failed));
            return;
        }
        setSubscribeSource(v);

        showProgress();

        ApiRequest.ApiRequestCallback callback = new ApiRequest.ApiRequestCallback() {

            @Override
            public Context getContext() {
                return SellItemListActivity3.this;
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                dismissProgress();
                subscribeSource = null;
                String msg = StringUtils.isNotBlank(response.getMessage())
                        ? response.getMessage()
                        : getString(R.string.msg_request_failed);
                showSimpleMessage(msg);
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                dismissProgress();
                handleSubscribeResponse(response);
            }
        };

        ApiRequest req = new ApiRequest(callback, "subscribe.condition.create", condition);
        req.execute();
    }

    /**
     * 還原到第一頁的資料
     */
    public void refreshList() {
        // Rebuilds the adapter from items and searchResult, so searchResult must not be null.
        // restoreRefreshListener turns loading back on in case an earlier empty page turned it
        // off.
        subscribeBannerShown = false;
        pageIdx = 2; // 已渲染第1頁的資料
        itemListView.restoreRefreshListener();

        ItemListAdapter adapter = itemListView.getAdapter();
        adapter.clear();
        adapter.appendItems(items);
        adapter.setSearchKeyword(searchResult.getTag());
        adapter.setRecomTexts(searchResult.getRecomTitle(), searchResult.getRecomText());
        adapter.setCommunities(searchResult.getCommunityList());
        updateFilterState(itemListView);
        updateSubscribeState(searchResult);
        adapter.notifyDataSetChanged();

    }

    /**
     * Removes the distance key and its paired direction so both halves stay aligned. For sale,
     * size 20 and half 10 give indices [3, 13]. Removing 13 and then 3 leaves 18 entries with a
     * half of 9, so listprice now at 3 pairs with index 12, which was index 14 before. Indices
     * come from the canonical key list, so list must be a copy of that same list.
     */
    public void updateDistanceEntries(List<String> list, String targetVal) {
        List<Integer> idxList = findSortIndices("distance");
        String[] ary = list.toArray(new String[]{});
        int half = list.size() >> 1;

        // 同時移除排序鍵與其對應的方向
        for (Integer idx : new ArrayList<>(idxList)) {
            idxList.add(idx + half);
        }
        // 由後往前移除，避免索引位移
        for (int i = idxList.size() - 1; i >= 0; i--) {
            list.remove(idxList.get(i).intValue());
        }
    }

    /**
     * Removes the label at the index where distance sits in the key list (3 for sale), which keeps
     * the labels parallel to the first half of getSortKeys after updateDistanceEntries.
     */
    public void removeDistanceEntries(List<String> list, String targetVal) {
        for (Integer idx : findSortIndices("distance")) {
            list.remove(idx.intValue());
        }
    }

    /**
     * Asks subscribe.condition.state for the current condition and merges the reply into
     * searchResult through applyConditionState. The pending flag is set before sending and cleared
     * by both callbacks, so onResume cannot stack requests. It does nothing while finishing or
     * when the condition or result is missing.
     */
    public final void refreshSubscribeState() {
        if (isFinishing()) return;
        ItemSearchCondition condition = buildCurrentCondition();
        if (condition == null || searchResult == null) return;

        subscribeRequestPending = true;
        ApiRequest.ApiRequestCallback callback = new ApiRequest.ApiRequestCallback() {

            @Override
            public Context getContext() {
                return SellItemListActivity3.this;
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                subscribeRequestPending = false;
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                subscribeRequestPending = false;
                if (isFinishing()) return;
                applyConditionState(response);
            }
        };

        ApiRequest req = new ApiRequest(callback, "subscribe.condition.state", condition);
        req.execute();
    }

    @Override
    public void clearCache() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                resetPaging();
            }
        });
    }

    /**
     * Called from onResume after a login change; the list is closed and a loading screen is opened
     * in its place.
     */
    public final void openLoadingScreen() {
        Intent intent = StartActivity.createSimpleLoadingIntent(this, true);
        startActivity(intent);
        finish();
    }

    /**
     * The FavMgr handler made first does the follow-up work after a toggle. The wrapper adds
     * preference and tracking calls only when the item became a favorite, then hands off to that
     * handler and dismisses progress even if it throws. Failures go to this activity's
     * onRequestFailed, which redraws the list for toggle tasks.
     */
    public void toggleFavorite(final Item item) {
        FavMgr favSrv = new FavMgr(getContext());
        final FavMgr.ToggleFavHandler toggleHandler = favSrv.createToggleHandler(this,
                item, messageManager, FavMgr.ToggleFavHandler.FavSucDlgType.advance, null);

        favSrv.toggle(item, new FavMgr.ToggleFavHandler() {
            @Override
            public void onFailure(ApiResponse response) {
                onRequestFailed(response);
            }

            @Override
            public void onToggled(long hid, boolean isFav) {
                try {
                    if (isFav) {
                        setPreference(getObjind(), AnalyticsEvents.sellItemListFavorite);
                        trackFavFromType(item);
                    }
                    toggleHandler.onToggled(hid, isFav);
                } finally {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * Sends community.favorite.add when isAdd is true and community.favorite.toggle otherwise. The
     * community travels in the state map so that handleCommunityFavResponse can read its id from
     * the reply.
     */
    public final void requestCommunityFavorite(ItemSearchResult.Community c, boolean isAdd) {
        Map<String, Object> req = new HashMap<>();
        req.put("communityId", c.getId());

        Map<String, Object> state = new HashMap<>();
        state.put("community", c);

        ApiRequest apiReq = new ApiRequest(this, isAdd ?
                "community.favorite.add" : "community.favorite.toggle", req, state);
        apiReq.execute();
    }

    public void updateCommunityFavorite(int communityId, boolean isFav) {
        // Id 0 is ignored. Only the first adapter community with the matching id is updated, and
        // the caller redraws the list.
        if (communityId == 0) return;

        List<ItemSearchResult.Community> communities = itemListView.getAdapter().getCommunities();
        for (ItemSearchResult.Community community : communities) {
            if (community.getId() == communityId) {
                community.setFavorite(isFav);
                return;
            }
        }
    }

    /**
     * Runs in onCreate for non-deep-link entries. It appends items to the adapter without clearing
     * it, so it relies on the adapter being new and empty at that point.
     */
    public void refreshAll() {
        ItemListAdapter adapter = itemListView.getAdapter();

        if (searchResult != null) {
            adapter.setRecomTexts(searchResult.getRecomTitle(),
                    searchResult.getRecomText());
            updateSubscribeState(searchResult);
        }

        adapter.appendItems(items);
        adapter.notifyDataSetChanged();
        setEmptyVisible(false);
        trackPageOpen();
        refreshLocationLabels();
    }

    /**
     * The id arrives as a string from broadcasts and favorite callbacks and is parsed as a long,
     * so a non-numeric value throws NumberFormatException. Only the first matching row changes,
     * and callers redraw the list.
     */
    public void setItemFavorite(String hid, boolean isFav) {
        if (hid == null) return;

        Long lhid = Long.valueOf(hid);

        ItemListAdapter adapter = itemListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = adapter.getItem(i);
            if (item.getHid().equals(lhid)) {
                item.setFavorite(isFav);

                LOG.debug("setFavorite isFav: " + isFav);
                return;
            }
        }
    }

    /**
     * 標記剛瀏覽過的物件的瀏覽時間
     */
    public void applyVisitedTime() {
        // Both pending values must be present. pendingTime becomes relative text through
        // formatTimeAgo and is shown on the first adapter row whose hid matches pendingHid.
        if (pendingTime == null) return;
        if (pendingHid == null) return;

        String isVisitedAt = DateTimeFormatUtil.formatTimeAgo(pendingTime);
        ItemListAdapter adapter = itemListView.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = adapter.getItem(i);
            if (item.getHid().equals(pendingHid)) {
                item.setIsVisitedAt(isVisitedAt);
                return;
            }
        }

        pendingHid = null;
        pendingTime = null;
    }

    /**
     * Inflates the header into parent, picks the sale or rental title, hides the bar and routes
     * its back button through clearCache. updateToolbar runs last because it needs toolbar and
     * reads totalText, which onCreate has already set.
     */
    public void initHeader(ViewGroup parent) {
        LayoutInflater lf = getLayoutInflater();
        lf.inflate(R.layout.header, parent);

        String title = getString(
                getObjind().equals("S") ? R.string.item_list_title :
                        R.string.rent_item_list_title);
        toolbar = new ToolbarController(parent)
                .setTitle(title);
        toolbar.setBarVisibility(View.GONE);
        toolbar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        updateToolbar();
    }

    /**
     * Adds a full-size overlay with a centered gray message to the content area. setEmptyVisible
     * shows it in place of the list, and setLayoutHidden hides both. setMargins takes pixels.
     */
    public void initEmptyView(ViewGroup parent) {
        ViewGroup.MarginLayoutParams p =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.setMargins(24, 0, 24, 0);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(p);
        emptyLayout = layout;
        parent.addView(layout);

        int ckGray = Color.parseColor("#666666");

        // 目前尚無物件資料
        {
            int id = nextViewId++;
            RelativeLayout.LayoutParams p1 =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.addRule(RelativeLayout.CENTER_VERTICAL);
            p1.setMargins(0, 24, 0, 24);

            TextView item = new TextView(this);
            item.setId(id);
            item.setLayoutParams(p1);
            item.setGravity(Gravity.CENTER);
            item.setText("目前尚無物件資料");
            item.setTextSize(24);
            item.setTextColor(ckGray);
            layout.addView(item);
        }
    }

    /**
     * Creates the list and every callback it raises. The sort bar is hidden for deep links and URL
     * searches. getSortLabels reads items through hasDistance, so items must be filled before this
     * runs; on a deep link items is still empty, so the distance label is dropped.
     */
    public void initListView(ViewGroup parent) {
        ItemListView list = new ItemListView(this);
        if (searchResult != null) {
            list.getAdapter().setCommunities(searchResult.getCommunityList());
        }
        list.setSortBarVisible(isDeepLinkEnabled() == false && isFromUrlSearch == false);
        updateFilterState(list);
        list.setSortItems(getSortLabels());
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setHandle(new ItemListView.ItemListCallback() {

            @Override
            public void onItemClick2(View view, Item item) {
                LOG.debug("onFavorite callback");
                LOG.debug("item.getHid(): " + item.getHid());

                // Until isSignedIn() is true, a tap only records tracking and redraws the
                // list. The favorite is toggled only after that.
                if (!isSignedIn()) {
                    Type collectionType = new TypeToken<Map<String, Set<String>>>() {
                    }.getType();
                    Map<String, Set<String>> cond =
                            new Gson().fromJson( conditionData, collectionType);
                    LOG.debug("cond: "+cond);
                    itemListView.getAdapter().notifyDataSetChanged();

                    trackEventObject(
                            getString(R.string.tr_cls_ci),
                            getString(R.string.tr_cls_ci2),
                            objind.equals("S2") ? "S" : objind,
                            String.valueOf(item.getHid()),
                            conditionData,
                            item
                    );
                    return;
                }
                toggleFavorite(item);
            }

            @Override
            public void onRankSelected(CommunityRankType rankType, Map<String, String> data) {
                // Opens the rank's auto-login URL action with data as parameters and login
                // required.
                activityAdapter.newUrlRequest(
                        rankType.getAutoLoginUrlAction()
                ).setAutoLogin(true)
                  .setLoginRequired(Boolean.TRUE)
                        .setParams(data)
                        .open();
            }

            @Override
            public void onCommunityClick(View v, ItemSearchResult.Community c) {
                // The flag true selects the communityMasthead event name, and the long-press path
                // passes false for communityNoItem.
                trackCommunityClick(c, true);

                // Same rule as item taps: before isSignedIn(), the tap clears the view's
                // selected state and only records tracking.
                if (!isSignedIn()) {
                    if (v != null) {
                        v.setSelected(false);
                    }
                    Type type = new TypeToken<Map<String, Set<String>>>() {
                    }.getType();
                    Map<String, Set<String>> cond =
                            new Gson().fromJson(conditionData, type);

                    trackCommunity(
                            getString(R.string.tr_cls_ci),
                            getString(R.string.tr_cls_ci2),
                            objind.equals("S2") ? "S" : objind,
                            String.valueOf(c.getId()),
                            conditionData,
                            c
                    );
                    return;
                }

                // A normal tap toggles the community's favorite state; only the long press forces
                // an add.
                requestCommunityFavorite(c, false);
            }

            @Override
            public void onActionClick(View v) {
                subscribeSearch(v);
            }

            @Override
            public void onSearchRequest(String code, String name, String displayText) {
                openCommunityDetail(name, displayText, SellItemListActivity3.this);
            }


            @Override
            public boolean canLoadMore() {
                return isEmptyForceList;
            }

            // Shows a message built from communityCode and sends item.community.expert.contact
            // through executeSilently with empty callbacks. Any exception is caught and ignored,
            // so this tap does not affect the list.
            @Override
            public void onLoadPage(String communityCode, int activeCount, int comsltId) {
                showListMessage(Collections.singletonList(communityCode));

                try {
                    Map<String, Object> req = new HashMap<>();
                    req.put("communityId", activeCount);
                    req.put("userId", comsltId);
                    ApiRequest apiReq = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                        @Override
                        public Context getContext() {
                            return SellItemListActivity3.this.getContext();
                        }

                        @Override
                        public void onRequestFailed(ApiResponse response) {
                        }

                        @Override
                        public void onRequestSuccess(ApiResponse response) {
                        }
                    }, "item.community.expert.contact", req);
                    apiReq.executeSilently();
                } catch (Exception e) {
                }
            }


            @Override
            public boolean onItemLongClick(Item item) {
                // Returns the row's current favorite flag as the long-press result.
                return item.isFavorite();
            }

            // True only when the condition's landmark set starts with a community: entry and no
            // keys other than city, zipcode, landmark, page and offset remain. For example, a
            // condition with city, landmark, page and offset gives true, and adding any price key
            // gives false. A copy of the map is edited so the stored condition is left as it is.
            @Override
            public boolean hasNextPage() {
                Map<String, Object> cond =
                        new HashMap<>(searchCondition.getCondition());

                if (!cond.containsKey("landmark")) return false;

                Set<String> landmark = (Set<String>) cond.get("landmark");
                if (landmark == null || landmark.isEmpty()) return false;

                // Only the first element of the set is checked, and indexOf of 0 means the value
                // begins with the prefix.
                if (landmark.iterator().next().indexOf("community:") != 0) return false;

                // 除了社區相關參數外不可有其他條件
                String[] keys = {
                        "city",
                        "zipcode",
                        "landmark",
                        "page",
                        "offset"
                };
                for (String key : keys) {
                    cond.remove(key);
                }
                if (!cond.isEmpty()) return false;

                return true;
            }


            @Override
            public void onLinkClick(String url) {

                if (StringUtils.isBlank(url)) {
                    return;
                }

                // Opens the link with the expert caption as the title; blank URLs are ignored
                // above.
                String expertCaption = getResources().getString(R.string.expert_house);
                openUrlWithTitle(null, url, true, expertCaption);
            }

            @Override
            public void onCommunityLongClick(View view, ItemSearchResult.Community community) {
                // Signed-in users always get the add request here. Signed-out users get the same
                // handling as a normal community tap.
                trackCommunityClick(community, false);

                // Once isSignedIn() is true, a long press always adds the community and
                // never toggles it.
                if (isSignedIn()) {
                    requestCommunityFavorite(community, true);
                } else {
                    // 跟一般點法一致
                    onCommunityClick(view, community);
                }
            }

            @Override
            public void onSheetShown() {
                // Records the sort preference when the sort sheet opens.
                setPreference(getObjind(), AnalyticsEvents.sellItemListSort);
            }

            @Override
            public void onSortChanged(int idx, boolean asc) {
                // Picking a sort leaves the notification order behind, so communityNotify is
                // cleared. The key comes from getSortKeys, which drops distance the same way
                // getSortLabels does, so idx from the label sheet lines up. The asc argument is
                // replaced by the paired direction. For example, on a sale list with distance, idx
                // 5 gives listprice and index 15, desc.
                communityNotify = false;
                LOG.debug(">>>> getSortKeys().... : " + getSortKeys());
                List<String> sortKeys = getSortKeys();
                String key = sortKeys.get(idx);

                LOG.debug("onSort callback - idx: " + idx + ", asc: " + asc + ", selectedKey: " + key);
                if (getObjind().equals("S") && key.equals("video")) {
                    setSearchKey(AnalyticsEvents.sellItemListSortYt);
                }
                LOG.debug(">>>> idxed: " + (idx + (sortKeys.size() >> 1)));

                // Without distance the list has 18 entries and a half of 9, so idx 4 (listprice)
                // reads index 13, which was index 15 (desc) in the full list.
                asc = sortKeys.get(idx + (sortKeys.size() >> 1)).equals("asc");
                sortBy(key, asc);
            }

            @Override
            public void onItemSelected(final Item item, final int position) {
                LOG.debug("onItem callback: " + item.getHid());
                // Guide rows and repeated taps are ignored.
                if (itemListView.getAdapter().isGuideItem(item)) return;
                if (isRepeatTap()) return;

                // If a detail page for this item is already in the page-info stack, this list
                // finishes to go back to it instead of opening another copy.
                if (containsPageInfo(new ItemDetailActivityPageInfo(getObjind(), item.getHid()))) {
                    finish();
                    return;
                }

                if (item.isRecom()) { // 推薦物件
                    setPreference(getObjind(), AnalyticsEvents.sellItemListRecommend);
                }

                final SellItemListActivity3 self = SellItemListActivity3.this;
                Handler h = new Handler(getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Recorded so applyVisitedTime can mark this row when request code 4
                        // returns.
                        pendingHid = item.getHid();
                        pendingTime = (new Date()).getTime();

                        boolean isSell = getObjind().equalsIgnoreCase("S");
                        Class<?> cls =
                                // 出售/出租
                                isSell ? SellItemDetailActivity3.class : RentItemDetailActivity3.class;
                        Intent intent = new Intent(
                                SellItemListActivity3.this,
                                cls
                        );
                        intent.putExtra("hid", String.valueOf(item.getHid()));
                        intent.putExtra("objind", getObjind());

                        LOG.debug("objind: " + objind
                                + ", hid: " + item.getHid()
                                + ", fromId: " + item.getFromId()
                                + ", fromType: " + item.getFromType());
                        String fromId = item.getFromId();
                        String fromType = item.getFromType();

                        if (!StringUtils.isBlank(fromId)) {
                            intent.putExtra("fromId", fromId);
                        }
                        if (!StringUtils.isBlank(fromType)) {
                            intent.putExtra("fromType", fromType);
                        }
                        intent.putExtra("cond", conditionData);

                        intent.putExtra("from", "itemlist");

                        // Request code 4 brings the result back to onActivityResult, which may
                        // replace the list, pass a condition through, or mark the visited row.
                        startActivityForResultWithInfo(intent, 4/* item detail */, self);

                        if (isSell) {
                            self.createPageTracker().setMode(self.shouldShowMapButton() ?
                                    "with_map_mode" : "without_map_mode");

                            // For example, position 0 reports 0 and position 3 reports 2; negative
                            // values are clamped to 0.
                            int n = position - 1;
                            if (n < 0) n = 0;
                            self.trackItemView(item,
                                    self.itemListView.getAdapter().hasSelectedCommunity() ?
                                            recommendMapKey :
                                            recommendListKey, n, pageSize);
                        }
                    }
                });
            }

            @Override
            public String getSearchKeyword() {
                // The placeholder list reports "0" even though totalText reads "1" for it (see
                // createResultIntent).
                if (isEmptyForceList) {
                    return "0";
                }
                return totalText;
            }

            @Override
            public void onHeaderClick(View view) {
                LOG.debug("onCond callback");

                // Finishes with no result set, unlike the back button, which goes through
                // resetPaging.
                closeScreen();
            }

            @Override
            public List<ItemSearchOption2> getSearchOptions() {
                return loadSearchOptions(getObjind());
            }

            @Override
            public String getQueryKeyword() {
                LOG.debug("condData callback: " + conditionData);
                return conditionData;
            }

            @Override
            public void onPullRefresh(ItemListAdapter adapter) {
                LOG.debug("onLoad callback");
                // searchDefault uses the current pageIdx and conditionKey, so a pull fetches the
                // next page in the active sort.
                searchDefault();
            }

            // The community id is sent under zennotia_select_item, and isCommunity picks the event
            // name.
            public final void trackCommunityClick(ItemSearchResult.Community c, boolean isCommunity) {
                Map<String, String> extra = new HashMap<>();
                extra.put("zennotia_select_item", String.valueOf(c.getId()));

                dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaCommunityTraceClick)
                        .setEvent(
                                isCommunity ? "communityMasthead" : "communityNoItem",
                                "點選社區追蹤",
                                extra
                        )
                );
            }
        });
        parent.addView(list);
        itemListView = list;
        // ItemListView runs this runnable to report banner exposure through showSubscribeBanner.
        itemListView.setSubscribeGuideBannerVisibleGaChecker(new Runnable() {
            @Override
            public void run() {
                showSubscribeBanner();
            }
        });
    }

    /**
     * Shows an add or stop toast and broadcasts the community's new state with the community tag
     * through messageManager.
     */
    public void showCommunityFavResult(boolean isFav, String communityName, int communityId) {
        if (isFav) {
            showToast(getString(R.string.info_watchlist_add));
            messageManager.sendFavBroadcast(communityId, true, "community");
        } else {
            showToast(getString(R.string.info_stop_send_foresee));
            messageManager.sendFavBroadcast(communityId, false, "community");
        }
    }

    /**
     * Shown when the subscription limit is reached; confirming opens the intel tab, and cancel
     * only closes the dialog. It does nothing while finishing.
     */
    public final void showConfirmDialog() {
        if (isFinishing()) {
            return;
        }
        String title = getString(R.string.subscribe_dialog_title);
        String message = getString(R.string.subscribe_dialog_message);
        AlertDialog.Builder builder = ViewUtils.createTitledMessageDialog(
                this, title, message
        );
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.subscribe_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openIntel();
            }
        });
        AlertDialog dialog = builder.create();
        int actionBlue = Color.parseColor("#007AFF");
        ViewUtils.showDialogWithButtonsAndGravity(this, dialog, actionBlue, null, actionBlue, null);
        dialog.show();
    }

    /**
     * Filters through shouldSkipItem, which subclasses can override, and returns how many rows
     * were added. A return of 0 adds nothing and is what handleSearchResponse treats as the end of
     * paging. When rows are added, tracking and location labels run for the added rows only.
     */
    public int addNewItems(List<Item> newItems) {
        List<Item> filteredItems = new ArrayList<>();
        for (Item item : newItems) {
            if (!shouldSkipItem(item)) {
                filteredItems.add(item);
            }
        }
        ItemListAdapter adapter = itemListView.getAdapter();
        if (filteredItems.isEmpty()) {
            return 0;
        }
        adapter.appendItems(filteredItems);
        adapter.notifyDataSetChanged();

        trackListDelayed(filteredItems);
        bindLocationLabels(filteredItems);

        return filteredItems.size();
    }

    /**
     * The first callback attaches the tip overlay to the window the sheet supplies, and the second
     * detaches it.
     */
    public final void showSubscribeSheet(SubscribeSuccessBottomSheet.Mode mode) {
        final SellItemListActivity3 self = this;
        SubscribeSuccessBottomSheet.showSubscribeSheet(
                this,
                mode,
                true,
                window -> self.getTipOverlay().attach(window),
                () -> self.getTipOverlay().detach()
        );
    }

    /**
     * Reads the subscription state reply. When the JSON has a result key, result must be true, and
     * an object under data becomes the payload; without a result key the root itself is the
     * payload. Only the flags the payload carries are copied into searchResult, so missing flags
     * keep their old values. Parse errors are logged and leave the state unchanged.
     */
    public final void applyConditionState(ApiResponse response) {
        String data = response.getJsonData();
        if (StringUtils.isBlank(data)) return;
        if (searchResult == null) return;
        try {
            JsonObject root = new JsonParser().parse(data).getAsJsonObject();
            JsonElement payloadElement = root;
            if (root.has("result")) {
                if (root.get("result").isJsonNull() || !root.get("result").getAsBoolean()) {
                    return;
                }
                JsonElement dataElement = root.get("data");
                if (dataElement != null && dataElement.isJsonObject()) {
                    payloadElement = dataElement.getAsJsonObject();
                }
            }
            SubscribeConditionModels.ConditionStatePayload payload =
                    new Gson().fromJson(payloadElement, SubscribeConditionModels.ConditionStatePayload.class);
            if (payload == null) return;

            if (payload.getCanSubscribe() != null) {
                searchResult.setCanSubscribe(payload.getCanSubscribe());
            }
            if (payload.getIsSubscribed() != null) {
                searchResult.setSubscribed(payload.getIsSubscribed());
            }
            if (payload.getIsLimit() != null) {
                searchResult.setIsLimit(payload.getIsLimit());
            }
            updateSubscribeState(searchResult);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * favItem comes from the launch extras and is applied once, after page 1 fills the adapter. A
     * row already marked favorite just gets a toast. Otherwise addFavorite is sent; a non-null msg
     * in the callback is an error shown as a toast, and success marks the row, redraws, tracks and
     * confirms. favItem is cleared without waiting for the reply.
     */
    public void applyPendingFav() {
        LOG.debug("mFavItem: " + favItem);
        if (favItem == null) return;
        if (isItemFavorite(favItem.getHid())) {
            showToast("已經是追蹤物件");
            favItem = null;
            return;
        }

        addFavorite(String.valueOf(favItem.getHid()),
                favItem.getFromId(), favItem.getFromType(),
                new FavMgr.FavCallback() {
                    @Override
                    public void onAdded(String hid, String fromId, String fromType, String msg) {
                        if (msg != null) {
                            LOG.error(msg);
                            showToast(msg);
                            return;
                        }
                        setItemFavorite(hid, true);

                        itemListView.getAdapter().notifyDataSetChanged();
                        setPreference(getObjind(), AnalyticsEvents.sellItemListFavorite);
                        trackFavAdd(fromType);
                        showToast(getString(R.string.info_watchlist_add));
                    }

                    @Override
                    public void onAddedAt(int hid, String fromId, String fromType, String communityName, boolean isAdd, String msg) {

                    }
                }
        );
        favItem = null;
    }

    /**
     * A tap on the banner view (subscribe_search) gets the banner label; any other or null view
     * gets the other label.
     */
    public final void setSubscribeSource(View view) {
        if (view != null && view.getId() == R.id.subscribe_search) {
            subscribeSource = "點banner";
        } else {
            subscribeSource = "點鋼筆";
        }
    }

    /**
     * Follows the same pattern as applyPendingFav for favCommunity. A community already marked
     * favorite shows the added result at once; otherwise addFavoriteAt is sent and its onAddedAt
     * callback marks the adapter community and confirms. favCommunity is cleared right after
     * sending.
     */
    public void applyPendingCommunityFav() {
        if (favCommunity == null) return;

        if (isCommunityFavorite(favCommunity.getId())) {
            showCommunityFavResult(true, favCommunity.getCommunity(), favCommunity.getId());
            favCommunity = null;
            return;
        }

        addFavoriteAt(favCommunity.getId(),
                null, null, new FavMgr.FavCallback() {

                    @Override
                    public void onAdded(String hid, String fromId, String fromType, String msg) {

                    }

                    @Override
                    public void onAddedAt(int communityId, String fromId, String fromType, String communityName, boolean isFav, String msg) {
                        if (msg != null) {
                            LOG.error(msg);
                            showToast(msg);
                            return;
                        }
                        updateCommunityFavorite(communityId, true);
                        itemListView.getAdapter().notifyDataSetChanged();
                        showToast(getString(R.string.info_watchlist_add));
                        showCommunityFavResult(isFav, communityName, communityId);
                    }
                });
        favCommunity = null;
    }

    /**
     * The tag falls back from searchResult to featureTag and is set only when it is not blank.
     */
    public final SearchListActivityPageInfo buildPageInfo() {
        SearchListActivityPageInfo pageInfo =
                new SearchListActivityPageInfo(getObjind(), searchCondition, isFromUrlSearch);
        String tag = searchResult != null ? searchResult.getTag() : null;
        if (StringUtils.isBlank(tag)) {
            tag = featureTag;
        }
        if (StringUtils.isNotBlank(tag)) {
            pageInfo.setTag(tag);
        }
        return pageInfo;
    }

    /**
     * conditionKey becomes, for example, listprice_desc, so search caches a separate clone with
     * the sort attached. Paging restarts at 1 and loading is turned back on, because an earlier
     * sort may have turned it off.
     */
    public void sortBy(String key, boolean asc) {
        LOG.debug("key: " + key + ", asc: " + asc);
        String direction = asc ? "asc" : "desc";
        this.conditionKey = String.format("%s_%s", key, direction);
        pageIdx = 1;
        itemListView.restoreRefreshListener();
        showProgress(sortLabel(key, asc));

        search(pageIdx, key, direction);
    }

    /**
     * Starts from the cached clone for the active sort, or from searchCondition when none exists,
     * clones it again and removes page and offset from the copy. Any exception, including a null
     * searchCondition, is logged and gives null.
     */
    public ItemSearchCondition buildCurrentCondition() {
        try {
            ItemSearchCondition clone = conditionCache.get(conditionKey);
            if (clone == null) {
                clone = (ItemSearchCondition) searchCondition.clone();
            } else {
                clone = (ItemSearchCondition) clone.clone();
            }
            Map<String, Object> cond = clone.getCondition();
            if (cond != null) {
                cond.remove("page");
                cond.remove("offset");
            }
            return clone;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        }
    }

    public String sortLabel(String key, boolean asc) {
        // Unknown keys keep the default processing text; each known key picks the ascending or
        // descending wording.
        String sortLabel = "處理中";
        if (key.equals("score"))
            sortLabel = asc ? "找屋熱度由低到高排序" : "找屋熱度由高到低排序";
        if (key.equals("video"))
            sortLabel = asc ? "影片賞屋由無到有排序" : "影片賞屋由有到無排序";
        if (key.equals("sort_time"))
            sortLabel = asc ? "更新時間由舊到新排序" : "更新時間由新到舊排序";
        if (key.equals("distance"))
            sortLabel = asc ? "距離由近到遠排序" : "距離由遠到近排序";
        if (key.equals("listprice"))
            sortLabel = asc ? "總價由低到高排序" : "總價由高到低排序";
        if (key.equals("unitprice"))
            sortLabel = asc ? "單價由低到高排序" : "單價由高到低排序";
        if (key.equals("totalsize"))
            sortLabel = asc ? "坪數由小到大排序" : "坪數由大到小排序";
        if (key.equals("rental"))
            sortLabel = asc ? "租金由低到高排序" : "租金由高到低排序";

        return sortLabel;
    }

    /**
     * Network callbacks use this to skip UI work once the activity is finishing or destroyed.
     */
    public final boolean isAlive() {
        if (isFinishing()) return false;
        return !isDestroyed();
    }

    /**
     * Non-null flags from result are merged into searchResult, which does nothing when result is
     * searchResult itself. The filter bar then gets result's canSubscribe and subscribed flags but
     * takes the limit flag from searchResult when there is one. It does nothing before the list
     * view exists.
     */
    public void updateSubscribeState(ItemSearchResult result) {
        if (itemListView == null || result == null) return;
        if (searchResult != null) {
            if (result.getCanSubscribe() != null) {
                searchResult.setCanSubscribe(result.getCanSubscribe());
            }
            if (result.isSubscribed() != null) {
                searchResult.setSubscribed(result.isSubscribed());
            }
            if (result.getIsLimit() != null) {
                searchResult.setIsLimit(result.getIsLimit());
            }
        }
        itemListView.updateFilter(
                result.getCanSubscribe(),
                result.isSubscribed(),
                searchResult != null ? searchResult.getIsLimit() : result.getIsLimit()
        );
    }

    public final void updateFilterState(ItemListView list) {
        // On the placeholder list the floating button hides when the adapter has 0 or 1 rows, for
        // example when only the NullItem row is shown.
        if (isEmptyForceList) {
            int cot = list.getAdapter().getCount();
            list.setFabHidden(cot == 0 || cot == 1);
            return;
        }
        list.setFabHidden(false);
    }

    public void trackFavFromType(Item item) {
        String fromType = item.getFromType();
        trackFavAdd(fromType);
    }

    /**
     * The map icon and listener are set only when the map button should show, and the top_bar_body
     * view from the header is shown or hidden to match.
     */
    public final void updateToolbar() {
        boolean showMap = shouldShowMapButton();
        if (showMap) {
            toolbar.setArrowImage(R.drawable.map).setMenuListener(mapClickListener);
        }
        View body = findViewById(R.id.top_bar_body);
        if (body != null) {
            body.setVisibility(showMap ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only sale lists report this; a blank fromType is left out of the parameters.
     */
    public void trackFavAdd(String fromType) {
        if (!"S".equalsIgnoreCase(getObjind())) {
            return;
        }
        Map<String, String> params = getMemberTrackingParams();
        if (StringUtils.isNotBlank(fromType)) {
            params.put("zennotia_from", fromType);
        }
        dispatchTracker(
                createEventBuilder("zennotia_call_to_action")
                        .setEvent("sell_item_list_regular", "sell_add_favourite", params)
        );
    }

    /**
     * The filter hook used by addNewItems; here it keeps every row.
     */
    public boolean shouldSkipItem(Item item) {
        return false;
    }


    public final void refreshLocationLabels() {
        bindLocationLabels(items);
    }

    /**
     * The empty view and the list are shown one at a time. Before initEmptyView runs, the call is
     * ignored.
     */
    public void setEmptyVisible(boolean visible) {
        if (emptyLayout == null) {
            return;
        }
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
            itemListView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            itemListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a location tracking event for the given rows. It is skipped for publish lists, a
     * missing condition, no rows, or only the NullItem row. The first city code is parsed as an
     * int. Chosen zipcodes map to the second field of their info, and with no zipcodes every
     * district of the city is used, falling back to the all-area label. Any exception is caught
     * and ignored so tracking cannot break the list.
     */
    public final void bindLocationLabels(List<Item> items) {
        try {

            if (this instanceof PublishItemListActivity) {
            } else if (!(searchCondition == null || items.isEmpty())) {
                if (items.size() == 1 && items.get(0) instanceof NullItem) {
                } else {
                    Map<String, Object> cond = searchCondition.getCondition();
                    if (cond != null && cond.containsKey("city")) {
                        Set<String> selCityCodes = (Set<String>) cond.get("city");
                        Set<String> selAreaCodes = null;
                        if (cond.containsKey("zipcode")) {
                            selAreaCodes = (Set<String>) cond.get("zipcode");
                        }
                        // With no selected city there is nothing to name, so the event is not
                        // sent.
                        if (selCityCodes == null || selCityCodes.size() == 0) return;
                        RegionLookup lookup = new RegionLookup();
                        String cityLabel = lookup.getCityName(Integer.parseInt(selCityCodes.iterator().next()));

                        List<String> areas = new ArrayList<>();
                        if (selAreaCodes != null && selAreaCodes.size() > 0) {
                            for (String code : selAreaCodes) {
                                String[] tmp = lookup.getZipcodeInfo(code);
                                if (tmp.length < 2) {
                                    continue;
                                }
                                areas.add(tmp[1]);
                            }
                        } else {
                            try {
                                Map<String, String> map = lookup.getDistricts(Integer.parseInt(selCityCodes.iterator().next()));
                                if (map == null || map.isEmpty()) {
                                    throw new Exception();
                                }
                                for (String area : map.values()) {
                                    areas.add(area);
                                }
                            } catch (Exception e) {
                                areas.add("全區");
                            }
                        }

                        List<String> hidList = new ArrayList<>();
                        for (Item item : items) {
                            hidList.add(item.geteHid());
                        }
                        trackFilterSearch(hidList, cityLabel, areas);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Traces page open with current map button visibility mode.
     * 追蹤頁面開啟（含地圖模式狀態）
     */
    public final void trackPageOpen() {
        if (this instanceof PublishItemListActivity) {
            return;
        }

        // The default mode records whether the map button is shown, then the first-page items are
        // tracked.
        createPageTracker().setDefaultMode(
                shouldShowMapButton() ? "with_map_mode" : "without_map_mode"
        );

        trackListDelayed(items);
    }

    @Override
    public void resetPaging() {
        Intent intent = new Intent();
        intent.putExtra("data", conditionData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns every index where targetVal appears in the canonical key list for the listing type.
     * For example, on a sale list distance gives [3] and listprice gives [4, 5]. A null value
     * gives an empty list.
     */
    public List<Integer> findSortIndices(String targetVal) {
        if (targetVal == null) {
            return new ArrayList<>();
        }

        List<Integer> idxList = new ArrayList<>();
        List<String> list =
                getObjind().equals("S") ? sellSortKeys : rentSortKeys;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(targetVal)) {
                idxList.add(i);
            }
        }
        return idxList;
    }

    public final void trackCurrentResult() {
        trackSearchResult(searchResult);
    }

    /**
     * Publish lists and null results are skipped, and the event is sent only when the result
     * carries a data layer.
     */
    public final void trackSearchResult(ItemSearchResult data) {

        // publish ignore
        if (this instanceof PublishItemListActivity) return;
        if (data == null) return;

        final HashMap<String, Object> dataLayer = data.getGaDataLayer();
        if (dataLayer != null) {
            trackSiteSearch(AnalyticsEvents.sellItem, dataLayer);
        }
    }

    public String getObjind() {
        // S2, made by createResultIntent, is treated as S for every type check that goes through
        // this method.
        if (objind.equals("S2")) {
            return "S";
        }
        return objind;
    }

    /**
     * Reported only for sale lists and only when a source label was recorded.
     */
    public final void trackSubscribeFinish(String source) {
        if (!"S".equalsIgnoreCase(getObjind())) {
            return;
        }
        if (StringUtils.isBlank(source)) {
            return;
        }
        dispatchTracker(
                createEventBuilder("zennotia_item_subscribe")
                        .setEventFull(
                                "list_regular",
                                "subscribe_finish",
                                source,
                                null,
                                null,
                                getMemberTrackingParams()
                        )
        );
    }

    public List<String> getSortKeys() {
        // Copied because Arrays.asList lists are fixed-size and updateDistanceEntries removes
        // entries; the copy also leaves the field itself unchanged.
        List<String> list = new ArrayList<>(
                // 出售/出租
                getObjind().equals("S") ? sellSortKeys : rentSortKeys
        );

        // 物件無距離資料時移除距離排序
        if (!hasDistance()) {
            updateDistanceEntries(list, "distance");
        }
        return list;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        LOG.debug(">>>>>>>>>>>>> onActivityResult callback");
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 is a return from the detail page. A new result replaces the list, a
        // condition extra is passed on to this screen's caller, and any other return marks the
        // visited row.
        if (requestCode == 4) {
            if (data != null && data.hasExtra("itemSearchResult")) {
                handleBackFromAlter(data);
                return;
            }
            if (data != null) {
                if (data.hasExtra("itemSearchResult")) {
                    handleBackFromAlter(data);
                    return;
                }
                if (data.hasExtra("conditionData")) {
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
            }
            applyVisitedTime();
            itemListView.getAdapter().notifyDataSetChanged();
        }

        // Request code 1 returning OK carries a result in the createResultIntent format.
        if (resultCode == RESULT_OK && requestCode == 1) {
            handleBackFromAlter(data);
        }

        // 從地圖找屋返回
        if (resultCode == RESULT_OK && requestCode == 5 && !loginPending) {
            // A map search that returned OK is passed on to the caller with reqcod 5, and the list
            // closes. This is skipped while a login change is pending so that onResume can reopen
            // the loading screen.
            setVisible(false);
            data.putExtra("reqcod", requestCode);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through clearCache, so leaving this way returns the condition with RESULT_OK
        // instead of cancelling.
        clearCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("---- onCreate callback");
        currentMember = getCurrentMember();
        isDeepLink = isDeepLinkEnabled();
        Bundle bundle = getIntent().getExtras();
        if (isDeepLink) {
            // 外部連結進入
            String url = getIntent().getData().toString();

            // The first group captures the sell or rent segment and the second captures the query
            // after the question mark. For example, sell/abc?x=1 gives sell and x=1.
            Pattern p = Pattern.compile("(sell|rent)/.+?\\?(.+)$");
            Matcher m = p.matcher(url);

            pageIdx = 1;

            LOG.debug(">> uri: " + url);
            if (m.find()) {
                objind = (m.group(1).equals("sell")) ? "S" : "R";

                queryStr = m.group(2).trim();
                LOG.debug("objind: " + objind + ", queryStr: " + queryStr);
                searchTask = objind.equals("S") ? "sellItem.search.web.params" : "rentItem.search.web.params";

                // 由後台依網址還原搜尋條件
                searchCondition = new ItemSearchCondition();
                // The whole URL is Base64-encoded without line breaks under web, so the web.params
                // task can rebuild the condition on the server side.
                searchCondition.getCondition().put("web",
                        Collections.singletonList(Base64.encodeToString(
                                url.trim().getBytes(StandardCharsets.UTF_8),
                                Base64.NO_WRAP)));
                searchDefault();
            } else {
                // An unrecognized link shows a toast and finishes after 3 seconds. The return
                // skips building the views.
                showToast(getString(R.string.err_unrecognized_item));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000l);
                return;
            }

        } else if (bundle != null) {
            isFromUrlSearch = bundle.getBoolean("isFromUrlSearch");
            isEmptyForceList = bundle.getBoolean("isEmptyForceList");

            objind = bundle.getString("objind"); // 搜尋條件種類
            conditionData = bundle.getString("cond"); // 條件字串
            totalText = bundle.getString("total"); // 物件筆數

            searchTask = getObjind().equals("S") ? "sellItem.search.recom" : "rentItem.search.sort";
            LOG.debug("--------- cond: " + conditionData);

            searchCondition = (ItemSearchCondition) bundle.getSerializable("itemSearchCondition");
            searchResult = (ItemSearchResult) bundle.getSerializable("itemSearchResult");

            String featureTag = bundle.getString("item_list_feature_tag");
            this.featureTag = StringUtils.trimToNull(featureTag);
            if (searchResult != null && StringUtils.isNotBlank(this.featureTag) && StringUtils.isBlank(searchResult.getTag())) {
                searchResult.setTag(this.featureTag);
            }

            // With no prefetched result, the condition string is normalized, page 1 and offset 8
            // (matching pageSize) are added, and a condition is built through SrchMgr before
            // searching. A sort extra is split on underscores: listprice_asc searches listprice
            // ascending, a value without an underscore searches ascending, and the first part also
            // decides communityNotify.
            if (searchResult == null) {
                favItem = (Item) bundle.get("favitem");
                favCommunity = (ItemSearchResult.Community) bundle.get("favCommunity");

                pageIdx = 1;

                Gson gson = new Gson();
                Type collectionType = new TypeToken<Map<String, Set<String>>>() {
                }.getType();
                // 將條件字串轉成條件
                Map<String, Set<String>> cond =
                        SrchView.normalizeCondition(gson.fromJson(conditionData, collectionType));
                // 追加分頁參數
                cond.put("page", new HashSet<>(Collections.singletonList("1")));
                cond.put("offset", new HashSet<>(Collections.singletonList("8")));
                searchCondition = new SrchMgr(this).createCondition(objind, cond);

                showProgress();

                String sort = (String) bundle.get("sort");
                if (StringUtils.isBlank(sort)) {
                    searchDefault();
                } else {
                    String[] sortParts = sort.split("_");
                    if (sortParts.length > 1) {
                        communityNotify = FcmMsgService.isCommunityFavoriteItemNotify(sortParts[0]);
                        search(pageIdx, sortParts[0], sortParts[1]);
                    } else {
                        search(pageIdx, sort, "asc");
                    }
                }
            } else {
                // A prefetched result supplies the first page, so refreshAll can draw it without a
                // request.
                items = searchResult.getItems();
                communityList = searchResult.getCommunityList();
                trackCurrentResult();
            }
            if (communityList != null) {
                LOG.debug("comm list: " + communityList);
            }
        }

        // A vertical root holds the header, then a content area where the empty view and the list
        // sit on top of each other.
        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);

        initHeader(root);

        RelativeLayout content = new RelativeLayout(this);
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewFactory.enableLayoutTransition(content);
        root.addView(content);

        initEmptyView(content);
        initListView(content);

        // Both views start hidden until refreshAll or a search reply calls setEmptyVisible.
        setLayoutHidden(true);

        // The receivers stay registered until onDestroy. Favorite changes mark and redraw rows, a
        // login change sets loginPending, and a stale notice sets needsRefresh for the next
        // onResume.
        messageManager = new LocalMessageManager(this)
                .addHandler(new LocalMessageManager.FavHandler() {

                    @Override
                    public void onFavChanged(long hid, boolean isFav, String tag) {
                        setItemFavorite(String.valueOf(hid), isFav);
                        itemListView.getAdapter().notifyDataSetChanged();
                    }
                })
                .addHandler(new LocalMessageManager.LoginStateHandler() {

                    @Override
                    public void onMessage(Intent intent) {
                        loginPending = true;
                    }
                })
                .addHandler(new LocalMessageManager.StaleStateHandler() {

                    @Override
                    public void onStale() {
                        needsRefresh = true;
                    }
                })
                .registerReceivers();

        // Deep links have no data yet; their first page arrives through handleSearchResponse.
        if (!isDeepLink) {
            refreshAll();
        }

        // A sale list opened with a prefetched result asks for fresh subscription state on its
        // first onResume.
        if (!isDeepLink && searchResult != null && getObjind().equals("S")) {
            needsRefresh = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches registerReceivers in onCreate; the null check covers an exit before
        // messageManager was created.
        if (messageManager != null) messageManager.unregisterReceivers();
    }

    @Override
    public void onRequestFailed(ApiResponse response) {
        try {
            List<String> tasks = Arrays.asList("item.favorite.toggle", "community.favorite.toggle");
            if (tasks.contains(response.getTask())) {
                itemListView.getAdapter().notifyDataSetChanged();
            }

            Toast.makeText(this, getString(R.string.msg_request_failed), Toast.LENGTH_LONG).show();
            dismissProgress();
        } catch (Exception e) {
            LOG.error("err", e);
        } finally {
            itemListView.finishRefresh();
        }
    }

    @Override
    public void onRequestSuccess(ApiResponse response) {
        String task = response.getTask();
        if ("community.favorite.toggle".equals(task) || "community.favorite.add".equals(task)) {
            handleCommunityFavResponse(response);
            return;
        }
        if (task.equals("sellItem.search.recom") || task.equals("sellItem.search.sort")
                || task.equals("rentItem.search.sort")
                || task.equals("sellItem.search.web.params")
                || task.equals("rentItem.search.web.params")) {
            try {
                handleSearchResponse(response);
            } finally {
                itemListView.finishRefresh();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loginPending) {
            openLoadingScreen();
            return;
        }

        if (!needsRefresh) return;
        if (subscribeRequestPending) return;
        needsRefresh = false;
        refreshSubscribeState();
    }

    /**
     * Copies the label list and drops the distance label under the same condition getSortKeys
     * uses, so both stay parallel.
     */
    public List<String> getSortLabels() {
        List<String> labels = new ArrayList<>(
                getObjind().equals("S") ? sellSortLabels : rentSortLabels
        );

        if (!hasDistance()) {
            removeDistanceEntries(labels, "distance");
        }
        return labels;
    }

    /**
     * Opens IntelActivity on tab index 1.
     */
    public final void openIntel() {
        Intent intent = new Intent(this, IntelActivity.class);
        intent.putExtra("intel_main_tab_index", 1);
        startActivity(intent);
    }

    /**
     * Reads result and message from the JSON body; parse errors are logged and count as failure.
     * Success shows an overlay whose button opens the intel tab; failure shows the message.
     * subscribeSource is cleared on both paths, but only success reports it first. On success
     * searchResult is marked subscribed, a stale broadcast is sent, and checkNotifyList offers the
     * notification sheet.
     */
    public void handleSubscribeResponse(ApiResponse response) {
        boolean result = false;
        String message = "";
        String data = response.getJsonData();
        try {
            if (StringUtils.isNotBlank(data)) {
                JsonObject root = new JsonParser().parse(data).getAsJsonObject();
                if (root.has("result") && !root.get("result").isJsonNull()) {
                    result = root.get("result").getAsBoolean();
                }
                if (root.has("message") && !root.get("message").isJsonNull()) {
                    message = root.get("message").getAsString();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        // The message falls back from the reply's message, to the response message, to the success
        // text or the generic failure text.
        if (StringUtils.isBlank(message)) {
            message = StringUtils.isNotBlank(response.getMessage())
                    ? response.getMessage()
                    : getString(result ? R.string.subscribe_success_msg : R.string.msg_request_failed);
        }
        if (result) {
            if (!StringUtils.isNotBlank(message)) {
                message = getString(R.string.subscribe_success_msg);
            }
            showOverlayWithAction(message, getString(R.string.subscribe_success_cta), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIntel();
                }
            });
        } else {
            showSimpleMessage(message);
        }
        if (!result) {
            subscribeSource = null;
            return;
        }
        trackSubscribeFinish(subscribeSource);
        subscribeSource = null;
        // Without a result there is no state to update, so the broadcast and notification check
        // are skipped too.
        if (searchResult == null) return;
        searchResult.setSubscribed(true);
        updateSubscribeState(searchResult);

        SubscribeStaleNotifier.sendStaleBroadcast(this);
        checkNotifyList();
    }

    public boolean hasDistance() {
        // Only the first item of the first-page items is checked; an empty list counts as having
        // no distance.
        if (items.size() == 0) return false;
        Item item = items.get(0);
        return item != null && StringUtils.isNotBlank(item.getLandmarkDistance());
    }

    public void setLayoutHidden(boolean visible) {
        // Passing true hides both the empty view and the list, and false shows both.
        int vis = visible ? View.GONE : View.VISIBLE;
        emptyLayout.setVisibility(vis);
        itemListView.setVisibility(vis);
    }

    /**
     * Searches the adapter rows, not items, so rows from later pages count too; a missing id or no
     * match gives false.
     */
    public boolean isItemFavorite(Long hid) {
        if (hid == null) return false;
        ItemListAdapter adapter = itemListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = adapter.getItem(i);
            if (item.getHid().equals(hid)) {
                return item.isFavorite();
            }
        }
        return false;
    }


    /**
     * Id 0 and a community with no favorite flag both count as not favorite.
     */
    public boolean isCommunityFavorite(int communityId) {
        if (communityId == 0) return false;

        List<ItemSearchResult.Community> communities = itemListView.getAdapter().getCommunities();
        for (ItemSearchResult.Community community : communities) {
            if (community.getId() == communityId) {
                return community.isFavorite() != null && community.isFavorite();
            }
        }
        return false;
    }

    /**
     * totalText is parsed as an int, and a null or non-numeric value counts as 0. For example,
     * "12" shows the button unless the list is a deep link, a URL search or the placeholder list;
     * "0" hides it.
     */
    public final boolean shouldShowMapButton() {
        int total = 0;
        try {
            total = Integer.parseInt(totalText);
        } catch (Exception ignore) {
        }
        return isDeepLinkEnabled() == false
                && isFromUrlSearch == false
                && isEmptyForceList == false
                && total > 0;
    }

    /**
     * Uses the current pageIdx and the cached condition for the active conditionKey, so it keeps
     * the current sort.
     */
    public void searchDefault() {
        search(pageIdx, null, null);
    }

    /**
     * Picks the cached condition for conditionKey, or clones searchCondition and caches the clone.
     * The sort pair and a new unique id are added only when that clone is first made. page and
     * offset are overwritten on every call: for example, sortBy on listprice desc sends page 1 and
     * offset 8, and the next load reuses the same clone with page 2.
     */
    public void search(final int page, final String sortKey, final String sortDir) {

        ItemSearchCondition cond = conditionCache.get(conditionKey);

        if (cond == null) {
            LOG.debug("iscond == null");
            try {
                cond = (ItemSearchCondition) searchCondition.clone();
                conditionCache.put(conditionKey, cond);

                if (sortKey != null) {
                    cond.setUniqueId(SearchHistoryStore.generateUuid());
                    cond.setPrevUniqueId(null);
                    // 追加排序參數
                    Map<String, Object> map = cond.getCondition();
                    List<Object> list = new ArrayList<>();
                    list.add(sortKey);
                    list.add(sortDir);
                    map.put("sort", list);
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
        }

        // 追加分頁參數
        Map<String, Object> map = cond.getCondition();
        map.put("page", Collections.singletonList(String.valueOf(page)));
        map.put("offset", Collections.singletonList(String.valueOf(pageSize)));

        ApiRequest req;
        // Only the first page of a deep-link search calls showProgress.
        if (isDeepLinkEnabled() && page == 1) {
            showProgress();
        }
        // The activity is the callback, so the reply arrives in onRequestSuccess or
        // onRequestFailed.
        req = new ApiRequest(this, searchTask, cond);
        req.execute();
    }
}
