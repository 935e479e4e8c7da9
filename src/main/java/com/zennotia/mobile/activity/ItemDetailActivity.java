package com.zennotia.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.browser.ViewUtils;
import app.browser.YouTubePlayerManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zennotia.acmn.net.ApiEndpoints;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.SortTime;
import com.zennotia.mobile.manager.AppTrackManager;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.InquiryManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.AdavanceForm;
import com.zennotia.mobile.ui.ReportFormView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the item detail screens (SellItemDetailActivity3 and RentItemDetailActivity3): the launch
 * builder, the detail requests, the item and its contact, the page's views (section tabs, image
 * pager, sliding panel), favourites, contact actions (call, LINE, chat, reservation, report) and
 * the detail's analytics.
 */
public abstract class ItemDetailActivity extends AppBaseActivity implements IActivityInfoProvider {

    /**
     * How a detail is shown: from the agent's listing list (publ) or as the agent's preview with
     * the camera panel (publPreview). The name is the intent extra.
     */
    public enum UiType {
        publ, publPreview
    }

    /**
     * What the detail opens after it loaded (intent extra "func").
     */
    public enum Func {
        chatroom
    }

    /**
     * Builds the intent of an item detail. The builder's methods are the forms the screens call;
     * forms with the same meaning set the same extras.
     */
    public static class LaunchBuilder {
        public final Context context;
        public final String objind;
        public final Intent intent;

        public LaunchBuilder(Context context, String objind) {
            this.context = context;
            this.objind = objind;
            this.intent = new Intent(context, "R".equals(objind) ? RentItemDetailActivity3.class : SellItemDetailActivity3.class);
            intent.putExtra("objind", objind);
        }

        public LaunchBuilder setHid(String hid) {
            intent.putExtra("hid", hid);
            return this;
        }

        public LaunchBuilder setHid(Long hid) {
            return setHid(hid == null ? null : String.valueOf(hid));
        }

        public LaunchBuilder setItemId(Long hid) {
            return setHid(hid);
        }

        public LaunchBuilder itemId(String hid) {
            return setHid(hid);
        }

        /**
         * An encrypted id: the detail is requested for the hid it stands for.
         */
        public LaunchBuilder withEhid(String ehid) {
            return setHid(ActivityAdapter.convertCategory(ehid));
        }

        public LaunchBuilder setEhid(String ehid) {
            return withEhid(ehid);
        }

        /**
         * Where the item was found (fromType) and the id of that source (fromId).
         */
        public LaunchBuilder setFrom(String fromType, String fromId) {
            if (StringUtils.isNotEmpty(fromType)) {
                intent.putExtra("fromType", fromType);
            }
            if (StringUtils.isNotEmpty(fromId)) {
                intent.putExtra("fromId", fromId);
            }
            return this;
        }

        public LaunchBuilder from(String fromType, String fromId) {
            return setFrom(fromType, fromId);
        }

        public LaunchBuilder setSource(String fromType, String fromId) {
            return setFrom(fromType, fromId);
        }

        public LaunchBuilder setFrom(String fromType) {
            return setFrom(fromType, null);
        }

        public LaunchBuilder setSource(String fromType) {
            return setFrom(fromType, null);
        }

        public LaunchBuilder setUiType(UiType uiType) {
            if (uiType != null) {
                intent.putExtra(uiType.name(), true);
            }
            return this;
        }

        public LaunchBuilder setFunc(Func func) {
            if (func != null) {
                intent.putExtra("func", func);
            }
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    public static LaunchBuilder createLaunchBuilder(Context context, String objind) {
        return new LaunchBuilder(context, objind);
    }

    public static LaunchBuilder createLaunchBuilderWithFunc(Context context, String objind, Func func) {
        return new LaunchBuilder(context, objind).setFunc(func);
    }

    public static LaunchBuilder intentBuilder(Context context, String objind) {
        return new LaunchBuilder(context, objind);
    }

    /**
     * The intent opens a detail in one of the agent's UI types.
     */
    public static boolean hasUiTypeExtra(Intent intent) {
        if (intent == null) {
            return false;
        }
        for (UiType t : UiType.values()) {
            if (intent.hasExtra(t.name())) {
                return true;
            }
        }
        return false;
    }

    /*
     * The item and what came with it
     */

    public String itemType;
    public String hid;
    public Item item;
    public ItemContact contact;
    public NearList nearList;
    public List<Item> nearItems = new ArrayList<>();
    public ItemCommunityInfo communityInfo;
    public EnvironmentInfo environmentInfo;
    public ItemDetailRealPrice realPrice;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public SortTime sortTime;
    public Bundle extras;
    public String advanceNo;
    public boolean protectedPhone;
    public String contactPrice;
    public String itemMemo;
    public AppFunc appFunc;
    public boolean favoriteChanged;
    public AdavanceForm advanceForm;

    /*
     * Views
     */

    public ViewPager imagePager;
    public SectionTabs sectionTabs;
    public SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    public Button reserveButton;

    /**
     * The last detail request, for retryRequest.
     */
    public String lastTask;
    public Map<String, Object> lastParams;

    public final ActivityAdapter.AppLinks appLinks = activityAdapter.appLinks;

    public abstract String getItemTypeCode();

    /**
     * Binds a detail answer (SellItemDetailActivity3.handleDetailResponse).
     */
    public abstract void handleDetailResponse(ApiResponse resp);

    /**
     * Binds a search answer: the result list, or the result back to the list below
     * (SellItemDetailActivity3.handleSearchResponse, onDetailRequestError when it failed).
     */
    public abstract void handleSearchResponse(ApiResponse resp);

    public abstract void onDetailRequestError(ApiResponse resp);

    public Item getCurrentItem() {
        return item;
    }

    public void putItemFromJson(Item item) {
        this.item = item;
    }

    public boolean isSellItem() {
        return "S".equals(getItemTypeCode());
    }

    public boolean isLandItem() {
        return item != null && item.isLand();
    }

    public boolean needsQuickLogin() {
        return !isSignedIn();
    }

    /**
     * Opened from the agent's listing list (publ or its preview).
     */
    public boolean isFromPubl() {
        return hasUiTypeExtra(getIntent());
    }

    public boolean isPreview() {
        return getIntent() != null && getIntent().hasExtra(UiType.publPreview.name());
    }

    public boolean isPublList() {
        return getIntent() != null && getIntent().hasExtra(UiType.publ.name());
    }

    /**
     * The agent's actions on the item (from the listing list, not in the preview).
     */
    public boolean hasPublMenu() {
        return isPublList() && !isPreview();
    }

    /**
     * The agent's view leaves out the recommendations.
     */
    public boolean isNearListHidden() {
        return isFromPubl();
    }

    /**
     * The signed-in member is the item's contact.
     */
    public boolean isOwnItem() {
        Member m = getCurrentMember();
        return m != null && contact != null && contact.getUserId() != null
                && contact.getUserId().longValue() == m.getId().longValue();
    }

    public boolean isClosing() {
        return isFinishing();
    }

    /**
     * Nothing of the app is below this screen (it was opened from a link or a push).
     */
    public boolean hasParentList() {
        return isTaskRoot();
    }

    /**
     * Leaves the detail into the app: the main page when nothing is below it.
     */
    public void openItemList() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Opened by a link that names the item (VIEW with data).
     */
    public boolean isAppLink() {
        Intent intent = getIntent();
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public String decodeHid(String ehid) {
        return convertCategory(ehid);
    }

    public void finishWithoutExtras() {
        LOG.debug("item detail without extras");
        finish();
    }

    public void setAppFunc(AppFunc appFunc) {
        this.appFunc = appFunc;
    }

    /**
     * Forgets the previous item before the next one loads.
     */
    public void resetDetail() {
        item = null;
        contact = null;
        nearList = null;
        nearItems = new ArrayList<>();
        communityInfo = null;
        environmentInfo = null;
        realPrice = null;
        customEnvironmentInfo = null;
        sortTime = null;
        contactPrice = null;
        itemMemo = null;
        protectedPhone = false;
        favoriteChanged = false;
    }

    /*
     * Requests
     */

    /**
     * The detail of hid; fromView names the detail task (itemCache.listDetail2 when empty).
     */
    public void requestDetail(String hid, String fromView, String fromId, String fromType) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("hid", hid);
        if (StringUtils.isNotEmpty(fromId)) {
            params.put("fromId", fromId);
        }
        if (StringUtils.isNotEmpty(fromType)) {
            params.put("fromType", fromType);
        }
        sendDetailRequest(StringUtils.isNotEmpty(fromView) ? fromView : "itemCache.listDetail2", params);
    }

    public void requestDetailByHid(Long hid) {
        requestDetail(String.valueOf(hid), null, null, null);
    }

    public void sendDetailRequest(String task, Map<String, Object> params) {
        lastTask = task;
        lastParams = params;
        new ApiRequest(this, task, params).execute();
    }

    /**
     * The agent's own (possibly unpublished) item.
     */
    public void requestPublDetail(String hid) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("hid", hid);
        String task = isSellItem() ? ApiEndpoints.SALE_DETAIL_URL : ApiEndpoints.RENT_DETAIL_URL;
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleDetailResponse(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                ItemDetailActivity.this.onRequestFailed(response);
            }
        }, task, params).execute();
    }

    /**
     * The server asked to send the detail request again.
     */
    public void retryRequest() {
        if (lastTask == null) {
            return;
        }
        final String task = lastTask;
        final Map<String, Object> params = lastParams;
        activityAdapter.loadItem(1000L, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    sendDetailRequest(task, params);
                }
            }
        });
    }

    /**
     * The report was sent (item.inform.add).
     */
    public void handleInformResponse(ApiResponse resp) {
        dismissProgress();
        JsonObject data = FavMgr.parseObject(resp);
        if (data != null && FavMgr.isTrue(data, "result")) {
            showToast("感謝您的檢舉，我們將盡快處理");
        } else {
            showToast(FavMgr.failureMessage(resp, getString(R.string.msg_network_error)));
        }
    }

    /**
     * The chat room of the item (interactive.chat.init) is ready: the chat opens.
     */
    public void handleChatInitResponse(ApiResponse resp) {
        dismissProgress();
        JsonObject data = FavMgr.parseObject(resp);
        if (data == null || !FavMgr.isTrue(data, "result")) {
            showToast(FavMgr.failureMessage(resp, getString(R.string.msg_network_error)));
            return;
        }
        Intent intent = new Intent(this, ChatActivity2.class);
        for (String key : new String[]{"chatroomId", "toId", "nickName", "avatar", "hname", "hid", "objind"}) {
            if (data.has(key) && !data.get(key).isJsonNull()) {
                intent.putExtra(key, data.get(key).getAsString());
            }
        }
        if (data.has("isBot") && !data.get("isBot").isJsonNull()) {
            intent.putExtra("isBot", data.get("isBot").getAsBoolean());
        }
        if (item != null) {
            intent.putExtra("fromType", item.getFromType());
            intent.putExtra("fromId", item.getFromId());
            intent.putExtra("itemCity", item.getCity());
            intent.putExtra("itemArea", item.getArea());
        }
        intent.putExtra("fromItemDetail", true);
        startActivity(intent);
    }

    /**
     * Opens the chat with the item's contact (after interactive.chat.init).
     */
    public void openChat() {
        if (item == null) {
            return;
        }
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("hid", item.getHid());
        new ApiRequest(this, "interactive.chat.init", params).execute();
    }

    /**
     * Opened from a chat: back to it.
     */
    public void returnToChat() {
        finish();
    }

    /**
     * The app link again through the main page (which signs in with its token first).
     */
    public void openAppLink(Map<String, Object> args, AppFunc func) {
        Intent intent = new Intent(this, MainPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ActivityAdapter.EXTRA_ACT, func.name());
        intent.putExtra(ActivityAdapter.EXTRA_PARAMS, new HashMap<String, Object>(args));
        startActivity(intent);
    }

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        Long itemHid = item != null ? item.getHid() : parseItemId(hid);
        return new ItemDetailActivityPageInfo(getItemTypeCode(), itemHid).setPageName(getActivityPageName());
    }

    /**
     * The analytics page name the detail shows under: the kind of page that opened it.
     */
    public String getActivityPageName() {
        ActivityPageInfo info = getPageInfo();
        return info == null ? "" : info.activityName.name();
    }

    /*
     * Contact actions
     */

    /**
     * The LINE link of the contact opens; the server counts it (item.behavior.line).
     */
    public void openLine(String lineUrl, String fromView, String hid) {
        if (StringUtils.isEmpty(lineUrl)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("objind", fromView);
        params.put("hid", hid);
        new ApiRequest(new ApiRequest.ApiCallback(this) {
        }, "item.behavior.line", params).send();
        activityAdapter.openExternalBrowser(lineUrl);
    }

    /**
     * Phone numbers to call for an item; the call is counted (AppTrackManager.sendItemCallReceipt)
     * and, when the server has items to recommend, the recommendations after a call open.
     */
    public void showItems(List<String> phones, final String objind, final Long hid, String fromType, String fromId) {
        LOG.debug("call {} item {}", objind, hid);
        new AppTrackManager(this).sendItemCallReceipt(hid, fromType, fromId, new AppTrackManager.ReceiptCallback() {
            @Override
            public void onResult(boolean isRecommended) {
                LOG.debug("call receipt, recommended: {}", isRecommended);
                if (isRecommended && !isFinishing()) {
                    startActivity(new Intent(ItemDetailActivity.this, ResvListPhoneCallActivity.class)
                            .putExtra("hid", hid).putExtra("objind", objind));
                }
            }
        });
        showListMessage(phones);
    }

    public void callContact() {
        if (contact == null || item == null) {
            return;
        }
        showItems(contact.getPhoneNums(), item.getObjind(), item.getHid(), item.getFromType(), item.getFromId());
    }

    /**
     * What contacting costs the buyer, when the contact says.
     */
    public String buildContactPrice(ItemContact c) {
        return c == null ? null : c.getServiceFee();
    }

    public void focusReservation() {
        View block = findViewById(R.id.reservation_block);
        if (block != null) {
            block.requestFocus();
        }
    }

    public void setItemMemo(String memo) {
        this.itemMemo = memo;
    }

    /**
     * The 回電解說 button: the call-back form of this item.
     */
    public void setupAdvanceButton() {
        View button = findViewById(R.id.btn_contact_line);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvanceForm();
            }
        });
    }

    public void showAdvanceForm() {
        if (item == null || isOwnItem()) {
            return;
        }
        View root = getLayoutInflater().inflate(R.layout.item_detail_advance_form, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(root).create();
        advanceForm = new AdavanceForm(root, new AdavanceForm.AdavanceFormListener() {
            @Override
            public String getPageName() {
                return getActivityPageName();
            }

            @Override
            public boolean isSellItem() {
                return ItemDetailActivity.this.isSellItem();
            }

            @Override
            public void onSimilarSearch(Map<String, Object> condMap) {
                searchSimilar(condMap, "item_similarBtn");
            }

            @Override
            public void onViewClick(View v) {
                trackAction(item.getObjind(), AnalyticsEvents.itemCallback);
            }

            @Override
            public String getAdvanceNo() {
                return advanceNo;
            }

            @Override
            public Item getItem() {
                return item;
            }

            @Override
            public int getIndex() {
                return -1;
            }

            @Override
            public void onSubmitted(String title, String msg, Boolean requiredLogin, String btnText) {
                dialog.dismiss();
                if (StringUtils.isNotEmpty(msg)) {
                    showToast(msg);
                }
                // Booked: the button says so and the caller gets the hid (putIntentExtras).
                if (StringUtils.isEmpty(btnText) && reserveButton != null) {
                    reserveButton.setText("已成功預約");
                    reserveButton.setEnabled(false);
                }
            }
        }, this);
        dialog.show();
    }

    public AdavanceForm getAdvanceForm() {
        return advanceForm;
    }

    /**
     * A guest sent a contact form of the detail (name, sex, email, tel): the details are kept for
     * the next form (the screen's refreshAdvanceForm then fills them in).
     */
    public void applyAdvanceResult(Map<String, Object> result) {
        if (result == null) {
            return;
        }
        new MemberManager(this).saveFormData(result);
    }

    /**
     * The reservation form follows the stored reservation.
     */
    public void refreshAdvanceForm() {
        if (reserveButton != null) {
            reserveButton.setEnabled(advanceNo == null);
        }
    }

    /*
     * Searches and other pages
     */

    /**
     * Items like this one: the item's condition searched the way a feature tag's is (the
     * detail's onFilter); handleSearchResponse shows the result.
     */
    public void searchSimilar(Map<String, Object> condMap, String label) {
        trackAction(getItemTypeCode(), isSellItem() ? AnalyticsEvents.itemSimilar : AnalyticsEvents.rentItemSimilar);
        HashMap<String, Set<String>> cond = new HashMap<>();
        if (condMap != null) {
            for (Map.Entry<String, Object> e : condMap.entrySet()) {
                if (e.getValue() instanceof Set) {
                    cond.put(e.getKey(), (Set<String>) e.getValue());
                } else if (e.getValue() instanceof List) {
                    cond.put(e.getKey(), new java.util.LinkedHashSet<String>((List<String>) e.getValue()));
                } else if (e.getValue() != null) {
                    cond.put(e.getKey(), new java.util.LinkedHashSet<String>(Collections.singletonList(String.valueOf(e.getValue()))));
                }
            }
        }
        LOG.debug("similar search from {}", label);
        ItemSearchCondition condition = new SrchMgr(this).createCondition(getItemTypeCode(), cond);
        Map<String, Object> state = new HashMap<>();
        state.put("itemSearchCondition", condition);
        state.put("cond", new Gson().toJson(cond));
        showProgress();
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleSearchResponse(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                onDetailRequestError(response);
            }
        }, isSellItem() ? "sellItem.search.recom" : "rentItem.search.new", condition, state).execute();
    }

    public void startSearch(Intent intent, IActivityInfoProvider provider) {
        startActivityWithInfo(intent, provider);
    }

    /**
     * A recommended item's detail.
     */
    public void openRecommendItem(View v, Item recommended) {
        if (recommended == null) {
            return;
        }
        Intent intent = createLaunchBuilder(this, StringUtils.defaultIfEmpty(recommended.getObjind(), getItemTypeCode()))
                .setHid(recommended.getHid())
                .setFrom(recommended.getFromType(), recommended.getFromId())
                .build();
        startActivityWithInfo(intent, this);
    }

    /**
     * The places around the item on a map.
     */
    public void openNearMap() {
        if (environmentInfo == null || item == null) {
            return;
        }
        Intent intent = new Intent(this, ItemNearLsMapActivity.class);
        intent.putExtra("objind", getItemTypeCode());
        intent.putExtra("name", item.getHname());
        intent.putExtra("hid", String.valueOf(item.getHid()));
        intent.putExtra("lat", String.valueOf(item.getLat()));
        intent.putExtra("lng", String.valueOf(item.getLng()));
        intent.putExtra("environmentInfo", environmentInfo);
        startActivity(intent);
    }

    /**
     * The item's text and link go to the share sheet; the server counts the share.
     */
    public void shareItem(ActivityAdapter.ShareFrom from) {
        if (item == null) {
            return;
        }
        Map<String, String> query = new HashMap<>();
        query.put("ehid", item.geteHid());
        String url = getUrl(isSellItem() ? "sell_item/info" : "rent_item/info", query);
        new AppTrackManager(this).sendItemShareReceipt(item.getHid(), item.getFromType(), item.getFromId());
        activityAdapter.shareText(String.format("%s\n%s", item.getHname(), url), from);
    }

    public final View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openNearMap();
        }
    };

    /**
     * A feature tag searches for items with that tag.
     */
    public final View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = v instanceof TextView ? String.valueOf(((TextView) v).getText()).replaceFirst("^#", "") : null;
            if (StringUtils.isEmpty(tag)) {
                return;
            }
            Map<String, Object> cond = new HashMap<>();
            cond.put("keyword", tag);
            searchSimilar(cond, "item_tag");
        }
    };

    /**
     * The report form (ReportFormView: the item's reasons, a note, name and mobile), sent as
     * item.inform.add.
     */
    public final View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (item == null) {
                return;
            }
            final Item reported = item;
            final AlertDialog[] dialog = new AlertDialog[1];
            ReportFormView form = new ReportFormView(ItemDetailActivity.this, new ReportFormView.ReportFormListener() {
                @Override
                public Map<String, String> getReasons() {
                    return reported.getListInformReason();
                }

                @Override
                public boolean isMemberLoggedIn() {
                    return getCurrentMember() != null;
                }

                @Override
                public String getName() {
                    return getCurrentMember() == null ? null : getCurrentMember().getFullname();
                }

                @Override
                public String getPhone() {
                    return getCurrentMember() == null ? null : getCurrentMember().getTel2();
                }

                @Override
                public void onLinkClick(String url) {
                    openUrlWithTitle(null, url, true, "檢舉");
                }

                @Override
                public void onSubmit(String reasonId, String content, String name, String phone) {
                    dialog[0].dismiss();
                    showProgress();
                    new InquiryManager(ItemDetailActivity.this).submitReport(reported.getHid(), reasonId, content, name,
                            phone, reported.getFromType(), reported.getFromId(), new InquiryManager.ReportCallback() {
                                @Override
                                public void onReportResult(String errorMessage) {
                                    dismissProgress();
                                    showToast(errorMessage == null ? "感謝您的檢舉，我們將盡快處理"
                                            : getString(R.string.msg_network_error));
                                }
                            });
                }

                @Override
                public void onCancel() {
                    dialog[0].dismiss();
                }
            });
            dialog[0] = new AlertDialog.Builder(ItemDetailActivity.this).setView(form).create();
            dialog[0].show();
        }
    };

    public void onReportClick(View view) {
        reportClickListener.onClick(view);
    }

    /**
     * The question shown with an image request.
     */
    public String getImageAskHint() {
        return isLandItem() ? "想了解土地位置嗎？請聯絡人提供地籍圖" : "想看更多格局嗎？請聯絡人提供格局圖";
    }

    public boolean isQuestionEnabled() {
        return contact != null && !isOwnItem();
    }

    /**
     * An image was asked for; screens show their question dialog.
     */
    public void askForImage(String message, Runnable runnable) {
        trackAction(getItemTypeCode(), "ask_image");
    }

    /**
     * The agent's actions on the item.
     */
    public void showPublMenu() {
        if (item == null) {
            return;
        }
        // A closed or taken-off item can be opened again (its web page, ItemOpenActivity).
        final boolean openable = item.isOpenable();
        String[] actions = openable ? new String[]{"編輯物件", "成效追蹤", "開啟物件"} : new String[]{"編輯物件", "成效追蹤"};
        new AlertDialog.Builder(this)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (which == 2) {
                            openItemOpenPage();
                            return;
                        }
                        if (which == 0 && getIntent().getIntExtra("isApiType", -1) == 1) {
                            // A listing forwarded from a partner's system: only its remark and photos are edited here.
                            Member member = getCurrentMember();
                            intent = new Intent(ItemDetailActivity.this, PostApi2Activity.class);
                            intent.putExtra("objind", getItemTypeCode());
                            intent.putExtra("uid", member == null ? null : String.valueOf(member.getId()));
                            intent.putExtra("hid", String.valueOf(item.getHid()));
                        } else if (which == 0) {
                            // The wizard loads the listing to edit by the member's uid and its hid.
                            Member member = getCurrentMember();
                            intent = new Intent(ItemDetailActivity.this, Post2Activity.class);
                            intent.putExtra("objind", getItemTypeCode());
                            intent.putExtra("uid", member == null ? null : String.valueOf(member.getId()));
                            intent.putExtra("hid", String.valueOf(item.getHid()));
                        } else {
                            intent = new Intent(ItemDetailActivity.this, ItemEffectActivity.class);
                            intent.putExtra("objind", getItemTypeCode());
                        }
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * The page that opens a sold ("S", 已成交) or closed (關閉中) item again, signed in.
     */
    public void openItemOpenPage() {
        Map<String, String> query = new HashMap<>();
        query.put("ehid", String.valueOf(item.getHid()));
        query.put("objind", getItemTypeCode());
        Intent intent = new Intent(this, ItemOpenActivity.class);
        intent.putExtra("loc", getUrlWithParams(getUrl("item/status", query), null));
        intent.putExtra("obj", getItemTypeCode());
        intent.putExtra("status", item.isReturnable() ? "S" : "C");
        startActivity(intent);
    }

    /**
     * The agent's item loaded: the list it came from reloads on return.
     */
    public void loadPublItem() {
        setResult(Activity.RESULT_OK, new Intent().putExtra("reload", true));
    }

    /**
     * A popup the screen shows is closed; screens with one override this.
     */
    public void dismissPopup() {
        LOG.trace("no popup");
    }

    @Override
    public void onPause() {
        dismissPopup();
        super.onPause();
    }

    /**
     * Badges follow a push that was opened here.
     */
    public void refreshNotifications() {
        new InfoManager(this).sendBadgeBroadcasts();
    }

    public Map<String, Object> getTrackingParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        if (item != null && item.getGaDataLayer4CallToAction() != null) {
            params.putAll(item.getGaDataLayer4CallToAction());
        }
        params.putAll(getMemberTrackingParams());
        return params;
    }

    /*
     * Favourites
     */

    /**
     * Adds the shown item to the favourites.
     */
    public void addFavorite() {
        final Item current = item;
        if (current == null) {
            return;
        }
        addFavorite(String.valueOf(current.getHid()), current.getFromId(), current.getFromType(), new FavMgr.FavCallback() {
            @Override
            public void onAdded(String hid, String fromId, String fromType, String msg) {
                if (StringUtils.isNotEmpty(msg)) {
                    showToast(msg);
                    return;
                }
                favoriteObserver.onChanged(current.getHid(), true);
                onFavoriteAdded();
                showToast(getString(R.string.info_watchlist_add));
            }

            @Override
            public void onAddedAt(int communityId, String fromId, String fromType, String communityName, boolean isFav,
                    String msg) {
                LOG.debug("community {} favourite: {}", communityId, isFav);
            }
        });
    }

    /**
     * A favourite change of an item: remembered for the caller's result, told to the other screens
     * and to this one.
     */
    public class FavoriteObserver {
        public void onChanged(long hidValue, boolean favorite) {
            favoriteChanged = true;
            new LocalMessageManager(ItemDetailActivity.this).sendFavBroadcast(hidValue, favorite, getItemTypeCode());
            onFavoriteChanged(hidValue, favorite);
        }
    }

    public final FavoriteObserver favoriteObserver = new FavoriteObserver();

    /**
     * Tells an item's known favourite state to an observer.
     */
    public class FavoriteHelper {
        public void sync(Item item, FavoriteObserver observer) {
            if (item != null && item.getHid() != null) {
                observer.onChanged(item.getHid(), item.isFavorite());
            }
        }
    }

    public FavoriteHelper getFavoriteHelper() {
        return new FavoriteHelper();
    }

    public void onFavoriteAdded() {
        if (item != null) {
            item.setFavorite(true);
        }
    }

    public void onFavoriteRemoved() {
        if (item != null) {
            item.setFavorite(false);
        }
    }

    public void onFavoriteChanged(long hidValue, boolean favorite) {
        if (item != null && item.getHid() != null && item.getHid() == hidValue) {
            item.setFavorite(favorite);
        }
    }

    /**
     * Favourites need a member: the refusal is counted, then the login is asked for.
     */
    public void promptFavoriteLogin(String title, String message, String objind, String hid, Boolean track) {
        if (Boolean.TRUE.equals(track)) {
            setPreference(objind, "R".equals(objind) ? AnalyticsEvents.rentItemFavoriteLoginReject
                    : AnalyticsEvents.sellItemFavoriteLoginReject);
        }
        askLogin(title, message);
    }

    /**
     * Chat needs a member: the refusal is counted, then the login is asked for.
     */
    public void promptChatLogin(String title, String message, String objind, String hid, String extra, Boolean track) {
        if (Boolean.TRUE.equals(track)) {
            setPreference(objind, "R".equals(objind) ? AnalyticsEvents.rentItemChatLoginReject
                    : AnalyticsEvents.sellItemChatLoginReject);
        }
        askLogin(title, message);
    }

    /*
     * Analytics of the detail
     */

    public class LoginTracker {
        public void onLogin() {
            trackAction(getItemTypeCode(), "quick_login");
        }
    }

    public final LoginTracker loginTracker = new LoginTracker();

    public class ChatTracker {
        public void trackChat() {
            trackAction(getItemTypeCode(), AnalyticsEvents.itemChat);
        }

        public void trackLine() {
            trackAction(getItemTypeCode(), AnalyticsEvents.itemLine);
        }
    }

    public final ChatTracker chatTracker = new ChatTracker();

    /**
     * A detail event: category is the item type, with action, label and value.
     */
    public void trackEvent(String objind, String action, String label, long value) {
        dispatchTracker(createEventBuilder(isSellItem() ? AnalyticsEvents.sellItemDetail : AnalyticsEvents.rentItemDetail)
                .setLabels(objind, action, label, String.valueOf(value))
                .putAll(getTrackingParams()));
    }

    public void trackAction(String objind, String eventName) {
        setPreference(objind, eventName);
    }

    /**
     * The item's detail was viewed.
     */
    public void trackContentView(String ehid, String name, String city, String area, int price) {
        dispatchTracker(createEventBuilder("view_item")
                .putString("item_id", ehid)
                .putString("item_name", name)
                .putString("city", city)
                .putString("area", area)
                .putString("price", String.valueOf(price)));
    }

    /**
     * Recommended items were shown.
     */
    public void trackImpressions(List<Item> items, String listKey) {
        trackItemList(1, items == null ? 0 : items.size(), items, listKey);
    }

    public void trackRecommendClick(Item item, String listKey, int position, int pageSize) {
        trackItemView(item, listKey, position, pageSize);
    }

    /**
     * A consult link was tapped.
     */
    public void requestConsult(Item item, String fromType, String pageName, String type, int position, int pageSize,
            boolean isSell) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaCallToAction)
                .setLabels(pageName, type, fromType, null)
                .putString("item_id", item == null ? null : String.valueOf(item.getHid()))
                .putString("index", String.valueOf(position)));
    }

    /**
     * A consult question was sent.
     */
    public void submitConsult(String text, Item item, String fromType, String pageName, String type, String label,
            int position, int pageSize, boolean isSell) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaCallToAction)
                .setLabels(pageName, type, label, fromType)
                .putString("item_id", item == null ? null : String.valueOf(item.getHid()))
                .putString("question", text));
    }

    /*
     * Views of the detail
     */

    public void initViews() {
        reserveButton = (Button) findViewById(R.id.btn_reserve_submit);
        // The reservation block's button opens the booking form.
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvanceForm();
            }
        });
        View bar = findViewById(R.id.contact_button_bar);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * The section tabs above the detail (詳細 / 特色 / 周邊 / 社區 / 實價), hidden until a detail is
     * bound.
     */
    public void initTabs() {
        View scroll = findViewById(R.id.detail_scroll);
        sectionTabs = new SectionTabs(this);
        if (scroll != null && scroll.getParent() instanceof ViewGroup) {
            ((ViewGroup) scroll.getParent()).addView(sectionTabs.barView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44F)));
        }
        sectionTabs.setShown(false);
    }

    /**
     * The item's photos, at the top of the detail.
     */
    public void initPager() {
        View container = findViewById(R.id.item_detail_container);
        imagePager = new ViewPager(this);
        imagePager.setId(newViewId());
        if (container != null && container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).addView(imagePager, 0,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(240F)));
        }
    }

    public void initBottomBar() {
        View call = findViewById(R.id.btn_contact_call);
        if (call != null) {
            call.setEnabled(true);
        }
    }

    /**
     * The contact bar slides up; its state is followed for the section tabs.
     */
    public void initMapPanel() {
        SlidingUpPanelLayout panel = findViewById(R.id.sliding_panel);
        if (panel == null) {
            return;
        }
        panelState = panel.getPanelState();
        panel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panelView, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panelView, SlidingUpPanelLayout.PanelState previousState,
                    SlidingUpPanelLayout.PanelState newState) {
                panelState = newState;
            }
        });
    }

    /**
     * A short screen (under 600 dp high) leaves out the section tab header.
     */
    public boolean isCompactMode() {
        float dp = getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density;
        return dp < 600F;
    }

    public boolean isPanelLocked() {
        SlidingUpPanelLayout panel = findViewById(R.id.sliding_panel);
        return panel == null || !panel.isTouchEnabled();
    }

    /**
     * The item's photo URLs.
     */
    public List<String> getImageUrls() {
        if (item == null || item.getImages() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(item.getImages()));
    }

    /**
     * The photo pager shows urls (no photos hides it), and the item's video follows.
     */
    public void updatePagerState(final List<String> urls) {
        if (imagePager == null) {
            return;
        }
        imagePager.setVisibility(urls == null || urls.isEmpty() ? View.GONE : View.VISIBLE);
        imagePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls == null ? 0 : urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ItemDetailActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(urls.get(position), image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setupVideo();
    }

    /**
     * The item's YouTube video, under the photos: the player view, and the manager that loads the
     * video's id into it once the player is ready. A new item replaces both.
     */
    public YouTubePlayerView videoView;
    public YouTubePlayerManager videoPlayer;

    public void setupVideo() {
        if (videoView != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
            videoView.release();
            videoView = null;
        }
        String videoId = item == null ? null : item.getYoutube();
        if (StringUtils.isEmpty(videoId) || imagePager == null || !(imagePager.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) imagePager.getParent();
        videoView = new YouTubePlayerView(this);
        videoView.setEnableAutomaticInitialization(false);
        parent.addView(videoView, parent.indexOfChild(imagePager) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        videoPlayer = new YouTubePlayerManager();
        videoPlayer.initialize(videoView, videoId, getLifecycle(), new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View fullscreenView, Function0<Unit> exitFullscreen) {
                LOG.debug("video fullscreen");
            }

            @Override
            public void onExitFullscreen() {
                LOG.debug("video fullscreen closed");
            }
        }, false);
    }

    /**
     * Scrolls so that view is at the top of the scroll view.
     */
    public void scrollToView(ScrollView scrollView, View view) {
        if (scrollView == null || view == null) {
            return;
        }
        scrollView.smoothScrollTo(0, Math.max(0, getScrollOffset(scrollView, view)));
    }

    /**
     * The top of view within the scroll view's content; 0 for a view outside it.
     */
    public int getScrollOffset(ScrollView scrollView, View view) {
        int top = 0;
        View v = view;
        while (v != null && v != scrollView) {
            top += v.getTop();
            if (!(v.getParent() instanceof View)) {
                return 0;
            }
            v = (View) v.getParent();
        }
        return v == scrollView ? top : 0;
    }

    /**
     * One tab of the section bar.
     */
    public static class SectionTab {
        public final Button button;
        public boolean available = true;

        public SectionTab(Context context, String label) {
            button = new Button(context);
            button.setText(label);
            button.setAllCaps(false);
            button.setBackgroundColor(Color.WHITE);
        }

        public void setAvailable(boolean available) {
            this.available = available;
            button.setVisibility(available ? View.VISIBLE : View.GONE);
        }

        public void setActive(boolean active) {
            button.setTextColor(active ? Color.parseColor("#FE7021") : Color.parseColor("#666666"));
        }
    }

    /**
     * The bar of section tabs of the detail.
     */
    public static class SectionTabs {
        public final LinearLayout barView;
        public final SectionTab detailTab;
        public final SectionTab featureTab;
        public final SectionTab nearbyTab;
        public final SectionTab communityTab;
        public final SectionTab realPriceTab;

        public SectionTabs(Context context) {
            barView = new LinearLayout(context);
            barView.setOrientation(LinearLayout.HORIZONTAL);
            barView.setGravity(Gravity.CENTER_VERTICAL);
            barView.setBackgroundColor(Color.WHITE);
            detailTab = add(context, "詳細");
            featureTab = add(context, "特色");
            nearbyTab = add(context, "周邊");
            communityTab = add(context, "社區");
            realPriceTab = add(context, "實價");
            // The nearby tab opens the bar's own click, which scrolls to the nearby section.
            nearbyTab.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    barView.performClick();
                }
            });
        }

        public SectionTab add(Context context, String label) {
            SectionTab tab = new SectionTab(context, label);
            barView.addView(tab.button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
            return tab;
        }

        public void setShown(boolean shown) {
            barView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
