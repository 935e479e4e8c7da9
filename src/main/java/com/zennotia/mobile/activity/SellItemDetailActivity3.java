/*
 * Shows the detail screen for one sale listing. An incoming intent carries either extras, a
 * publish flag or a deep link with an encoded ehid, and it starts a detail request;
 * onRequestSuccess routes the reply to handleDetailResponse. That method parses the item, contact,
 * environment, community, real-price, nearby and recommended data into inherited fields, then
 * builds the toolbar, binds the contact block, rebuilds the ItemDetailView through
 * setupItemDetailView, sets up the bottom contact buttons and fades the scroll view in.
 * ItemDetailView reports user actions through the callback object set in setupItemDetailView,
 * which forwards them to favorites, login prompts, chat, consult requests and tag searches; a tag
 * search runs as its own ApiRequest whose reply lands in handleSearchResponse. Each onNewIntent
 * hides the scroll view and sets per-intent flags such as pendingFavorite and isChatRoom, and
 * handleDetailResponse consumes those flags once and shows the view again.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zennotia.acmn.net.ApiStatus;
import com.zennotia.acmn.net.DetailTasks;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailAppLinkData;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.Landmark;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.RentItem;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.data.SortTime;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.AdavanceForm;
import com.zennotia.mobile.ui.ItemButtonStyler;
import com.zennotia.mobile.ui.ItemDetailView;
import com.zennotia.mobile.ui.QuickLoginDialog;
import com.zennotia.mobile.ui.SrchView;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.ConditionTracker;
import com.zennotia.mobile.util.OnlineIndicator;
import com.zennotia.mobile.util.UrlUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import app.browser.ViewUtils;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;
import com.google.gson.reflect.TypeToken;

/**
 * Sale variant of ItemDetailActivity: getItemTypeCode returns "S", and the JSON item class, the
 * tag-search API and the list screen opened after a search all branch on that code or on itemType,
 * which onCreate copies from it.
 */
public class SellItemDetailActivity3 extends ItemDetailActivity {

    public final Logger logger2 = LoggerFactory.getLogger(SellItemDetailActivity3.class);
    /**
     * Cleared to false on every successful response in onRequestSuccess and set true only for the
     * itemCache.listDetail2 and itemCache.listDetail3 tasks, so it describes the most recent reply
     * rather than whether any detail has ever loaded.
     */
    public boolean hasLoadedDetail = false;

    public ItemDetailView itemDetailView;
    /**
     * Kept from onCreate so that every ItemDetailView built in setupItemDetailView receives the
     * same saved bundle, including views rebuilt when a later intent reloads the screen.
     */
    public Bundle savedState;

    /**
     * Set true in onNewIntent once an app-link intent arrives with URI data to read the ehid from.
     */
    public boolean isDeepLink;

    /**
     * The back listener calls resetPaging, which here goes through finishWithResult(true), so the
     * toolbar back arrow and the system back key take the same exit path.
     */
    public ToolbarController titleBar;

    /**
     * Builds the fixed UI first and hides the scroll view with setDetailVisible(true) until data
     * arrives. The quick-login dialog is created after that, and the last step hands the launch
     * intent to onNewIntent, so the first launch and later intents share one loading path. The
     * dialog callback expects the map built by showQuickLoginIfNeeded: after login it adds the
     * stored item as a favorite and, when no error message comes back, tells favoriteObserver that
     * this hid is now a favorite; an error message only produces a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger2.debug("onCreate callback");
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(2131558463);
        (titleBar = new ToolbarController(getSelf())).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SellItemDetailActivity3.this.resetPaging();
            }
        });
        initViews();
        initButtonBackground();
        initTabs();
        initPager();
        setupFloatingButton();
        initBottomBar();
        initMapPanel();
        setDetailVisible(true);
        // Read after the views are built so the favorite and login prompts can pass it; for this
        // class getItemTypeCode returns "S".
        itemType = getItemTypeCode();
        quickLoginDialog = new QuickLoginDialog(this, new QuickLoginDialog.ResultCallback() {
            @Override
            public void onResult(Map map) {
                SellItemDetailActivity3.this.loginTracker.onLogin();
                if (map != null && map.containsKey("item")) {
                    final Item item = (Item) map.get("item");
                    if (item != null) {
                        SellItemDetailActivity3.this.addFavorite(String.valueOf(item.getHid()), item.getFromId(),
                                item.getFromType(), new FavMgr.FavCallback() {
                            @Override
                            public void onAdded(String hid, String fromId, String fromType, String errorMessage) {
                                if (StringUtils.isNotEmpty(errorMessage)) {
                                    SellItemDetailActivity3.this.showToast(errorMessage);
                                    return;
                                }
                                long longValue = item.getHid();
                                SellItemDetailActivity3.this.favoriteObserver.onChanged(longValue, true);
                            }

                            @Override
                            public void onAddedAt(int code, String status, String title, String detail, boolean flag,
                                    String errorMessage) {}
                        });
                    }
                }
            }
        });
        onNewIntent(getIntent());
    }

    /**
     * Tests getContext() with instanceof, so subclasses of either activity also count; the
     * fromView choice in onRefresh and the line button uses exact class equality instead, which
     * treats subclasses differently.
     */
    public final boolean isSellOrRentContext() {
        return getContext() instanceof SellItemDetailActivity3 ||
                getContext() instanceof RentItemDetailActivity3;
    }

    /**
     * Returns true when the quick-login prompt was shown, which tells callers to stop. The map
     * carries the current item under "item", and the dialog callback from onCreate reads it back
     * to add the favorite once login succeeds.
     */
    public final boolean showQuickLoginIfNeeded() {
        if (needsQuickLogin()) {
            quickLoginDialog.withParams(new HashMap() {{
                put("item", SellItemDetailActivity3.this.getCurrentItem());
            }}).showTrackingPrompt();
            return true;
        }
        return false;
    }

    /**
     * Shows the floating list button only when all four conditions hold: the sliding panel is
     * collapsed, an image pager exists, the panel is not locked and compact mode is off. A layout
     * without the panel always hides the button. It is called from attachPager, on page changes
     * and on panel state changes, so the decision is recomputed whenever one of its inputs can
     * change.
     */
    public void updateFloatingButton() {
        if (floatingButton == null) return;

        final SlidingUpPanelLayout panel = findViewById(2131363296);
        if (panel == null) {
            floatingButton.setVisibility(View.GONE);
            return;
        }

        boolean shouldShow = panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
                && imagePager != null && !isPanelLocked() && !isCompactMode();

        floatingButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Hids, stored as strings, whose advance form was submitted with an empty button text in
     * onItemAction; bindBookButton reads the set to show those items as already booked and
     * disabled. The set lives on the activity, so its entries survive rebuilding the
     * ItemDetailView.
     */
    public Set<String> bookedHids = new HashSet<>();

    /**
     * Throws away the previous ItemDetailView and builds a fresh one in the container each time
     * detail data arrives, so it must run after handleDetailResponse has filled the item, contact
     * and info fields. The old view gets refreshPanels before it is removed. After binding, each
     * section tab is wired to scroll to its anchor block, its availability comes from whether that
     * anchor exists and is visible, and a scroll listener keeps the active tab in step with the
     * scroll position.
     */
    public void setupItemDetailView() {

        ItemDetailView current = this.itemDetailView;
        if (current != null) {
            current.refreshPanels();
        }
        // removeAllViews leaves a single detail view in the container when a new intent reloads
        // the data.
        final ViewGroup layout = (LinearLayout) findViewById(2131362237);
        layout.removeAllViews();
        final ItemDetailView detailView = new ItemDetailView(this, savedState);

        detailView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        layout.addView(detailView);

        // Captured once and shared by the tab click listeners, the onContact2 callback and the
        // scroll listener set up below.
        final ScrollView scrollView = findViewById(2131363156);
        detailView.setHandle(new ItemDetailView.ItemDetailCallback() {
            // Opens the realprice_nearby app link internally, passing the current item's eHid as
            // the ehid parameter.
            @Override
            public void hideLoading() {
                Map<String, String> matchcard = new HashMap<String, String>();
                matchcard.put("ehid", SellItemDetailActivity3.this.getCurrentItem().geteHid());
                SellItemDetailActivity3.this.appLinks.link("realprice_nearby").setInternal(true).setParams(matchcard).open();
            }

            @Override
            public void showLoading() {
                SellItemDetailActivity3.this.showProgress();
            }

            // A signed-out user gets the quick-login prompt when it applies; otherwise the
            // favorite login prompt is shown with the item type and hid, and the method stops
            // there. Only a signed-in user reaches addFavorite directly.
            @Override
            public void onFav(View v) {
                Item item = SellItemDetailActivity3.this.getCurrentItem();
                SellItemDetailActivity3.this.trackEvent(item.getObjind(), "\u52a0\u5165\u8ffd\u8e64",
                        "\u806f\u7d61\u4eba\u8cc7\u8a0a\u5340\u584a\u4e0b\u65b9", 100L);
                if (!SellItemDetailActivity3.this.isSignedIn()) {
                    if (SellItemDetailActivity3.this.showQuickLoginIfNeeded()) {
                        return;
                    }
                    SellItemDetailActivity3.this.promptFavoriteLogin(
                            SellItemDetailActivity3.this.getString(2131951828),
                            SellItemDetailActivity3.this.getString(2131951827),
                            SellItemDetailActivity3.this.itemType, SellItemDetailActivity3.this.hid, Boolean.TRUE);
                    return;
                }
                SellItemDetailActivity3.this.addFavorite();
            }

            // Items booked through the advance form in this activity get the booked text, a grey
            // color, a fixed background and a disabled state; every other button is restored
            // through ItemButtonStyler.resetBookButton.
            @Override
            public void bindBookButton(Item item, Button button, View v) {
                if (SellItemDetailActivity3.this.bookedHids.contains(String.valueOf(item.getHid()))) {
                    button.setText("\u5df2\u6210\u529f\u9810\u7d04");
                    button.setTextColor(Color.parseColor("#666666"));
                    ViewUtils.setBackgroundDrawable(button,
                            SellItemDetailActivity3.this.getResources().getDrawable(2131231728));
                    button.setEnabled(false);
                    return;
                }
                ItemButtonStyler.resetBookButton(button);
            }

            public String getPageName() {
                return SellItemDetailActivity3.this.getActivityPageName();
            }

            public final boolean isSellOrRentContext() {
                return
                        SellItemDetailActivity3.this.getContext() instanceof SellItemDetailActivity3 ||
                                SellItemDetailActivity3.this.getContext() instanceof RentItemDetailActivity3;
            }

            // Only a selection sets the search key; deselecting leaves the previous key in place.
            @Override
            public void setViewSelected(View v, boolean selected) {
                if (selected) {
                    SellItemDetailActivity3.this.setSearchKey(AnalyticsEvents.sellItemDetailPreferenceChecklist);
                }
            }

            // The item's otherData is the raw JSON object stored by fillNearItemsFromJson or
            // fillOtherItemsFromJson, so displayPhone and isEnableAdvance come straight from the
            // server's list entry. The form dialog opens when isEnableAdvance is 1 or when there
            // is no phone; only an item that has a phone and does not have advance enabled goes to
            // showItems with that single number. For example, isEnableAdvance 0 with a
            // displayPhone shows the phone, while a missing displayPhone opens the form whatever
            // isEnableAdvance says.
            @Override
            public void onItemAction(final Item item, final int index, String recomType) {

                JsonObject other = item.getOtherData();
                String phone;

                if (other != null && other.has("displayPhone") && !other.get("displayPhone").isJsonNull()) {
                    phone = other.get("displayPhone").getAsString();
                } else {
                    phone = null;
                }

                // && binds tighter than ||, so the empty-phone test alone is enough to open the
                // form, even when otherData is null.
                if (other != null && other.has("isEnableAdvance") && !other.get("isEnableAdvance").isJsonNull()
                        && other.get("isEnableAdvance").getAsInt() == 1 || StringUtils.isEmpty(phone)) {

                    View advance = SellItemDetailActivity3.this.getLayoutInflater().inflate(2131558649, null);

                    final AlertDialog alertDialog = new AlertDialog.Builder(SellItemDetailActivity3.this.getContext())
                            .setView(advance)
                            .create();
                    AdavanceForm adv = new AdavanceForm(advance,
                            new AdavanceForm.AdavanceFormListener() {
                                @Override
                                public String getPageName() {
                                    return SellItemDetailActivity3.this.getActivityPageName();
                                }

                                @Override
                                public boolean isSellItem() {
                                    return SellItemDetailActivity3.this.isSellItem();
                                }

                                @Override
                                public void onSimilarSearch(Map<String, Object> condMap) {
                                    SellItemDetailActivity3.this.searchSimilar(condMap, "item_similarBtn");
                                }

                                @Override
                                public void onViewClick(View v) {

                                }

                                @Override
                                public String getAdvanceNo() {
                                    return SellItemDetailActivity3.this.advanceNo;
                                }

                                @Override
                                public Item getItem() {
                                    return item;
                                }

                                @Override
                                public int getIndex() {
                                    return index;
                                }

                                // The dialog closes on every submit; only an empty btnText marks
                                // the item as booked, which makes bindBookButton disable its
                                // button and passes the hid to updateRecomFilter.
                                @Override
                                public void onSubmitted(String title, String msg, Boolean requiredLogin, String btnText) {
                                    alertDialog.dismiss();
                                    if (StringUtils.isEmpty(btnText)) {
                                        String bookedHid = String.valueOf(item.getHid());
                                        SellItemDetailActivity3.this.bookedHids.add(bookedHid);
                                        detailView.updateRecomFilter(bookedHid);
                                    }
                                }
                            }, SellItemDetailActivity3.this);

                    if (!StringUtils.isEmpty(recomType)) {
                        adv.setLabel(recomType);
                    }
                    alertDialog.show();
                    return;
                }
                if (StringUtils.isNotEmpty(phone)) {
                    SellItemDetailActivity3.this.showItems(Collections.singletonList(phone),
                            item.getObjind(), item.getHid(),
                            item.getFromType(), item.getFromId());
                }
            }

            // A null or empty linkType falls back to the generic consult type. The call goes
            // explicitly to the superclass requestConsult, with the current item's fromType and
            // the page name from this callback.
            @Override
            public void onLinkClicked(String linkType) {
                String type = StringUtils.isEmpty(linkType) ? "sell_item_detail_consult" : linkType;
                Item item = SellItemDetailActivity3.this.getCurrentItem();
                SellItemDetailActivity3.super.requestConsult(item, item.getFromType(), getPageName(), type, -1, -1,
                        true);
            }

            @Override
            public void onContactClick(View v) {
                SellItemDetailActivity3.this.onReportClick(v);
            }

            @Override
            public Map<String, Object> getTrackingParams() {
                return SellItemDetailActivity3.this.getTrackingParams();
            }

            @Override
            public int getContentWidth() {
                return ViewUtils.getScreenWidth(SellItemDetailActivity3.this);
            }

            // Uses the same type fallback as onLinkClicked, submits the consult text through the
            // superclass, then records a lead with the current item's eHid, name, city, area and
            // raw price.
            @Override
            public void logEvent(String tag, String text, String label) {
                String type = StringUtils.isEmpty(tag) ? "sell_item_detail_consult" : tag;
                Item item = SellItemDetailActivity3.this.getCurrentItem();
                SellItemDetailActivity3.super.submitConsult(text, item, item.getFromType(), getPageName(), type, label,
                        -1, -1, SellItemDetailActivity3.this.isSellItem());
                SellItemDetailActivity3.super.trackLead(item.geteHid(), item.getHname(), item.getCity(),
                        item.getArea(), item.getRawPrice());
            }

            @Override
            public void onMapClick(View v) {
                SellItemDetailActivity3.this.mapClickListener.onClick(v);
            }

            @Override
            public Member getMember() {
                return SellItemDetailActivity3.this.getCurrentMember();
            }

            @Override
            public void onAdvanceSubmitted(Map<String, Object> result) {
                SellItemDetailActivity3.this.applyAdvanceResult(result);
                SellItemDetailActivity3.this.refreshAdvanceForm();
            }

            // Tracks the click and opens the recommended item. For sale items it also records the
            // source list: a title equal to SOURCE_OTHER_RECOMMEND selects that source, and any
            // other title counts as the near list.
            @Override
            public void onRcmd(View v, Item item, int position, String title) {
                boolean isSell = SellItemDetailActivity3.this.isSellItem();
                Item item1 = SellItemDetailActivity3.this.getCurrentItem();
                SellItemDetailActivity3.this.logger2.debug("onRcmd callback");
                SellItemDetailActivity3.this.trackEvent(item1.getObjind(), "\u7269\u4ef6\u5ee3\u544a",
                        "\u63a8\u85a6\u7269\u4ef6", 150L);
                SellItemDetailActivity3.this.trackAction(item1.getObjind(),
                        isSell ? AnalyticsEvents.RECOMMEND_SELL : AnalyticsEvents.RECOMMEND_RENT);
                SellItemDetailActivity3.this.openRecommendItem(v, item);
                if (isSell) {
                    String key = AnalyticsEvents.SOURCE_OTHER_RECOMMEND.equals(title)
                            ? AnalyticsEvents.SOURCE_OTHER_RECOMMEND : AnalyticsEvents.SOURCE_NEAR_LIST;

                    SellItemDetailActivity3.this.trackRecommendClick(item, key, position, -1);
                }
            }

            // The order matters. Arriving from chat simply returns to it; the own-listing check
            // runs before any tracking; sign-in is checked last, so the click is tracked even when
            // a login prompt follows. A signed-out user has uid 0, so the own-listing test then
            // matches only a contact whose user id is 0.
            @Override
            public void onContactClick2(View v) {
                SellItemDetailActivity3.this.chatTracker.trackChat();
                if (SellItemDetailActivity3.this.isFromChat()) {
                    SellItemDetailActivity3.this.returnToChat();
                    return;
                }

                Member m = getMember();
                long my_uid = m == null ? 0L : m.getId().longValue();
                if (SellItemDetailActivity3.this.contact.getUserId().longValue() == my_uid) {
                    SellItemDetailActivity3.this.showToast("\u60a8\u7121\u6cd5\u8ddf\u81ea\u5df1\u7269\u4ef6\u958b\u555f\u5c0d\u8a71");
                    return;
                }
                Item item = SellItemDetailActivity3.this.getCurrentItem();
                SellItemDetailActivity3.this.trackEvent(item.getObjind(), "\u4e92\u52d5\u8a0a\u606f",
                        "\u7f6e\u5e95\u5217\u8868", 250L);
                SellItemDetailActivity3.this.trackAction(item.getObjind(),
                        SellItemDetailActivity3.this.isSellItem() ? AnalyticsEvents.itemChat : AnalyticsEvents.rentItemChat);

                if (!SellItemDetailActivity3.this.isSignedIn()) {
                    SellItemDetailActivity3.this.promptChatLogin(
                            SellItemDetailActivity3.this.getString(2131951878),
                            SellItemDetailActivity3.this.getString(2131951877),
                            SellItemDetailActivity3.this.itemType, SellItemDetailActivity3.this.hid, null, Boolean.TRUE);
                    return;
                }
                SellItemDetailActivity3.this.openChat();
            }

            @Override
            public void onTag(View v, String tag) {
                // ItemDetailView calls this from the 房貸試算 link with the loan calculator url as tag.
                if (StringUtils.isNotEmpty(tag)) {
                    SellItemDetailActivity3.this.openUrlWithTitle(null, tag, true, "房貸試算");
                    return;
                }
                SellItemDetailActivity3.this.tagClickListener.onClick(v);
            }

            // Opens the contact's line URL with a fromView code. The code is "S" or "R" only when
            // the running class is exactly SellItemDetailActivity3 or RentItemDetailActivity3, so
            // a subclass passes null even though isSellOrRentContext accepted it.
            // chatTracker.trackLine runs only for sale items.
            @Override
            public void onRefresh() {
                if (isSellOrRentContext()) {
                    String fromView = SellItemDetailActivity3.this.getSelf().getClass().equals(SellItemDetailActivity3.class) ?
                            "S" :
                            SellItemDetailActivity3.this.getSelf().getClass().equals(RentItemDetailActivity3.class) ?
                                    "R" :
                                    null;
                    Item item = SellItemDetailActivity3.this.getCurrentItem();
                    boolean isSell = SellItemDetailActivity3.this.isSellItem();
                    SellItemDetailActivity3.this.setSearchKey(isSell ?
                            AnalyticsEvents.itemLine :
                            AnalyticsEvents.rentItemLine);
                    SellItemDetailActivity3.this.openLine(SellItemDetailActivity3.this.contact.getLineUrl(), fromView,
                            String.valueOf(item.getHid()));
                    if (isSell) {
                        SellItemDetailActivity3.this.chatTracker.trackLine();
                    }
                }
            }

            // Starts a tag search from a feature-tag click. It tracks the click, then builds a
            // condition from the stored searchCond plus the tag as a landmark name. Unless the
            // screen was opened from the item list, it also narrows the search to this item's
            // zipcode, usecode, typecode and a price band. The request carries the condition, its
            // JSON and the tag as state data, which handleSearchResponse reads back. The method
            // returns at once while isBusy reports true.
            @Override
            public void onFilter(final View v, final Map<String, String> extras) {

                if (SellItemDetailActivity3.this.isBusy())
                    return;
                // Strips a single leading "#", so "#garden" becomes "garden" and "garden" stays as
                // it is.
                String keyword = extras.get("keyword").replaceFirst("^#", "");
                SellItemDetailActivity3.this.dispatchTracker(SellItemDetailActivity3.this.createEventBuilder(AnalyticsEvents.EVENT_FEATURE_TAG)
                        .setEventFull(AnalyticsEvents.CATEGORY_ITEM_DETAIL,
                                "\u9ede\u9078\u7269\u4ef6\u7279\u8272\u6a19\u7c64", keyword, null, null,
                                new HashMap<String, String>() {
                            {
                                // Only the listed keys that are present in the item's data layer
                                // are copied, each converted to a string; a key that throws is
                                // skipped instead of aborting the event.
                                Map m = SellItemDetailActivity3.this.getCurrentItem().getGaDataLayer4CallToAction();
                                String[] keys = new String[]{"object_id", "member_brand", "object_group_id", "city",
                                        "object_location2", "object_price", "object_tag", "object_affiliation", "object_type3", "object_mark", "item_type"};

                                for (String k : keys) {
                                    try {
                                        if (m.containsKey(k)) {
                                            put(k, String.valueOf(m.get(k)));
                                        }
                                    } catch (Exception ex) {}
                                }
                            }
                        })
                        .setFromType(SellItemDetailActivity3.this.getCurrentItem().getFromType())
                        .setPageName(AnalyticsEvents.PAGE_SEARCH_LIST));

                // fromType and fromId come from the clicked tag's extras and are sent with the
                // search, separately from the item's own fromType used in the tracking event
                // above.
                String from_key = extras.get("fromType");
                String from_keyid = extras.get("fromId");
                SellItemDetailActivity3.this.logger2.warn(String.format("--------  keyword: %s, fromType: %s, fromId: %s, origin cond: %s",
                        keyword, from_key, from_keyid, SellItemDetailActivity3.this.searchCond));

                // The tag becomes a Landmark name so that SrchView.buildCondition merges it with
                // the loaded options and the stored searchCond.
                List<ItemSearchOption2> options = SellItemDetailActivity3.this.getSearchOptions(SellItemDetailActivity3.this.itemType);
                Landmark lm = new Landmark();
                lm.setName(keyword);
                Map comb = SrchView.buildCondition(SellItemDetailActivity3.this, options,
                        SellItemDetailActivity3.this.searchCond, lm);
                final SrchMgr mgr = new SrchMgr(SellItemDetailActivity3.this);
                // From the item list the stored condition is kept as built; from anywhere else
                // zipcode, usecode, typecode and price are replaced with this item's values.
                if (!SellItemDetailActivity3.this.isFromItemList()) {
                    Item item = SellItemDetailActivity3.this.getCurrentItem();
                    Map zipcode = mgr.zipcodeCondition(item.getZipcode());
                    comb.putAll(zipcode);

                    String usecodes = String.valueOf(item.getUsecode());
                    comb.put("usecode", new HashSet<String>(Collections.singletonList(usecodes)));

                    String typecodes = item.getTypecode();
                    comb.put("typecode", new HashSet<String>(Collections.singletonList(typecodes)));

                    SellItemDetailActivity3.this.logger2.debug("rawPrice: " + item.getRawPrice());
                    // search within +/-10% of the item's price, in units of 10,000
                    int maxTotalPrice = (int) (item.getRawPrice() / 10000L);
                    int diff = maxTotalPrice / 10;
                    int minPrice = maxTotalPrice - diff;
                    String prices = String.format("%s,%s",
                            minPrice > 0 ? String.valueOf(minPrice) : "",
                            maxTotalPrice + diff);
                    comb.put("price", new LinkedHashSet<String>(Collections.singletonList(prices)));
                }

                // newcond is serialized before page, offset, fromType and fromId are added, so the
                // cond passed on to the list screen holds only the search filters.
                Gson gson = new Gson();
                String newcond = gson.toJson(comb);

                // The values "1" and "8" go in as page and offset. Every value is wrapped in a
                // one-element set because this condition map holds sets of strings.
                String paging = "1";
                comb.put("page", new HashSet<String>(Collections.singletonList(paging)));
                String offset = "8";
                comb.put("offset", new HashSet<String>(Collections.singletonList(offset)));
                comb.put("fromType", new HashSet<String>(Collections.singletonList(from_key)));
                comb.put("fromId", new HashSet<String>(Collections.singletonList(from_keyid)));

                SellItemDetailActivity3.this.logger2.warn("----- " + comb);

                final ItemSearchCondition cdo = mgr.createCondition(SellItemDetailActivity3.this.itemType, comb);
                // This TreeMap becomes the request's state data; handleSearchResponse reads
                // itemSearchCondition, cond and tag back from it under these keys.
                Map localExtras = new TreeMap();
                localExtras.put("itemSearchCondition", cdo);
                localExtras.put("cond", newcond);
                localExtras.put("tag", keyword);
                showProgress();
                ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback(SellItemDetailActivity3.this) {
                    @Override
                    public void onRequestFailed(ApiResponse resp) {
                        SellItemDetailActivity3.this.onDetailRequestError(resp);
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse resp) {
                        SellItemDetailActivity3.this.handleSearchResponse(resp);
                    }
                };

                // itemType "S" uses sellItem.search.recom; any other type uses
                // rentItem.search.new.
                String api =
                        SellItemDetailActivity3.this.itemType.equals("S") ?
                                "sellItem.search.recom" :
                                "rentItem.search.new";

                // Failures go to onDetailRequestError and successes to handleSearchResponse, and
                // both dismiss the progress shown above.
                new ApiRequest(callback, api, cdo, localExtras).execute();

            }

            @Override
            public void onPrivacy() {
                SellItemDetailActivity3.this.openUrlSimple("privacy", null, true, true);
            }

            @Override
            public void onClose() {
                SellItemDetailActivity3.this.dismissProgress();
            }

            // Returns true only in a sell or rent context when the contact has a non-empty line
            // URL; sign-in state is not consulted.
            @Override
            public boolean isLoggedIn() {
                if (isSellOrRentContext()) {
                    return !StringUtils.isEmpty(
                            SellItemDetailActivity3.this.contact.getLineUrl());
                }
                return false;
            }

            @Override
            public void onMap(View v) {
                SellItemDetailActivity3.this.logger2.debug(">>> onMap callback");
                SellItemDetailActivity3.this.openNearMap();
            }

            // Returns the screen height from ViewUtils.
            @Override
            public int getCount() {
                return ViewUtils.getScreenHeight(SellItemDetailActivity3.this);
            }

            @Override
            public void onKeywordSearch(String url) {
                SellItemDetailActivity3.this.openUrlWithTitle(null, url, true,
                        SellItemDetailActivity3.this.getString(2131952255));
            }

            @Override
            public void onShare(View v) {
                Item item = SellItemDetailActivity3.this.getCurrentItem();
                SellItemDetailActivity3.this.trackEvent(item.getObjind(), "\u5206\u4eab",
                        "\u806f\u7d61\u4eba\u8cc7\u8a0a\u5340\u584a\u4e0b\u65b9", 100L);
                SellItemDetailActivity3.this.trackAction(item.getObjind(),
                        SellItemDetailActivity3.this.isSellItem() ? AnalyticsEvents.itemShare : AnalyticsEvents.rentItemShare);
                SellItemDetailActivity3.this.shareClickListener.onClick(v);
            }

            // Starts the sell search screen with the given condition. When the current intent
            // carries the publ or publPreview extra, the new intent gets that flag set to true, so
            // publish mode carries over into the search.
            @Override
            public void applyFilters(HashMap<String, Set<String>> cond) {
                IActivityInfoProvider.SearchListActivityPageInfo pageInfo =
                        (IActivityInfoProvider.SearchListActivityPageInfo) SellItemDetailActivity3.this.findPageInfo(IActivityInfoProvider.ActivityPageInfo.ActivityName.searchList);

                if (pageInfo != null) {
                    boolean isListMode = pageInfo.isListMode();
                    if (isListMode) {
                        SrchMgr.ConditionData conditionData = SrchMgr.fromConditionMap(cond);
                        IActivityInfoProvider.SearchListActivityPageInfo info =
                                new IActivityInfoProvider.SearchListActivityPageInfo(
                                        SellItemDetailActivity3.this.getItemTypeCode(), conditionData, isListMode);
                        if (StringUtils.isNotEmpty(pageInfo.getTag())) {
                            info.setTag(pageInfo.getTag());
                        }
                    }
                }

                Intent intent = SellSearchActivity3.createIntent(SellItemDetailActivity3.this.getContext(), null, cond);
                if (intent != null) {
                    Intent i = SellItemDetailActivity3.this.getIntent();
                    if (i != null) {
                        ItemDetailActivity.UiType publ = ItemDetailActivity.UiType.publ;
                        if (i.hasExtra(publ.name())) {
                            intent.putExtra(publ.name(), true);
                        }
                        ItemDetailActivity.UiType publPreview = ItemDetailActivity.UiType.publPreview;
                        if (i.hasExtra(publPreview.name())) {
                            intent.putExtra(publPreview.name(), true);
                        }
                    }
                    SellItemDetailActivity3.this.startSearch(intent, SellItemDetailActivity3.this);
                }
            }

            @Override
            public void onContact2(View v) {
                // Scrolls the shared scroll view until the clicked view is in position.
                SellItemDetailActivity3.this.scrollToView(scrollView, v);
            }

            // Opens the community detail for the given ehid at the given anchor.
            @Override
            public void onReport(String type, String ehid, String anchor) {
                SellItemDetailActivity3.this.openCommunityDetail(ehid, anchor, SellItemDetailActivity3.this);
            }

            @Override
            public void clearFilter() {
                SellItemDetailActivity3.this.showToast(SellItemDetailActivity3.this.getString(2131952266));
            }

        });

        // The near list is passed as null when isNearListHidden is true, and community and
        // real-price data go in only for sale items; otherwise null is passed for them.
        detailView.bindDetail(getCurrentItem(), contact,
                isNearListHidden() ? null : nearList,
                isSellItem() ? communityInfo : null,
                environmentInfo,
                isSellItem() ? realPrice : null,
                customEnvironmentInfo,
                isFromPubl(),
                isPreview(),
                new ItemDetailView.ItemDetailListener() {
                    // Maps the question type to a consult type: an image question uses
                    // request_cadastral for land items and request_layout for others, a land
                    // question has none, and any other type uses the generic consult type.
                    @Override
                    public String getQuestionTitle(ItemDetailView.QuestionType questionType) {
                        switch (questionType) {
                            case imageAsk:
                                if (SellItemDetailActivity3.this.isLandItem())
                                    return "request_cadastral";
                                return "request_layout";
                            case landAsk:
                                return null;
                            default:
                                return "sell_item_detail_consult";
                        }
                    }

                    @Override
                    public String getQuestionHint(ItemDetailView.QuestionType questiontype) {
                        switch (questiontype) {
                            case imageAsk:
                                return SellItemDetailActivity3.this.getImageAskHint();
                            default:
                                return null;
                        }
                    }

                    @Override
                    public boolean isQuestionEnabled() {
                        return SellItemDetailActivity3.this.isQuestionEnabled();
                    }
                });

        // Stored only after binding, so onFavoriteAdded and onFavoriteChanged keep using the
        // previous view until the new one is complete.
        this.itemDetailView = detailView;

        sectionTabs.detailTab.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToView(scrollView, detailView.getmItemDetailTitile());
            }
        });

        sectionTabs.featureTab.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feature tab scrolls to the tag title and falls back to the description title
                // when the tag title is missing or not visible.
                View target = detailView.getmItemSpecialTagTitile();
                if (target == null || target.getVisibility() != View.VISIBLE) {
                    target = detailView.getmItemSpecialDescTitile();
                }
                scrollToView(scrollView, target);
            }
        });

        // && binds tighter than ||: the tab is available when the tag title exists at all, or when
        // the description title exists and is visible.
        sectionTabs.featureTab.setAvailable(
                detailView.getmItemSpecialTagTitile() != null ||
                        detailView.getmItemSpecialDescTitile() != null &&
                                detailView.getmItemSpecialDescTitile().getVisibility() == View.VISIBLE
        );

        sectionTabs.communityTab.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToView(scrollView, detailView.getmItemCommunityinfoBlock());
            }
        });

        sectionTabs.communityTab.setAvailable(
                detailView.getmItemCommunityinfoBlock() != null
                    && detailView.getmItemCommunityinfoBlock().getVisibility() == View.VISIBLE
        );

        // The nearby tab depends only on whether the item has a location; its scroll listener is
        // attached to barView rather than to the tab button.
        sectionTabs.nearbyTab.setAvailable(detailView.hasLocation());

        sectionTabs.barView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToView(scrollView, detailView.getmItemFuncNearbyTitile());
            }
        });

        sectionTabs.realPriceTab.setAvailable(
                detailView.getmNonCommunityRealpriceinfoBlock() != null
                    && detailView.getmNonCommunityRealpriceinfoBlock().getVisibility() == View.VISIBLE
        );
        sectionTabs.realPriceTab.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToView(scrollView, detailView.getmNonCommunityRealpriceinfoBlock());
            }
        });
        // View.OnScrollChangeListener exists from API 23; older devices get the ViewTreeObserver
        // scroll callback, and both recompute the active tab.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateSectionHighlights(scrollView, detailView);
                }
            });
        } else {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateSectionHighlights(scrollView, detailView);
                }
            });
        }

        sectionTabs.setShown(true);
    }

    /**
     * Used by the detail view's onShare callback and by the toolbar menu, and both of them track
     * the share before calling it.
     */
    public View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareItem(ActivityAdapter.ShareFrom.itemDetail);
        }
    };

    public QuickLoginDialog quickLoginDialog;


    /**
     * The flag means hide. true makes the scroll view GONE at once with no animation; false makes
     * it VISIBLE and fades it in. onNewIntent hides it before loading, and handleDetailResponse
     * shows it once binding is done.
     */
    public void setDetailVisible(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        findViewById(2131363156)
                .setVisibility(visibility);
        if(hidden) {
            findViewById(2131363156)
                    .setVisibility(View.GONE);
            return;
        }

        animateScrollView(!hidden);
    }

    /**
     * Fades from alpha 0 to 1, or from 1 to 0 when visible is false, over 333 ms. fillAfter holds
     * the last alpha until the end callback sets the real visibility and clears the animation. A
     * fade-out ends INVISIBLE, which still takes layout space, rather than GONE.
     */
    public void animateScrollView(final boolean visible) {
        final View scroll = findViewById(2131363156);

        float fromAlpha = 0F;
        float toAlpha = 1F;


        if(!visible) {
            float tmp = toAlpha;
            toAlpha = fromAlpha;
            fromAlpha = tmp;
        }

        final Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setFillAfter(true);
        animation.setDuration(333);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scroll.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                scroll.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scroll.startAnimation(animation);
    }


    /**
     * Every intent restarts loading: the detail is hidden and reset, and extras, advanceNo,
     * searchCond and fromSource are replaced before one of three requests starts. A publ extra
     * requests the publish detail and returns at once, so push-condition, chat and favorite flags
     * are not read for it. A normal launch without extras finishes the screen. An app link must
     * carry data with an ehid query value, which is decoded and parsed as a long for
     * requestDetailByHid.
     */
    @Override
    public void onNewIntent(Intent inten) {
        setDetailVisible(true);
        super.onNewIntent(inten);

        setIntent(inten);
        resetDetail();

        Intent localIntent = getIntent();
        Bundle localBundle2 = localIntent.getExtras();
        extras = localBundle2;


        advanceNo = inten.getStringExtra("advanceNo");
        searchCond = inten.getStringExtra("cond");
        fromSource = inten.getStringExtra("from");

        String action = null;
        Uri data = null;

        // Intents that are not app links take hid from the extras; task, fromId and fromType go
        // along with the request.
        if(!isAppLink()) {

            if(inten.hasExtra("publ")) {
                showProgress("\u4e0b\u8f09\u7269\u4ef6\u8cc7\u6599\u4e2d");
                hid = localBundle2.getString("hid");
                requestPublDetail(hid);
                return;
            }

            // Without extras there is no hid to load, so the screen closes through
            // finishWithoutExtras.
            if(localBundle2 == null) {
                finishWithoutExtras();
                return;
            }
            hid = localBundle2.getString("hid");
            showProgress("\u4e0b\u8f09\u7269\u4ef6\u8cc7\u6599\u4e2d");
            String fromView = localBundle2.getString("task");
            String fromId = localBundle2.getString("fromId");
            String fromType = localBundle2.getString("fromType");
            requestDetail(hid, fromView, fromId, fromType);
        }
        else {
            action = inten.getAction();
            data = inten.getData();
            logger2.debug("action: " + action);
            // An app link without data closes the screen at once.
            if (null == data) {
                logger2.debug("data is null when deep linking");
                finish();
                return;
            }
            isDeepLink = true;
            logger2.debug("data: " + data);
            // The ehid query value is decoded by decodeHid, and the decoded text must parse as a
            // long for the request; an empty ehid closes the screen.
            hid = UrlUtils.getQueryParameter(data.toString(), "ehid");
            if (StringUtils.isNotEmpty(hid)) {
                setAppFunc(
                        isSellItem() ?
                                AppFunc.sellItemdetail :
                                AppFunc.rentItemdetail);
                logger2.debug(">>>> ehid: " + hid);
                String decodedHid = decodeHid(hid);
                logger2.debug(">>>> __dec_hid: " + decodedHid);
                showProgress("\u4e0b\u8f09\u7269\u4ef6\u8cc7\u6599\u4e2d");
                requestDetailByHid(Long.valueOf(decodedHid));
            }
            else {
                finish();
            }
        }
        handlePushCondition(inten);

        // Chat mode is checked three ways in turn: the chat extra, then a func extra equal to
        // chatroom, then parsing the intent as either chat-room app link. The first match skips
        // the later checks.
        isChatRoom = inten.getBooleanExtra("chat", false);
        if(!isChatRoom) {
            ItemDetailActivity.Func func = null;
            if (localBundle2 != null && localBundle2.containsKey("func")) {
                func = (ItemDetailActivity.Func) localBundle2.getSerializable("func");
            }
            isChatRoom = func != null && func == ItemDetailActivity.Func.chatroom;
        }
        if(!isChatRoom) {
            AppFunc[] tryFuncs = new AppFunc[]{
                    AppFunc.sellItemdetailChatRoom,
                    AppFunc.rentItemdetailChatRoom};
            // isChatRoom takes each parse result, so a miss on the first link type is overwritten
            // by the second. A match that carries a login token reopens the app link with chat,
            // ehid and the token and finishes this screen; without a token the flag stays true and
            // handleDetailResponse opens the chat after loading.
            for (AppFunc af : tryFuncs) {
                ItemDetailAppLinkData link = (ItemDetailAppLinkData) appLinks.parse(inten, af);
                isChatRoom = link != null;
                if (isChatRoom) {
                    String loginToken = link.getLoginToken();
                    if (StringUtils.isNotEmpty(loginToken)) {
                        Map<String, Object> args = new LinkedHashMap<String, Object>();
                        args.put("chat", true);
                        args.put("ehid", hid);
                        args.put("loginToken", loginToken);
                        openAppLink(args, af);
                        finish();
                        return;
                    }
                    break;
                }
            }
        }

        // Read here and acted on at the end of handleDetailResponse, once the item's favorite
        // state is known.
        pendingFavorite = inten.getBooleanExtra("fav", false);
    }
    public boolean pendingFavorite;

    public boolean isChatRoom;

    /**
     * Back does not just close the screen: finishWithResult may open the parent item list or
     * return the favorite and booking state as an OK result.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(true);
    }

    public boolean isFromChat() {
        return fromSource != null && fromSource.equals("chat");
    }

    public String searchCond;

    /**
     * Does nothing when the activity is already closing. With a parent list it opens that list and
     * skips setResult; otherwise it puts the current item's state into an OK result and finishes
     * only when finish is true.
     */
    public void finishWithResult(boolean finish) {
        if (!isClosing()) {
            if (hasParentList()) {
                openItemList();
                return;
            }
            Intent intent = new Intent();
            putIntentExtras(intent);
            setResult(Activity.RESULT_OK, intent);
            if (finish)
                finish();
        }
    }

    @Override
    public void resetPaging() {
        finishWithResult(true);
    }

    /**
     * null passes through unchanged. Every "#" is replaced, not only the first, so
     * "0212345678#305" becomes the number, the spaced separator, then 305.
     */
    public String formatDisplayTitle(String data) {
        if (data == null)
            return data;
        // "#" separates the phone number from its extension
        String replaceWith = " \u8f49 ";
        return data.replace("#", replaceWith);
    }

    public String getItemTypeCode() {
        return "S";
    }

    /**
     * Fills the contact block under layout from the ItemContact. setTextById hides every view
     * whose text is null or empty, so most rows disappear on their own when a field is missing. A
     * protected phone shows only tel1, placed in the tel2 slot, and reveals the protected-phone
     * notice; otherwise both numbers show and the notice is hidden. The extra hiding at the end
     * runs only when the layout's context is one of the two detail activities.
     */
    public void bindContactInfo(View layout, ItemContact c) {

        ImageView imageIcon = layout.findViewById(2131362496);
        ImageLoader.getInstance().displayImage(c.getImage(), imageIcon);

        setTextById(layout, 2131363557, c.getName());
        setVisibilityById(layout, 2131362181, c.getName());
        String companyName = c.getName();
        // countDisplayWidth counts wide characters as 2, so a name of six CJK characters (width
        // 12) exceeds 10 and the row is stacked vertically, with its inner view set to width -1,
        // which is MATCH_PARENT.
        if(companyName!= null && countDisplayWidth(companyName) > 10) {
            ((LinearLayout) layout.findViewById(2131362181)).setOrientation(LinearLayout.VERTICAL);
            View v = (LinearLayout) layout.findViewById(2131362180);
            LinearLayout.LayoutParams vpl = (LinearLayout.LayoutParams) v.getLayoutParams();
            vpl.width = -1;
            v.setLayoutParams(vpl);
        }

        if(!c.isPrtdphone()) {
            String tel1 = formatDisplayTitle(c.getTel1());
            String tel2 = formatDisplayTitle(c.getTel2());

            setTextById(layout, 2131363559, tel1);
            setVisibilityById(layout, 2131363406, tel1);
            setTextById(layout, 2131363561, tel2);
            setVisibilityById(layout, 2131363407, tel2);

            // These two views take tel2 and tel1 in the reverse order of the rows above.
            setTextById(layout, 2131363551, tel2);
            setTextById(layout, 2131363552, tel1);

            layout.findViewById(2131362998).setVisibility(View.GONE);
        }
        else {
            String tel2 = formatDisplayTitle(c.getTel1());
            setVisibilityById(layout, 2131363406, null);
            setTextById(layout, 2131363561, tel2);
            setVisibilityById(layout, 2131363407, tel2);
            setTextById(layout, 2131363551, tel2);

            layout.findViewById(2131362998).setVisibility(View.VISIBLE);
        }
        String serviceFee = c.getServiceFee();
        setTextById(layout, 2131363413, serviceFee);
        String verifyMessage = c.getVerifyText();
        setTextById(layout, 2131363563, verifyMessage);
        setVisibilityById(layout, 2131363638, verifyMessage);
        setTextById(layout, 2131363554, c.getCompanyName());
        // The parent row is hidden as well when the company name is empty, so anything beside the
        // value goes with it; the franchise type and branch rows below follow the same rule.
        setVisibilityById(layout, 2131363554, c.getCompanyName());

        ((View) layout.findViewById(2131363554).getParent()).setVisibility(
                StringUtils.isEmpty(c.getCompanyName()) ?
                        View.GONE :
                        View.VISIBLE
                );
        TextView serviceView = layout.findViewById(2131363556);
        if(!c.getFranchiseType().equals(""))
            serviceView.setText(c.getFranchiseType());
        setVisibilityById(layout, 2131363556, c.getFranchiseType());
        ((View) layout.findViewById(2131363556).getParent()).setVisibility(
                StringUtils.isEmpty(c.getFranchiseType()) ?
                        View.GONE :
                        View.VISIBLE
        );
        setTextById(layout, 2131363553, c.getBranchName());
        setVisibilityById(layout, 2131363553, c.getBranchName());
        ((View) layout.findViewById(2131363553).getParent()).setVisibility(
                StringUtils.isEmpty(c.getBranchName()) ?
                        View.GONE :
                        View.VISIBLE
        );
        setTextById(layout, 2131363555, c.getFranchiseName());
        setVisibilityById(layout, 2131363555, c.getFranchiseName());


        String taxId = c.getTaxId();
        if(!StringUtils.isEmpty((taxId = ""))) {
            setTextById(layout, 2131363558, String.format("\u7d71\u4e00\u7de8\u865f\uff1a%s", taxId));
            setVisibilityById(layout, 2131363558, c.getTaxId());
        }
        companyName = String.format("%s", c.getCompanyName());

        TextView it = layout.findViewById(2131363549);
        // An ident that matches this prefix pattern shows the fixed prefix text instead of the
        // company name.
        it.setText(c.getIdent().matches("^\u5c4b\u4e3b.*$") ? "\u5c4b\u4e3b" : companyName);


        setTextById(layout, 2131363550, c.getName());
        setVisibilityById(layout, 2131363550, c.getName());

        setTextById(layout, 2131363535, c.getOwnerAgentDeclare());
        setVisibilityById(layout, 2131363535, c.getOwnerAgentDeclare());

        // Only the two detail activities hide the verify row and the other fixed views and set the
        // ident text; other hosts return here with those views as they were set above.
        if(!(layout.getContext() instanceof SellItemDetailActivity3) &&
                !(layout.getContext() instanceof RentItemDetailActivity3)) {
            return;
        }
        layout.findViewById(2131363638).setVisibility(View.GONE);
        setTextById(layout, 2131363623, c.getIdent());

        layout.findViewById(2131363096).setVisibility(View.GONE);

        layout.findViewById(2131363003).setVisibility(View.GONE);

        // A null licenseVerify counts the same as false and hides the view.
        if (c.getLicenseVerify() == null ||
                !c.getLicenseVerify()) {
            layout.findViewById(2131362504)
                    .setVisibility(View.GONE);
        }

        setTextById(layout, 2131363565, c.getVipTitle());
    }


    /**
     * Sends a content-view record for the current item. Any exception in the block, including a
     * missing item or price, is swallowed, so an analytics failure does not stop the detail flow.
     */
    public final void recordItemView() {
        try {
            Item item = getCurrentItem();
            String eHid = item.geteHid();
            String name = item.getHname();
            String city = item.getCity();
            String area  = item.getArea();
            Long price = item.getRawPrice();
            trackContentView(eHid, name , city, area, price.intValue());
        } catch (Exception ex) {}
    }


    /**
     * Works in two stages. The inner try parses the JSON into the inherited fields and only logs a
     * failure, so binding still runs with whatever was parsed. The outer try checks the status,
     * builds the toolbar and binds everything, and its own failure is only printed. The steps
     * after it run whenever the method has not returned early: online indicator, booking button,
     * contact buttons, fade-in, progress dismissal, scroll reset, the pending favorite and chat,
     * and view tracking.
     */
    public void handleDetailResponse(ApiResponse resp) {
        try {
            try {
                // An empty reply shows a message and finishes after 3000 ms, so the text stays on
                // screen before the activity closes.
                if (resp.empty()) {
                    showSimpleMessage("\u67e5\u7121\u6b64\u7269\u4ef6");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000L);
                    return;
                }

                JsonObject obj = new JsonParser().parse(resp.getJsonData()).getAsJsonObject();

                logger2.debug(">>>> jobj: " + obj.toString());
                Gson ge = new Gson();

                // getItemTypeCode picks the concrete class, SellItem for "S" and RentItem
                // otherwise, so one parser serves both item types.
                Item rawItem = ge.fromJson(obj.get("item"),
                        getItemTypeCode().equals("S") ?
                                SellItem.class : RentItem.class);

                putItemFromJson(rawItem);
                Item localItem = getCurrentItem();
                recordItemView();

                logger2.debug(">>>> fromId: " + localItem.getFromId() + ", fromType: " + localItem.getFromType());

                JsonElement contactEl;

                // hid is replaced by the loaded item's own hid, so the encoded ehid from a deep
                // link is not kept.
                hid = localItem.getHid().toString();
                contact = ge.fromJson(obj.get("contact"), ItemContact.class);

                if (obj.has("environmentInfo")) {
                    contactEl = obj.get("environmentInfo");
                    if (contactEl != null && contactEl.isJsonObject()) {
                        environmentInfo = ge.fromJson(contactEl, EnvironmentInfo.class);
                    }
                }

                // a communityInfo with a simpleSummary is read as the environment info
                if (environmentInfo == null && obj.has("communityInfo")) {
                    contactEl = obj.get("communityInfo");
                    if (contactEl != null && contactEl.isJsonObject() && contactEl.getAsJsonObject().has("simpleSummary")) {
                        environmentInfo = ge.fromJson(contactEl, EnvironmentInfo.class);
                    }
                }
                if (obj.has("customEnvironmentInfo")) {
                    contactEl = obj.get("customEnvironmentInfo");
                    if (contactEl != null && contactEl.isJsonObject()) {
                        customEnvironmentInfo = ge.fromJson(contactEl, CustomEnvironmentInfo.class);
                    }
                }
                // A communityInfo without simpleSummary becomes the community block instead, so
                // one JSON object fills at most one of environmentInfo and communityInfo.
                if (obj.has("communityInfo")) {
                    contactEl = obj.get("communityInfo");
                    if (contactEl != null && contactEl.isJsonObject() && !contactEl.getAsJsonObject().has("simpleSummary")) {
                        communityInfo = ge.fromJson(contactEl, ItemCommunityInfo.class);
                    }
                }
                if (obj.has("nearRealPrice")) {
                    contactEl = obj.get("nearRealPrice");
                    if (contactEl.isJsonObject()) {
                        realPrice = ge.fromJson(contactEl, ItemDetailRealPrice.class);
                    }
                }
                // The near list is parsed twice. Gson builds the Item list, then for sale items
                // fillNearItemsFromJson copies display fields from the raw array by index; rent
                // items keep the list as Gson built it. A missing or JSON-null nearList clears
                // both nearList and nearItems.
                contactEl = obj.has("nearList") ?
                        obj.get("nearList") :
                        null;

                if(contactEl != null && (!contactEl.isJsonNull())) {
                    JsonObject item5 = contactEl.getAsJsonObject();
                    nearList = (NearList) ge.fromJson(contactEl, new TypeToken<NearList>(){}.getType());
                    JsonElement listEl = item5.get("list");

                    if(isSellItem() && listEl != null && !listEl.isJsonNull()) {

                        nearItems = fillNearItemsFromJson(nearList.getList(),
                                listEl.getAsJsonArray());

                        // Impressions are tracked only when the near list will be shown.
                        if(!isNearListHidden()) {
                            trackImpressions(nearItems, AnalyticsEvents.SOURCE_NEAR_LIST);
                        }

                        nearList.setList(nearItems);

                    }
                }
                else {
                    nearList = null;
                    nearItems = new ArrayList<>();
                }

                // The other-recommend list needs an existing nearList to attach to and is ignored
                // without one. Its title falls back to a fixed default, sale items reuse the fill
                // step, and other types parse the list straight into Items.
                JsonElement srecommend = obj.has("otherRecommendList") ?
                        obj.get("otherRecommendList") :
                        null;

                if(srecommend != null && !srecommend.isJsonNull() && srecommend.isJsonObject()) {
                    JsonObject other = srecommend.getAsJsonObject();
                    contactEl = other.has("title") ? other.get("title") : null;
                    String otherTitle = contactEl != null && !contactEl.isJsonNull() ? contactEl.getAsString() : "\u5225\u4eba\u4e5f\u5728\u770b";
                    contactEl = other.has("list") ? other.get("list") : null;
                    if(contactEl != null && !contactEl.isJsonNull() && contactEl.isJsonArray() && nearList != null) {
                        JsonArray otherRecommendArr = contactEl.getAsJsonArray();
                        if(otherRecommendArr.size() > 0) {
                            List otherItems;
                            if(isSellItem()) {
                                NearList otherList = (NearList) ge.fromJson(srecommend, new TypeToken<NearList>(){}.getType());
                                otherItems = fillOtherItemsFromJson(otherList.getList(), otherRecommendArr);
                                nearList.setOtherList(otherItems);
                            }
                            else {
                                otherItems = (List) ge.fromJson(contactEl,
                                        new TypeToken<ArrayList<Item>>(){}.getType());
                                nearList.setOtherList(otherItems);
                            }
                            nearList.setOtherListTitle(otherTitle);
                            if(isSellItem() && otherItems != null && !otherItems.isEmpty()) {
                                trackImpressions(otherItems, AnalyticsEvents.SOURCE_OTHER_RECOMMEND);
                            }
                        }
                    }
                }
                // Parsed last, so a failure earlier in the block leaves sortTime as it was before
                // this response.
                sortTime = ge.fromJson(obj.get("sortTime"), SortTime.class);
            } catch (Exception e) {
                logger2.warn(e.getMessage(), e);
            }

            final Item item = getCurrentItem();
            String itemStatus = item.getStatus();

            // Any status other than "L" or "N" closes the screen after the same 3-second message,
            // unless the status is empty or the item comes from the publish flow. For example "D"
            // closes it, while "L" and "" continue.
            if (!StringUtils.isEmpty(itemStatus) && !itemStatus.equals("L") && !itemStatus.equals("N") && !isFromPubl()) {
                showSimpleMessage("\u67e5\u7121\u6b64\u7269\u4ef6");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000L);
                return;
            }

            // The Ext subclasses prefix the title through the format string; the two base
            // activities show the plain name.
            String nickname = !(this instanceof SellItemDetailActivity3Ext) &&
                            !(this instanceof RentItemDetailActivity3Ext) ?
                    item.getHname() :
                    String.format("\u63a8\u85a6\u7269\u4ef6 - %s", item.getHname());

            ToolbarController titleController = new ToolbarController(getSelf()).setTitle(nickname);
            // Publish mode loads the publish item and uses the arrow for showPublMenu, then
            // removes the arrow and listener when hasPublMenu is false. Normal mode gets share,
            // favorite and tracking actions instead.
            if (isFromPubl()) {
                logger2.debug("isFromPubl callback");
                loadPublItem();
                titleController.setArrowImage(2131231292).setMenuListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPublMenu();
                    }
                });
                if(!hasPublMenu()) {
                    titleController.setArrowImage(0).setMenuListener(null);
                }

            } else {

                titleController.setArrowImage(2131231432);

                titleController.setMenuListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackAction(item.getObjind(), isSellItem() ? AnalyticsEvents.itemShare : AnalyticsEvents.rentItemShare);
                        shareClickListener.onClick(v);
                    }
                });

                // The favorite icon starts pressed when the loaded item is already a favorite.
                titleController.setIconWithPressed(2131231184, item.isFavorite());

                titleController.setNextListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackEvent(item.getObjind(), "\u52a0\u5165\u8ffd\u8e64", "\u6a19\u984c\u5340\u584a", 100L);
                        if (!isSignedIn()) {
                            if (showQuickLoginIfNeeded()) {
                                return;
                            }
                            promptFavoriteLogin(getString(2131951828),
                                    getString(2131951827),
                                    itemType, hid, Boolean.TRUE);
                            return;
                        }
                        addFavorite();
                    }
                });

            }

            // Contact data is bound before setupItemDetailView rebuilds the detail view, and
            // updatePagerState follows so the pager and floating button match this item's images.
            setItemMemo(contact.getItemMemo());
            bindContactInfo(findViewById(android.R.id.content), contact);

            setupItemDetailView();

            updatePagerState(getImageUrls());
            contactPrice = buildContactPrice(contact);
            // contactPrice and protectedPhone are taken from the contact after the views are
            // bound.
            protectedPhone = contact.isPrtdphone();
            TextView kindView = findViewById(2131362557);
            if(kindView != null) {
                kindView.setText(contact.getIdent() + ":");
            }

            // The call button refuses a contact without a number and shows a toast instead of
            // tracking anything.
            findViewById(2131361978).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!contact.hasTel()) {
                        showToast("\u7121\u96fb\u8a71\u865f\u78bc\u53ef\u4f9b\u64a5\u6253");
                        return;
                    }
                    trackEvent(item.getObjind(), "\u64a5\u6253\u96fb\u8a71", "\u7f6e\u5e95\u5217\u8868", 250L);
                    trackAction(item.getObjind(), isSellItem() ? AnalyticsEvents.itemCall : AnalyticsEvents.rentItemCall);
                    callContact();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        ItemContact itemContact = contact;
        // The online indicator shows only when isOnline is exactly 1; a null contact or null value
        // counts as offline.
        if (itemContact != null && itemContact.getIsOnline() != null && contact.getIsOnline().intValue() == 1)
            OnlineIndicator.show(findViewById(android.R.id.content));
        LinearLayout chatLinear = findViewById(2131361983);
        // The booking button rejects the owner's own listing; otherwise it clicks the radio
        // button, scrolls to the reservation block and focuses it.
        if (chatLinear != null) chatLinear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isOwnItem()) {
                            showToast("\u5f88\u62b1\u6b49\uff01\u60a8\u7121\u6cd5\u9810\u7d04\u81ea\u5df1\u7684\u7269\u4ef6\uff01");
                            return;
                        }
                        ((RadioButton) findViewById(2131363036))
                                .performClick();
                        scrollToView((ScrollView) findViewById(2131363156),
                                findViewById(2131362558));
                        focusReservation();
                    }
        });

        setupContactButtons(contact, chatLinear);
        findViewById(2131361974)
                .setVisibility(View.VISIBLE);
        // Fades the scroll view in now that everything is bound.
        setDetailVisible(false);

        if(isOwnItem()) {
            findViewById(2131362558).setVisibility(View.GONE);
        }
        dismissProgress();

        // Posting the scroll reset lets it run after the pending layout pass, so the newly built
        // view starts at the top.
        findViewById(android.R.id.content)
                .post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(2131363156).scrollTo(0,0);
                    }
                });

        findViewById(2131362998).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explainProtectedPhone();
            }
        });

        // The fav flag is consumed once. An item that is already a favorite is synced, a toast is
        // shown and the method returns before the chat and tracking steps below; otherwise the
        // favorite is added and the method continues.
        if(pendingFavorite) {
            pendingFavorite = false;
            if (getCurrentItem().isFavorite()) {
                getFavoriteHelper().sync(getCurrentItem(), favoriteObserver);
                showToast("\u5df2\u7d93\u662f\u8ffd\u8e64\u7269\u4ef6");
                return;
            }
            addFavorite();
        }

        // The flag is cleared before opening the chat so a later response does not open it again.
        if (isChatRoom) {
            isChatRoom = false;
            openChat();
        }

        String action = getActivityPageName();
        Item item = getCurrentItem();
        // Item view tracking runs only for sale items.
        if(isSellItem()) {
            trackItemView(item, item.getFromType(), action);
        }
    }


    /**
     * The secondary button takes the first option that applies: a line URL, then interactive chat
     * equal to 1, then advance; with none of these it is hidden. With advance enabled the booking
     * button shows and the secondary and menu buttons get weight 1 each. Without advance the
     * booking button and reservation block are hidden, and if the secondary button shows, it and
     * the menu button split the row 1:2 with zero base width.
     */
    public final void setupContactButtons(final ItemContact contact, LinearLayout chatBtn) {
        final Item item = getCurrentItem();
        boolean isAdvanceEnabled = item.isAdv();
        boolean isLineEmpty = StringUtils.isEmpty(contact.getLineUrl());
        boolean isInteractiveMenuEnabled = contact.getIsInteractiveChat() == 1;

        View lineBtn = (LinearLayout) findViewById(2131361972);
        TextView btn1 = findViewById(2131363412);
        int drawableId;

        boolean showLineBtn = true;
        if(!isLineEmpty) {
            btn1.setText("\u52a0\u5165LINE");
            btn1.setTextColor(Color.parseColor("#2CB45B"));
            ViewUtils.setBackgroundDrawable(lineBtn,
                    createStrokedBackground(Color.parseColor("#FFF4E3"), 0, 0));
            lineBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isSellOrRentContext()) {
                                // Same exact-class rule as onRefresh, so subclasses pass null as
                                // fromView.
                                String fromView = getSelf().getClass().equals(SellItemDetailActivity3.class) ?
                                        "S" :
                                        getSelf().getClass().equals(RentItemDetailActivity3.class) ?
                                                "R" :
                                                null;

                                boolean isSell = isSellItem();
                                setSearchKey(isSell ?
                                        AnalyticsEvents.itemLine :
                                        AnalyticsEvents.rentItemLine);
                                openLine(contact.getLineUrl(), fromView,
                                        String.valueOf(item.getHid()));
                                if(isSell) {
                                    chatTracker.trackLine();
                                }
                            }

                        }
                    });
            drawableId = 2131231156;
        }
        else if (isInteractiveMenuEnabled) {
            btn1.setText("\u4e92\u52d5\u8a0a\u606f");

            btn1.setTextColor(Color.parseColor("#FE7021"));
            ViewUtils.setBackgroundDrawable(lineBtn,
                    createStrokedBackground(Color.parseColor("#FFF4E3"), 0, 0));
            lineBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chatTracker.trackChat();
                            if (isFromChat()) {
                                returnToChat();
                                return;
                            }
                            Member m = getCurrentMember();
                            long my_uid = m == null ? 0L : m.getId().longValue();
                            if (contact.getUserId().longValue() == my_uid) {
                                showToast("\u60a8\u7121\u6cd5\u8ddf\u81ea\u5df1\u7269\u4ef6\u958b\u555f\u5c0d\u8a71");
                                return;
                            }

                            trackEvent(item.getObjind(), "\u4e92\u52d5\u8a0a\u606f", "\u7f6e\u5e95\u5217\u8868", 250L);
                            trackAction(item.getObjind(), isSellItem() ? AnalyticsEvents.itemChat : AnalyticsEvents.rentItemChat);

                            if (!isSignedIn()) {
                                promptChatLogin(getString(2131951878),
                                        getString(2131951877),
                                        itemType, hid, null, Boolean.TRUE);
                                return;
                            }
                            openChat();
                        }
                    });
            drawableId = 2131231154;
        } else if (isAdvanceEnabled) {
            btn1.setText("\u56de\u96fb\u89e3\u8aaa");

            btn1.setTextColor(Color.parseColor("#B6772F"));
            ViewUtils.setBackgroundDrawable(lineBtn,
                    createStrokedBackground(Color.parseColor("#FFF4E3"), 0, 0));

            // For the advance option, setupAdvanceButton attaches the behavior; unlike the first
            // two branches, no click listener is set here.
            setupAdvanceButton();

            drawableId = 2131231153;
        } else {
            drawableId = 0;
            showLineBtn = false;
        }

        // The icon is applied only when the button is shown with a nonzero drawable, and the text
        // is then laid out to wrap and center.
        if(showLineBtn && drawableId != 0) {
            btn1.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
            btn1.setCompoundDrawablePadding(dpToPx(4.0F));
            wrapAndCenterText(btn1);
        }

        lineBtn.setVisibility(showLineBtn ?
                View.VISIBLE :
                View.GONE);


        // The menu and booking buttons are restyled the same way on every call: colored fill,
        // white text and a leading icon with 4 dp padding.
        View chatMenuBtn = (LinearLayout) findViewById(2131361978);
        ViewUtils.setBackgroundDrawable(chatMenuBtn, createStrokedBackground(Color.parseColor("#FE7021"), 0, 0));

        TextView buttonChatTextLine2 =
                findViewById(2131363415);
        buttonChatTextLine2.setTextColor(Color.parseColor("#FFFFFF"));
        buttonChatTextLine2.setCompoundDrawablesWithIntrinsicBounds(2131231157, 0, 0, 0);
        buttonChatTextLine2.setCompoundDrawablePadding(dpToPx(4.0F));
        wrapAndCenterText(buttonChatTextLine2);

        TextView historyBtn =
                findViewById(2131363416);
        ViewUtils.setBackgroundDrawable(chatBtn, createStrokedBackground(Color.parseColor("#B6772F"), 0, 0));
        historyBtn.setTextColor(Color.parseColor("#FFFFFF"));
        historyBtn.setCompoundDrawablesWithIntrinsicBounds(2131231155, 0, 0, 0);
        historyBtn.setCompoundDrawablePadding(dpToPx(4.0F));
        wrapAndCenterText(historyBtn);

        if(isAdvanceEnabled) {
            chatBtn.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) lineBtn.getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) chatMenuBtn.getLayoutParams()).weight = 1;
            return;
        }

        // Without advance the reservation block is hidden too, matching the hidden booking button.
        chatBtn.setVisibility(View.GONE);
        findViewById(2131362558)
                .setVisibility(View.GONE);
        if (showLineBtn) {
            LinearLayout.LayoutParams lineBtnParams =
                    (LinearLayout.LayoutParams) lineBtn.getLayoutParams();
            lineBtnParams.width = 0;
            lineBtnParams.weight = 1;

            LinearLayout.LayoutParams chatMenuParams =
                    (LinearLayout.LayoutParams) chatMenuBtn.getLayoutParams();

            chatMenuParams.width = 0;
            chatMenuParams.weight = 2;
        }
    }


    /**
     * A stroke is drawn only when strokeWidthPx is above 0. Every call in this file passes 0, so
     * these backgrounds are plain filled rectangles.
     */
    public final GradientDrawable createStrokedBackground(int color, int strokeColor, int strokeWidthPx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        if (strokeWidthPx > 0)
            d.setStroke(strokeWidthPx, strokeColor);
        return d;
    }

    /*
     * view utility methods
     */

    public final void wrapAndCenterText(TextView tv) {
        // The cast requires the view to sit in a LinearLayout.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) tv.getLayoutParams();

        params.width = LinearLayout.LayoutParams.WRAP_CONTENT; // 依照內容寬度
        params.gravity = Gravity.CENTER;                      // 整體置中

        tv.setLayoutParams(params);
    }
    /**
     * Sets the text, then the visibility from the same value, so a null or empty text also hides
     * the view. A missing view throws inside the try, and the exception is only printed.
     */
    public void setTextById(View v, int id, String text) {
        TextView tv = null;
        try {
            tv = (TextView) v.findViewById(id);
            tv.setText(text);
            setVisibilityById(v, id, text);
        } catch (NullPointerException ex) {
            ex.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * null and "" hide the view with GONE; any other text, even spaces, shows it.
     */
    public void setVisibilityById(View v, int id, String text) {
        try {
            if(text == null || text.equals("")) {
                v.findViewById(id).setVisibility(View.GONE);
            }
            else {
                v.findViewById(id).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Moves the single page listener to the current imagePager. When it is already attached only
     * the floating button is refreshed; otherwise the listener is removed from the old pager
     * first, so it is not left on two pagers.
     */
    public void attachPager() {
        if (imagePager == null)
            return;
        if (detailPager == imagePager) {
            updateFloatingButton();
            return;
        }
        if (detailPager != null)
            detailPager.removeOnPageChangeListener(pageChangeListener);
        imagePager.addOnPageChangeListener(pageChangeListener);
        detailPager = imagePager;
        updateFloatingButton();
    }

    public void detachPager() {
        if (detailPager != null) {
            detailPager.removeOnPageChangeListener(pageChangeListener);
            detailPager = null;
        }
    }

    /**
     * One shared instance, so attachPager and detachPager remove exactly what they added.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateFloatingButton();
            }
        };

    public ViewPager detailPager;

    /**
     * After the inherited update, a non-empty list attaches to the pager; a null or empty list
     * detaches and hides the floating button.
     */
    @Override
    public void updatePagerState(List<String> ids) {
        super.updatePagerState(ids);
        if (ids != null && !ids.isEmpty()) {
            attachPager();
        } else {
            detachPager();
            if (floatingButton != null)
                floatingButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    /** Floating button that opens the item list. */
    public View floatingButton;

    public ToolbarController popupDialog = null;

    /**
     * Closes the menu only when popupDialog has been set; it starts as null.
     */
    @Override
    public void dismissPopup() {
        if (popupDialog != null) {
            popupDialog.dismissMenu();
        }
    }

    /**
     * True only when the from extra is "itemlist". In that case onFilter skips the item-specific
     * filters, and handleSearchResponse returns a result instead of opening a new list.
     */
    public boolean isFromItemList() {
        return this.fromSource != null && this.fromSource.equals("itemlist");
    }
    public String fromSource;

    /**
     * Counts characters above 255 as two columns and the rest as one: "AB" followed by two CJK
     * characters gives 1+1+2+2 = 6. It works on UTF-16 chars, so a character outside the BMP is
     * two surrogates and counts as 4.
     */
    public int countDisplayWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i ++) {
            char ch = str.charAt(i);
            if (ch > 255) width += 2; // 中文
            else width ++;
        }
        return width;
    }

    /**
     * Without a built detail view nothing happens, including the item's favorite flag, which is
     * set only after the view is updated.
     */
    @Override
    public void onFavoriteAdded() {
        ItemDetailView view = this.itemDetailView;
        if (view == null) {
            return;
        }
        view.highlightFirst();
        getCurrentItem().setFavorite(true);
    }

    @Override
    public void onFavoriteRemoved() {
        ItemDetailView view = this.itemDetailView;
        if (view == null) {
            return;
        }
        view.applyFavoriteTint();
        getCurrentItem().setFavorite(false);
    }

    /**
     * Shows an image question dialog from the current detail view after the inherited handling, so
     * itemDetailView must already exist.
     */
    @Override
    public void askForImage(String message, Runnable runnable) {
        super.askForImage(message, runnable);
        itemDetailView.new QuestionDialog(getContext(), "", ItemDetailView.QuestionType.imageAsk, runnable).show();
    }

    /**
     * Tracks the report for the current item before handing the click to reportClickListener; the
     * detail view's onContactClick callback also arrives here.
     */
    @Override
    public void onReportClick(View view) {
        Item item = getCurrentItem();
        trackEvent(item.getObjind(), "\u6aa2\u8209", "\u806f\u7d61\u4eba\u8cc7\u8a0a\u5340\u584a\u4e0b\u65b9", -500L);
        trackAction(item.getObjind(), isSellItem() ? AnalyticsEvents.itemReport : AnalyticsEvents.rentItemReport);
        reportClickListener.onClick(view);
    }

    /**
     * Derives the analytics page name from the page info. Search list (secondary or not), map
     * search, favorites and reservations map to fixed names; an item detail entry uses its own
     * page name when that is non-empty; anything else, or missing info, gives "".
     */
    @Override
    public String getActivityPageName() {
        IActivityInfoProvider.ActivityPageInfo info = getPageInfo();
        if (info == null) {
            return "";
        }
        switch (info.activityName) {
            case searchList:
                if (((IActivityInfoProvider.SearchListActivityPageInfo) info).isSecondary()) {
                    return AnalyticsEvents.PAGE_SEARCH_LIST_SECONDARY;
                }
                return AnalyticsEvents.PAGE_SEARCH_LIST;
            case itemMapSearch:
                return AnalyticsEvents.PAGE_MAP_SEARCH;
            case favorite:
                return AnalyticsEvents.favoriteList;
            case resvList:
                return AnalyticsEvents.PAGE_RESERVATION_LIST;
            case itemDetail: {
                String pageName = ((IActivityInfoProvider.ItemDetailActivityPageInfo) info).getPageName();
                if (!StringUtils.isEmpty(pageName)) {
                    return pageName;
                }
                break;
            }
            default:
                break;
        }
        return "";
    }

    public void initButtonBackground() {
        ((Button) findViewById(2131363098)).setBackgroundResource(2131231656);
    }

    /**
     * Finds the section that contains the scroll position and marks its tab active. Each section
     * top is its offset in the scroll view minus the height covered by overlays: the tab bar, plus
     * the header when the panel is expanded outside compact mode. In compact mode only a visible
     * bar counts, and with the panel not expanded nothing is subtracted. Example: bar 48, header
     * 56, expanded, not compact gives an offset of 104, so a title at 900 counts from scrollY 796.
     */
    public final void updateSectionHighlights(ScrollView scrollView, ItemDetailView detailView) {
        View header = findViewById(2131361866);
        int headerHeight = header != null ? header.getHeight() : 0;
        View bar = sectionTabs.barView;
        int offset = bar != null ? bar.getHeight() : 0;
        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            if (!isCompactMode()) {
                offset += headerHeight;
            } else {
                View tabBar = sectionTabs.barView;
                if (tabBar == null || tabBar.getVisibility() != View.VISIBLE || offset <= 0) {
                    offset = 0;
                }
            }
        } else {
            offset = 0;
        }
        int scrollY = scrollView.getScrollY();
        View detailTitle = detailView.getmItemDetailTitile();
        View tagTitle = detailView.getmItemSpecialTagTitile();
        View descTitle = detailView.getmItemSpecialDescTitile();
        View nearbyTitle = detailView.getmItemFuncNearbyTitile();
        View mapView = detailView.getmItemMapView();
        View communityBlock = detailView.getmItemCommunityinfoBlock();
        View realPriceBlock = detailView.getmNonCommunityRealpriceinfoBlock();
        boolean hasTag = tagTitle != null && tagTitle.getVisibility() == View.VISIBLE;
        boolean hasCommunity = communityBlock != null && communityBlock.getVisibility() == View.VISIBLE;
        boolean hasRealPrice = realPriceBlock != null && realPriceBlock.getVisibility() == View.VISIBLE;
        int detailTop = getScrollOffset(scrollView, detailTitle) - offset;
        int featureTop = getScrollOffset(scrollView, hasTag ? tagTitle : descTitle) - offset;
        int nearbyTop = getScrollOffset(scrollView, nearbyTitle) - offset;
        int mapTop = getScrollOffset(scrollView, mapView) - offset;
        int communityTop = hasCommunity ? getScrollOffset(scrollView, communityBlock) - offset : 0;
        int realPriceTop = hasRealPrice ? getScrollOffset(scrollView, realPriceBlock) - offset : 0;
        detailTitle.getHeight();
        if (hasTag) {
            tagTitle.getHeight();
        } else {
            descTitle.getHeight();
        }
        if (nearbyTitle != null) {
            nearbyTitle.getHeight();
        }
        int communityBottom = hasCommunity ? communityBlock.getHeight() + communityTop : 0;
        int realPriceBottom = hasRealPrice ? realPriceBlock.getHeight() + realPriceTop : 0;
        // Each section ends 10 dp before the next begins: with featureTop at 1200 and a 30 px
        // margin, the detail tab is active for scrollY 796 to 1170. Nearby ends before the map
        // when there is one, otherwise at the bottom of its title.
        int margin = dpToPx(10.0F);
        int detailBottom = featureTop - margin;
        int featureBottom = nearbyTop - margin;
        int nearbyBottom = mapView != null ? mapTop - margin
                : nearbyTop + (nearbyTitle != null ? nearbyTitle.getHeight() : 0);
        sectionTabs.detailTab.setActive(scrollY >= detailTop && scrollY <= detailBottom);
        sectionTabs.featureTab.setActive(scrollY >= featureTop && scrollY <= featureBottom);
        // Tabs for optional sections are updated only when the section exists, so a missing
        // section's tab keeps its previous state.
        if (detailView.hasLocation()) {
            sectionTabs.nearbyTab.setActive(scrollY >= nearbyTop && scrollY <= nearbyBottom);
        }
        if (hasCommunity) {
            sectionTabs.communityTab.setActive(scrollY >= communityTop && scrollY <= communityBottom);
        }
        if (hasRealPrice) {
            sectionTabs.realPriceTab.setActive(scrollY >= realPriceTop && scrollY <= realPriceBottom);
        }
    }

    /**
     * Overwrites display fields of the Gson-built items with values from the raw JSON at the same
     * index, so list and array must be in the same order and the list must be at least as long.
     * The cover becomes the only image, and the raw object is kept as otherData for onItemAction.
     * Every key read here must be present; a missing one throws, and the catch in
     * handleDetailResponse ends parsing there.
     */
    public final List<Item> fillNearItemsFromJson(List<Item> list, JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            String[] images = new String[1];
            Item item = list.get(i);
            item.setHname(obj.get("name").getAsString());
            item.setTotalSize(obj.get("totalsize").getAsString());
            item.setCover(obj.get("image").getAsString());
            images[0] = item.getCover();
            item.setImages(images);
            item.setMainSize(obj.get("mainsize").getAsString());
            item.setFindate(obj.get("hage").getAsString());
            item.setFloors(obj.get("floor").getAsString());
            item.setUnitPrice(obj.get("unitprice").getAsString());
            item.setParking(String.format("%s", obj.get("parkings").getAsString()));
            item.setOtherData(obj);
        }
        return list;
    }

    /**
     * Pairs items by index in the same way as fillNearItemsFromJson, but leaves the name as Gson
     * parsed it and copies city and area only when they are present and non-null.
     */
    public final List<Item> fillOtherItemsFromJson(List<Item> list, JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            Item item = list.get(i);
            item.setTotalSize(obj.get("totalsize").getAsString());
            if (obj.has("city") && !obj.get("city").isJsonNull()) {
                item.setCity(obj.get("city").getAsString());
            }
            if (obj.has("area") && !obj.get("area").isJsonNull()) {
                item.setArea(obj.get("area").getAsString());
            }
            item.setCover(obj.get("image").getAsString());
            item.setImages(new String[]{item.getCover()});
            item.setMainSize(obj.get("mainsize").getAsString());
            item.setFindate(obj.get("hage").getAsString());
            item.setFloors(obj.get("floor").getAsString());
            item.setUnitPrice(obj.get("unitprice").getAsString());
            item.setParking(String.format("%s", obj.get("parkings").getAsString()));
            item.setOtherData(obj);
        }
        return list;
    }

    /**
     * Opens the near map only when environmentInfo is present and not empty. objind is always "S"
     * here, and hid and coordinates are sent as strings. A failure while building the intent is
     * logged, and nothing opens.
     */
    @Override
    public void openNearMap() {
        EnvironmentInfo info = this.environmentInfo;
        if (info != null && !info.isEmpty()) {
            Intent intent = new Intent(this, ItemNearLsMapActivity.class);
            try {
                Item item = getCurrentItem();
                intent.putExtra("objind", "S");
                intent.putExtra("name", item.getHname());
                intent.putExtra("hid", String.valueOf(item.getHid()));
                intent.putExtra("lat", String.valueOf(item.getLat()));
                intent.putExtra("lng", String.valueOf(item.getLng()));
                intent.putExtra("environmentInfo", this.environmentInfo);
                startActivity(intent);
            } catch (Exception ex) {
                logger2.warn(ex.getMessage());
            }
        }
    }

    /**
     * Publish lists get only a list type computed from status, onsale flag and item type.
     * Otherwise the hid is reported as reserved when the reserve button is disabled, dirtyFav is
     * added only when true, and isFav and hid describe the current item.
     */
    public final void putIntentExtras(Intent intent) {
        Item item = getCurrentItem();
        if (isPublList()) {
            intent.putExtra("publListType",
                    PubItemListActivity.PublListType.fromStatusAndOnsale(item.getStatus(), item.getOnsale(), itemType));
            return;
        }
        if (item != null && !reserveButton.isEnabled()) {
            intent.putExtra("resvedHid", String.valueOf(item.getHid()));
        }
        boolean dirtyFav = this.favoriteChanged;
        if (dirtyFav) {
            intent.putExtra("dirtyFav", dirtyFav);
        }
        if (item != null) {
            intent.putExtra("isFav", item.isFavorite());
            intent.putExtra("hid", String.valueOf(item.getHid()));
        }
    }

    /**
     * Only an nmsg_type of 31 with a non-empty push_subscribe_condition_id marks that condition
     * read and refreshes notifications; every other intent is ignored.
     */
    public final void handlePushCondition(Intent intent) {
        if (intent != null && intent.hasExtra("nmsg_type") && intent.getIntExtra("nmsg_type", 0) == 31) {
            String conditionId = intent.getStringExtra("push_subscribe_condition_id");
            if (!StringUtils.isEmpty(conditionId)) {
                ConditionTracker.markConditionRead(this, conditionId);
                refreshNotifications();
            }
        }
    }

    /**
     * Acts only when the changed hid is the current item's and a detail view exists: true
     * highlights it, false applies the tint. Unlike onFavoriteAdded, it leaves the item's favorite
     * flag unchanged.
     */
    @Override
    public void onFavoriteChanged(long hidValue, boolean favorite) {
        Item item = getCurrentItem();
        if (item != null) {
            Long itemHid = item.getHid();
            if (itemHid != null && itemHid.longValue() == hidValue && itemDetailView != null) {
                if (favorite) {
                    itemDetailView.highlightFirst();
                    return;
                }
                itemDetailView.applyFavoriteTint();
            }
        }
    }

    /**
     * Wires the button once at creation. Clicks open the item list, and panel state changes
     * recompute its visibility through updateFloatingButton. Without the button view nothing is
     * wired, and updateFloatingButton returns early.
     */
    public void setupFloatingButton() {
        View view = findViewById(2131362949);
        floatingButton = view;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItemList();
                }
            });
            SlidingUpPanelLayout panel = findViewById(2131363296);
            if (panel != null) {
                panel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panelView, float slideOffset) {}

                    @Override
                    public void onPanelStateChanged(View panelView, SlidingUpPanelLayout.PanelState previousState,
                            SlidingUpPanelLayout.PanelState newState) {
                        updateFloatingButton();
                    }
                });
            }
        }
    }

    @Override
    public void refreshAdvanceForm() {
        AdavanceForm form = getAdvanceForm();
        if (form != null) {
            form.refresh();
        }
    }

    /**
     * Loads the search options for the type through a new SrchMgr on each call.
     */
    public List<ItemSearchOption2> getSearchOptions(String type) {
        return new SrchMgr(getSelf()).loadOptions(type);
    }

    /**
     * The finally block dismisses progress even when the log or toast throws.
     */
    public void onDetailRequestError(ApiResponse resp) {
        try {
            logger2.warn(String.format("err: %s", resp.getMessage()));
            showToast(getResources().getString(2131952194));
        } finally {
            dismissProgress();
        }
    }

    /**
     * Receives the tag search started in onFilter. An empty reply is handled as an error, and zero
     * results show a toast. With results, the condition id is saved and the result, condition and
     * total are packed: opened from the item list, it returns them as an OK result with cond under
     * data and finishes; otherwise it starts the sell or rent list screen with the tag and cond.
     * finally dismisses progress in every case.
     */
    public void handleSearchResponse(ApiResponse resp) {
        try {
            String jsonData = resp.getJsonData();
            if (resp.empty()) {
                logger2.debug(String.format("incorrect data: %s", jsonData));
                onDetailRequestError(resp);
                return;
            }
            ItemSearchResult result = new Gson().fromJson(jsonData, ItemSearchResult.class);
            if (result != null && result.getNumFound().longValue() != 0L) {
                result.setTag((String) ((Map) resp.getStateData()).get("tag"));
                logger2.debug("----- sret : " + result);
                ItemSearchCondition condition = (ItemSearchCondition) ((Map) resp.getStateData())
                        .get("itemSearchCondition");
                String cond = (String) ((Map) resp.getStateData()).get("cond");
                saveSearchCondition(condition.getUniqueId());
                Intent intent = new Intent();
                intent.putExtra("objind", String.format("%s", itemType));
                intent.putExtra("total", String.valueOf(result.getNumFound()));
                intent.putExtra("itemSearchResult", result);
                intent.putExtra("itemSearchCondition", condition);
                if (!isFromItemList()) {
                    String tag = (String) ((Map) resp.getStateData()).get("tag");
                    if (StringUtils.isNotEmpty(tag)) {
                        intent.putExtra("item_list_feature_tag", tag);
                    }
                    intent.putExtra("cond", cond);
                    intent.setClass(this, itemType.equals("S") ? SellItemListActivity3.class : RentItemListActivity.class);
                    startActivity(intent);
                    return;
                }
                intent.putExtra("data", cond);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
            showToast("\u5f88\u62b1\u6b49\uff01\u76ee\u524d\u6c92\u6709\u7b26\u5408\u60a8\u9700\u6c42\u7684\u7269\u4ef6\uff0c\u8acb\u653e\u5bec\u641c\u5c0b\u689d\u4ef6\u6216\u91cd\u65b0\u641c\u5c0b\u3002");
        } finally {
            dismissProgress();
        }
    }

    /**
     * A RETRY status retries only itemCache.listDetail and itemContact.getItemContactInfo and does
     * nothing for other tasks. Any other failure shows a toast: item.advance.contact just
     * dismisses progress and stays, itemContact.getItemContactInfo2 stays, and every other task
     * finishes the screen.
     */
    @Override
    public void onRequestFailed(ApiResponse resp) {
        String task = resp.getTask();
        if (ApiStatus.RETRY.equals(resp.getStatusCode())) {
            if (task.equals("itemCache.listDetail") || task.equals("itemContact.getItemContactInfo")) {
                retryRequest();
            }
        } else {
            showToast(getString(2131952195));
            if (task.equals("item.advance.contact")) {
                dismissProgress();
                return;
            }
            if (!task.equals("itemContact.getItemContactInfo2")) {
                getSelf().finish();
            }
        }
    }

    /**
     * Routes by task name. The two cached detail tasks set hasLoadedDetail, and they,
     * DetailTasks.PRIMARY and DetailTasks.SECONDARY all go to handleDetailResponse; inform and
     * chat-init replies have their own handlers. Any other task only clears hasLoadedDetail.
     */
    @Override
    public void onRequestSuccess(ApiResponse resp) {
        hasLoadedDetail = false;
        String task = resp.getTask();
        if (task.equals("itemCache.listDetail2")) {
            hasLoadedDetail = true;
            handleDetailResponse(resp);
        }
        if (task.equals("itemCache.listDetail3")) {
            hasLoadedDetail = true;
            handleDetailResponse(resp);
            return;
        }
        if (task.equals("item.inform.add")) {
            handleInformResponse(resp);
            return;
        }
        if (task.equals("interactive.chat.init")) {
            handleChatInitResponse(resp);
            return;
        }
        if (task.equals(DetailTasks.PRIMARY)) {
            handleDetailResponse(resp);
            return;
        }
        if (task.equals(DetailTasks.SECONDARY)) {
            handleDetailResponse(resp);
        }
    }

    /**
     * Stores the condition's unique id under the current item type through a new SrchMgr.
     */
    public void saveSearchCondition(String uniqueId) {
        new SrchMgr(this).saveConfig(itemType, uniqueId);
    }
}
