/*
 * Hosts the app's main screen: four tabs on a pager whose swiping is turned off, plus a left and a
 * right SlidingMenu. Navigation requests reach it in three ways: through navigateTo, through an
 * IIntentInfo stored under the "backToMainPageOpen" extra, and through activity results routed by
 * request code. Requests for the fav tab can be parked in pendingAction; onTabChanged consumes
 * them when that tab is selected. onCreate fixes the setup order: tab controller, tabs, menus,
 * saved-account login, routing of the launch intent, and registration of the local message
 * receivers. Back presses go to the home tab first, and from there to a leave dialog.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.acmn.widget.ViewPagerFixed;
import com.zennotia.mobile.activity.fragment.BaseFragment;
import com.zennotia.mobile.activity.fragment.FavFragmentView;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.activity.fragment.MoreFragment;
import com.zennotia.mobile.activity.fragment.SearchHistoryFragment;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.SideMenu;
import com.zennotia.mobile.ui.TabPagerController;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import androidx.core.app.NotificationManagerCompat;
import org.apache.commons.lang3.StringUtils;
import com.google.gson.reflect.TypeToken;
import app.browser.ViewUtils;

public class MainPageActivity extends TypedActivity implements
        ActivityAdapter.NavigationListener,
        TabPagerController.TabChangeListener,
        ActivityAdapter.StateListener {
    /**
     * Set in onCreate only when the launch intent carries a true "firstInstall" extra.
     * resolveInstallCode does nothing while this is false.
     */
    public boolean firstInstallFlag;
    /**
     * Set once a saved-data login shows verified SMS, so openSlidingMenu can toggle without
     * logging in again. onStop clears it, so the check runs again after every stop.
     */
    public boolean menuSmsVerified;
    /**
     * Built at the end of onCreate. It stays null when onCreate returns early for a redirect URL
     * or a login intent, which is why onDestroy checks it for null.
     */
    public LocalMessageManager deepLinkRouter;
    /**
     * At most one parked request at a time. navigateTo writes it for favls, and onTabChanged reads
     * and clears it when the fav tab is selected.
     */
    public PendingAction pendingAction;

    /**
     * Kept so showLeaveDialog can avoid opening a second dialog while one is still showing.
     */
    public androidx.appcompat.app.AlertDialog leaveDialog;
    /**
     * Null until onCreate creates it. selectTab and FavRefreshCallback both check for null before
     * using it.
     */
    public TabPagerController tabController;
    public SlidingMenu leftMenu;
    public SlidingMenu rightMenu;

    public final Handler handler = new Handler();
    /**
     * Delay before a "backToMainPageOpen" request is acted on. It applies both when onCreate
     * handles the request directly and when onNewIntent schedules consumePendingIntent.
     */
    public final int defaultDelayMs = 500;

    /**
     * Holds the AppFunc and raw params of a parked request. toString lists the fields by
     * reflection for log output.
     */
    public class PendingAction {
        public AppFunc function;
        public Map params;

        @Override
        public String toString () {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    /**
     * Immutable carrier for a subscribe-condition push. It travels as the Serializable
     * "backToMainPageOpen" extra, and handleBackToMainPageExtra turns it into an IntelActivity
     * intent on main tab 1.
     */
    public static final class SubscribeConditionPushIntentInfo implements IIntentInfo {
        private static final long serialVersionUID = 2L;
        private final String conditionId;
        private final String ehid;
        private final String msgId;
        private final int msgType;
        private final String fromType;

        public SubscribeConditionPushIntentInfo (String conditionId, String ehid, String msgId, int msgType, String fromType) {
            this.conditionId = conditionId;
            this.ehid = ehid;
            this.msgId = msgId;
            this.msgType = msgType;
            this.fromType = fromType;
        }

        public String getConditionId () {
            return conditionId;
        }

        public String getEhid () {
            return ehid;
        }

        public String getFromType () {
            return fromType;
        }

        public String getMsgId () {
            return msgId;
        }

        public int getMsgType () {
            return msgType;
        }
    }

    /**
     * Forwards the intent to each BaseFragment in the list for which getUserVisibleHint() holds. A null entry ends
     * the walk, so fragments after it are not reached.
     */
    @Override
    public void onIntentReceived (Intent intent) {
        LOG.trace("onNotifViewStateUpdate callback");
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f == null) {
                LOG.trace("fragment not found");
                return;
            }
            if (f.getUserVisibleHint()) {
                LOG.trace(String.format("tag: %s is visible", f.getTag()));
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).onNewIntent(intent);
                }
            }
        }
    }

    /**
     * Dispatches on the action string. Only favls, home, mapsearch and the four sell/rent item and
     * chatroom actions do anything. Any other action, and most of these actions when params are
     * null or lack required keys, fall through and return without effect.
     */
    @Override
    public void navigateTo (String action, final Map params) {
        // 用來例外處理Fav_LS將Tab指定到我的最愛的Activity
        boolean sysIsSatisfied = action.equals("favls"); /* 最愛智選 */
        boolean homeIsSatisfied = action.equals("home"); /* 我的首頁 */
        boolean buyItemIsSatisfied = AppFunc.sellItemdetail.name().equals(action); /* 住宅買賣 */
        boolean buyChatroomIsSatisfied = AppFunc.sellItemdetailChatRoom.name().equals(action); /* 住宅買賣 */
        boolean rentChatroomIsSatisfied = AppFunc.rentItemdetailChatRoom.name().equals(action); /* 住宅出租 */
        boolean rentItemIsSatisfied = AppFunc.rentItemdetail.name().equals(action); /* 住宅出租 */
        boolean mapIsSatisfied = AppFunc.mapsearch.name().equals(action); /* 開啟地圖找屋 */

        // favls with null params falls through and nothing happens.
        if (sysIsSatisfied) {
            if (null != params) {
                String act = (String) params.get("act");

                // True when a member is signed in and the request is not valid. The fav sub-tab is
                // then opened directly; otherwise the request is parked for onTabChanged.
                boolean pdnWhenNoFav = isSignedIn() && !isValidRequest(params);
                Fragment favFragment = tabController.getFragment(1);

                // The fav tab is index 1 in setupTabs. If that fragment is not a FavFragmentView,
                // the request is dropped.
                if (!(favFragment instanceof FavFragmentView)) {
                    return;
                }

                // The parked request is cleared first, so onTabChanged does not replay or log an
                // older one when selectFavTab fires. After 500 ms the fragment opens the sub-tab
                // named by act, and its completion callback selects the fav tab again.
                if (pdnWhenNoFav) {
                    clearPendingAction();
                    selectFavTab();

                    new Handler().postDelayed(() -> {
                        ((FavFragmentView) favFragment).openTabByWvAct(act, false, () -> {
                            selectFavTab();
                        });
                    }, 500);
                } else {
                    // Parked here; onTabChanged handles it as soon as selectFavTab switches to
                    // "fav".
                    setPendingAction(AppFunc.favls, params);
                    selectFavTab();
                }
                return;
            }
        } else if (homeIsSatisfied) {
            // A valid home request is only tracked through trackMap. An invalid one falls through
            // and does nothing.
            if (isValidRequest(params)) {
                trackMap(params);
                return;
            }
        } else if (buyItemIsSatisfied || rentItemIsSatisfied || buyChatroomIsSatisfied || rentChatroomIsSatisfied) {
            if (null != params) {
                // All four item and chatroom actions need an "ehid" entry; without it they do
                // nothing.
                if (params.containsKey("ehid")) {
                    String ehid = (String) params.get("ehid");
                    TypedActivity wv = this.getSelf();
                    ItemDetailActivity.LaunchBuilder bdr;
                    Intent navi;

                    // A valid request is tracked under the AppFunc named by action instead of
                    // opening the detail screen.
                    if (isValidRequest(params)) {
                        trackWithFunc(params, AppFunc.getByName(action));
                        return;
                    }

                    // Chatroom actions use the chatroom Func, with "S" for the sell action and "R"
                    // for the rent action. For example, rentItemdetailChatRoom with ehid "E1"
                    // builds an "R" chatroom intent for E1. Plain item actions use the same
                    // letters with no Func.
                    if (buyChatroomIsSatisfied || rentChatroomIsSatisfied) {
                        if (buyChatroomIsSatisfied) {
                            bdr = ItemDetailActivity.createLaunchBuilderWithFunc(wv, "S", ItemDetailActivity.Func.chatroom);
                        } else {
                            bdr = ItemDetailActivity.createLaunchBuilderWithFunc(wv, "R", ItemDetailActivity.Func.chatroom);
                        }

                        navi = bdr.withEhid(ehid).build();
                    } else if (buyItemIsSatisfied || rentItemIsSatisfied) {
                        if (buyItemIsSatisfied) {
                            bdr = ItemDetailActivity.createLaunchBuilder(wv, "S");
                            navi = bdr.withEhid(ehid).build();
                        } else {
                            bdr = ItemDetailActivity.createLaunchBuilder(wv, "R");
                            navi = bdr.withEhid(ehid).build();
                        }
                    } else {
                        navi = null;
                    }

                    if (navi == null) {
                        throw new RuntimeException("錯誤，未實作");
                    }

                    // navi is assigned on every path above, so it is effectively final and the
                    // Runnable can capture it. The detail screen starts 2000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            startActivity(navi);
                        }
                    }, 2000);
                    return;
                }
            }
        } else if (mapIsSatisfied) {
            // mapsearch ignores params and opens the map search screen straight away.
            Intent naviMap = ItemMapSearchActivity.newDefaultIntent(getContext(), true);
            startActivity(naviMap);
            return;
        }
    }

    public final void clearPendingAction () {
        this.pendingAction = null;
    }

    public void selectHomeTab () {
        this.selectTab(0);
    }

    /**
     * Returns true as soon as a non-null IIntentInfo is found and scheduled; the navigation itself
     * happens defaultDelayMs later. The extra is read from getIntent(), which is why onNewIntent
     * calls setIntent before this method runs.
     */
    public final boolean handleBackToMainPageExtra () {
        Bundle extra = this.getIntent().getExtras();
        // false when there are no extras or no "backToMainPageOpen" key. onCreate then goes on to
        // the redirect URL and login checks.
        if (extra == null || !extra.containsKey("backToMainPageOpen")) {
            return false;
        }
        IIntentInfo intent = (IIntentInfo) extra.getSerializable("backToMainPageOpen");
        // A key present with a null value also returns false.
        if (intent != null) {
            // 先使用Handler手動加一個waiting time
            final MainPageActivity self = this;
            new Handler().postDelayed(() -> {
                // The branch is picked by the runtime type of the info. Each branch builds its own
                // intent, except the RedirectActivity branch, which only tracks the URL.
                if (intent instanceof WvActivity.IntentInfo) {
                    Intent intentWv = WvActivity.createIntentFromInfo(self.getContext(), intent);
                    self.startActivity(intentWv);
                } else if (intent instanceof PushWvActivity.IntentInfo) {
                    // PushWvActivity hands its page here while no member is signed in: the login
                    // comes first, or the two screens would hand the page back and forth.
                    if (!self.isSignedIn()) {
                        self.askLogin(null, null);
                        return;
                    }
                    Intent intentWv = PushWvActivity.createIntent(self.getContext(), intent);
                    self.startActivity(intentWv);
                } else if (intent instanceof RedirectActivity.IntentInfo) {
                    self.trackPageName(((RedirectActivity.IntentInfo) intent).getUrl());
                } else if (intent instanceof IntelActivity.IntentInfo) {
                    /* 打開智慧推薦畫面 */
                    Intent sysIntent = new Intent(self, IntelActivity.class);
                    sysIntent.putExtra("intel_main_tab_index", ((IntelActivity.IntentInfo) intent).getMainTabIndex());
                    self.startActivity(sysIntent);
                } else if (intent instanceof SubscribeConditionPushIntentInfo) {
                    // IntelActivity always receives tab 1, nmsg_type and the condition id. msgId
                    // is added only when it is non-null, and ehid and fromType only when they are
                    // non-empty.
                    SubscribeConditionPushIntentInfo info = (SubscribeConditionPushIntentInfo) intent;

                    Intent target = new Intent(self, IntelActivity.class);
                    target.putExtra("intel_main_tab_index", 1);
                    if (info.getMsgId() != null) {
                        target.putExtra("nmsg_id", info.getMsgId());
                    }
                    target.putExtra("nmsg_type", info.getMsgType());
                    target.putExtra("push_subscribe_condition_id", info.getConditionId());
                    if (StringUtils.isNotEmpty(info.getEhid())) {
                        target.putExtra("chain_subscribe_detail_ehid", info.getEhid());
                    }

                    if (StringUtils.isNotEmpty(info.getFromType())) {
                        target.putExtra("chain_subscribe_detail_from_type", info.getFromType());
                    }

                    self.startActivity(target);
                } else if (intent instanceof PubItemListActivity.IntentInfo) {
                    // Only "overdue_onsale" and "overdue_up" open the list, both with true. Any
                    // other type, overdue or not, does nothing.
                    String type = ((PubItemListActivity.IntentInfo) intent).getOverDueType();
                    if (PubItemListActivity.IntentInfo.isOverdueType(type)) {
                        if ("overdue_onsale".equals(type)) {
                            self.openPubItemList(type, true);
                        } else if ("overdue_up".equals(type)) {
                            self.openPubItemList(type, true);
                        }
                    }
                } else {
                    // Any other IIntentInfo type throws inside the delayed Runnable, so the
                    // exception surfaces on the handler's thread, not in this method.
                    throw new RuntimeException("請確認邏輯是否都判斷到");
                }
            }, defaultDelayMs);
            // true here means the request was scheduled, not that the navigation succeeded.
            return true;
        }
        return false;
    }

    public void selectFavTab () {
        this.selectTab(1);
    }

    public View createTabItem (int label, Integer spIcon) {
        return this.buildTabView(getString(label), spIcon);
    }

    /**
     * The icon is set only when spIcon is non-null; otherwise the inflated layout's own icon
     * stays.
     */
    public View buildTabView (String label, Integer spIcon) {
        View view = LayoutInflater.from(this).inflate(2131558561, null);

        if (spIcon != null) {
            ImageView icon = view.findViewById(butterknife.R.id.icon);
            icon.setImageResource(spIcon);
        }

        TextView textView = view.findViewById(butterknife.R.id.text);
        textView.setText(label);

        return view;
    }

    public SlidingMenu getLeftMenu () {
        return this.leftMenu;
    }

    public SlidingMenu getRightMenu () {
        return this.rightMenu;
    }

    /**
     * Must run after setupTabs has added the tabs, since it reads the tab count.
     */
    public void attachTabTouchListeners () {
        final TabWidget widget = this.tabController.getTabWidget();

        // The loop starts at 1, so the home tab gets no listener. Fav, hist and more each get one.
        for (int i = 1; i < widget.getTabCount(); ++i) {
            final View launchButton = widget.getChildAt(i);

            launchButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch (View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // When lockLaunch(true) returns false, the down event is consumed and the
                        // tab never sees it.
                        if (!lockLaunch(true)) {
                            return true;
                        }
                    }

                    // Scheduled after every touch event, not only ACTION_DOWN. The tab's pressed
                    // state is cleared 100 ms later.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            v.setPressed(false);
                        }
                    }, 100);

                    // Returning false lets the tab widget process the event as usual.
                    return false;
                }
            });
        }
    }

    public final boolean isValidRequest (Map map) {
        return activityAdapter.isValidRequest(map);
    }

    /**
     * Calls toggle() directly when isMenuShowing() holds or SMS was already verified. Otherwise it first logs in
     * with saved data and calls toggle() only for a member with verified SMS.
     */
    public void openSlidingMenu () {
        if (this.leftMenu.isMenuShowing()) {
            this.leftMenu.toggle();
        } else if (this.menuSmsVerified) {
            this.leftMenu.toggle();
        } else {
            this.showProgress();
            final MemberManager man = new MemberManager(this);

            man.loginWithSavedData(new MemberManager.LoginCallback() {
                @Override
                public void onResult (Member member, String errMsg) {
                    try {
                        // An error shows a toast and the menu stays closed. A member without
                        // verified SMS is sent to SMS verification with request code 1;
                        // onActivityResult maps code 1 back to openSlidingMenu, so the check runs
                        // again when verification returns.
                        if (errMsg != null) {
                            showToast(errMsg);
                        } else if (!member.hasVerifiedSms()) {
                            openSmsVerify(member.getId(), member.getSmsVerifyUrl(), 1);
                        } else {
                            menuSmsVerified = true;
                            leftMenu.toggle();
                        }
                    } finally {
                        // The finally block dismisses the progress shown above even if toggle or
                        // openSmsVerify throws.
                        dismissProgress();
                    }
                }
            });
        }
    }

    /**
     * give tabs a chance to respond sliding menu states
     */
    public void notifyMenuState (boolean isOpen) {
        AppBaseActivity.LOG.trace("onMenuStateUpdate callback" + " - open: " + isOpen);
        // Same fragment walk as onIntentReceived, including the early return on a null entry. Each
        // visible BaseFragment receives isOpen through onSwitched.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f == null) {
                LOG.trace("fragment not found");
                return;
            }
            if (f.getUserVisibleHint()) {
                LOG.trace(String.format("tag: %s is visible", f.getTag()));
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).onSwitched(isOpen);
                }
            }
        }
    }

    /**
     * Shared by onBackPressed and onKeyDown. On any tab other than home, back switches to home;
     * only on home does it ask whether to leave.
     */
    public void handleBack () {
        if (this.tabController.getCurrentTabIndex() == 0) {
            this.showLeaveDialog();
        } else {
            this.tabController.setCurrentTab(0);
        }
    }

    /**
     * Replaces any earlier parked request.
     */
    public final void setPendingAction (AppFunc func, Map map) {
        PendingAction pendingAction = new PendingAction();
        this.pendingAction = pendingAction;
        pendingAction.function = func;
        pendingAction.params = map;
    }

    /**
     * Indices follow the order of setupTabs: 0 home, 1 fav, 2 hist, 3 more.
     */
    public void selectTab (int tab) {
        if (tabController == null) {
            LOG.trace("tabhost not found");
            return;
        }
        tabController.setCurrentTab(tab);
    }

    public void setBadgeCount (int count) {
        // The cast below holds because initSlidingMenus always creates leftMenu as a SideMenu.
        if (this.leftMenu == null) {
            return;
        }

        ((SideMenu) this.leftMenu).setQuotBadnum(count);
    }

    /**
     * The order of the tabs sets their indices, and selectHomeTab, selectFavTab and getFragment(1)
     * all depend on it. onActivityResult looks up the "home" and "hist" tags, and onTabChanged
     * compares against "fav".
     */
    public final void setupTabs () {
        tabController.addIndicatorTab("home", createTabItem(2131951873, 2131231316), HomeMenuFragment.class);
        tabController.addIndicatorTab("fav", createTabItem(2131951831, 2131231296), FavFragmentView.class);
        tabController.addIndicatorTab("hist", createTabItem(2131952288, 2131231312), SearchHistoryFragment.class);
        tabController.addIndicatorTab("more", createTabItem(2131952093, 2131231336), MoreFragment.class);
        this.attachTabTouchListeners();
    }

    /**
     * Queries the server once for member data tied to the first-install code. A failed request is
     * ignored.
     */
    @Override
    public void resolveInstallCode (String installCode) {
        if (!this.firstInstallFlag) return;

        // 以首次安裝的 installCode 查詢會員資訊
        Map map = new HashMap();
        map.put("installCode", installCode);

        // The response is read as a JSON object. It is passed on only when errMsg is empty, result
        // is true and a "member" key exists.
        ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(this.getContext()) {
            @Override
            public void onRequestFailed (ApiResponse response) {
            }

            @Override
            public void onRequestSuccess (ApiResponse response) {
                String json = response.getJsonData();
                JsonParser parser = new JsonParser();
                JsonObject copiedObject = parser.parse(json).getAsJsonObject();
                boolean foundCode = copiedObject.getAsJsonPrimitive("result").getAsBoolean();
                if (!StringUtils.isNotEmpty(copiedObject.getAsJsonPrimitive("errMsg").getAsString()) && foundCode && copiedObject.has("member")) {
                    // member is forwarded as a JSON string only when it is an object, and
                    // otherwise as null. A missing referLink becomes "" and missing params become
                    // an empty map. For example, {"result":true,"errMsg":"","member":{}} gives
                    // member "{}", referLink "" and empty params.
                    String member = copiedObject.get("member").isJsonObject() ? copiedObject.get("member").getAsJsonObject().toString() : null;
                    String referLink = copiedObject.has("referLink") ? copiedObject.getAsJsonPrimitive("referLink").getAsString() : "";
                    Map detailParams = copiedObject.has("params")
                            ? (Map) new Gson().fromJson(copiedObject.get("params"), new TypeToken<Map<String, Object>>() {
                    }.getType())
                            : new HashMap();

                    activityAdapter.applyInstallReferral(installCode, referLink, detailParams, member);
                }
            }

        }, "app.member.applink.installcode", map);
        request.execute();
    }

    /**
     * Each menu is built only once; later calls keep the existing instances.
     */
    public void initSlidingMenus () {
        // The left menu receives a MenuItemNavigator for its publish actions. Opening and closing
        // it notify the visible fragments through notifyMenuState.
        if (this.leftMenu == null) {
            SlidingMenu menu = new SideMenu(this, new MenuItemNavigator(this));
            menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose () {
                    notifyMenuState(false);
                }
            });
            menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen () {
                    notifyMenuState(true);
                }
            });

            this.leftMenu = menu;
        }

        // The right menu's actions call back into this activity: screen launches, the saveSearch
        // entries, logout and the plan entries. It is built with the signed-in state and the sales
        // identity from MemberManager.
        if (this.rightMenu == null) {
            SideMenu nextMenu = new SideMenu(this, new SideMenu.MemberActions() {
                @Override
                public boolean onBuilt () {
                    return isSignedIn();
                }

                @Override
                public void openTraining () {
                    saveSearch(getString(2131952283), true);
                }

                @Override
                public void openFaq () {
                    saveSearch(getString(2131952282), true);
                }

                @Override
                public void openOfficialInfo () {
                    Intent navi = new Intent(MainPageActivity.this, NewsActivity.class);
                    startActivity(navi);
                }

                @Override
                public void openMyRoom () {
                    Intent navi = new Intent(MainPageActivity.this, MyZennotiaActivity.class);
                    startActivity(navi);
                }

                @Override
                public void openProfile () {
                    Intent navi = new Intent(MainPageActivity.this, PrsnlNewsActivity.class);
                    startActivity(navi);
                }

                @Override
                public void logout () {
                    clearAllItems();
                }

                @Override
                public void openBuyRentPlan () {
                    resetListing();
                }

                @Override
                public void openBuySalePlan () {
                    reloadData();
                }

                @Override
                public void openCustomerBusiness () {
                    clearSearchSession();
                }

                @Override
                public boolean isBusiness () {
                    MemberManager man = new MemberManager(getContext());
                    return man.isSalesIdent();
                }
            });

            this.rightMenu = nextMenu;
        }
    }

    public void showLeaveDialog () {
        Dialog dialog = this.leaveDialog;
        // Returns early while a previous leave dialog is still on screen.
        if (dialog != null && dialog.isShowing()) return;

        androidx.appcompat.app.AlertDialog.Builder bdr = new androidx.appcompat.app.AlertDialog.Builder(this);
        bdr.setMessage("是否要離開\"安居坊\"?")
                .setNegativeButton("是的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton("再逛逛", new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.leaveDialog = bdr.show();
    }

    /**
     * Does nothing until initSlidingMenus has built the left menu.
     */
    public void refreshSlidingMenu () {
        if (this.leftMenu == null) {
            return;
        }

        ((SideMenu) this.leftMenu).resetAll();
    }

    /**
     * Sends a tracking event whose value is "on" or "off", depending on whether system
     * notifications are enabled for the app. onCreate calls it once.
     */
    public final void updateNotificationState () {
        boolean status = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        String cont = status ? "on" : "off";
        dispatchTracker(createEventBuilder("zennotia_system_notification").buildEvent(null, cont, getMemberTrackingParams()));
    }

    @Override
    public void onWindowInsetsApplied (WindowInsets insets) {
        // Assumes both menus already exist and implement ContextProvider.InsetsListener.
        super.onWindowInsetsApplied(insets);
        ((ContextProvider.InsetsListener) this.leftMenu).onApplyInsets(insets);
        ((ContextProvider.InsetsListener) this.rightMenu).onApplyInsets(insets);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started from a fragment carry the fragment's index above the low 16 bits, so
        // masking recovers the code the caller passed. For example, 0x10003 becomes 3 and is
        // routed to the "home" fragment.
        int rcode = requestCode & 0xFFFF;

        LOG.trace("requestCode: " + requestCode + ", resultCode: " + resultCode + " : mark:" + rcode);
        // 3 goes to home, 2 to hist, 6 to the first FavFragmentView, 1 to openSlidingMenu. Other
        // codes are ignored. Fragments receive the masked code.
        if (rcode == 3) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("home");

            if (f != null) {
                f.onActivityResult(rcode, resultCode, data);
            }
        } else if (rcode == 2) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("hist");

            if (f != null) {
                f.onActivityResult(rcode, resultCode, data);
            }
        } else if (rcode == 6) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof FavFragmentView) {
                    f.onActivityResult(rcode, resultCode, data);
                    break;
                }
            }
        } else if (rcode == 1) {
            this.openSlidingMenu();
        }
    }

    @Override
    public void onBackPressed () {
        this.handleBack();
    }

    /**
     * The order matters. tabController must exist before setupTabs and before the menus, and the
     * receivers are registered last, so they are skipped when an early return hands off to a
     * redirect URL or to the login screen.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        LOG.trace(">>> onCreate callback");
        super.onCreate(savedInstanceState);
        this.setContentView(2131558466);

        this.updateNotificationState();

        // Paging is turned off, so the page changes only when a tab is selected.
        ViewPagerFixed pager = findViewById(2131363655);
        pager.setPagingEnabled(false);

        tabController = new TabPagerController(this, getSupportFragmentManager(), pager);
        setupTabs();

        LOG.trace(">>>>>>>>>>>>> reinit slide menu");
        this.initSlidingMenus();

        // The saved-account login runs asynchronously, while the launch-intent routing below
        // continues.
        final MemberManager man = new MemberManager(this);
        man.loginWithSavedAccount(new MemberManager.AbstractLoginCallback() {
            @Override
            public void onLoginResult (Member member, String errMsg) {
                if (member != null) {
                    man.updateMember(member);
                }

                // A non-empty errMsg is shown only when it contains at least one character that is
                // not an ASCII letter or whitespace. For example, "timeout" is not shown, but
                // "Error 401" is. Confirming the dialog calls clearAll, and the dialog cannot be
                // cancelled.
                if (!StringUtils.isEmpty(errMsg) && errMsg.matches(".*[^A-Za-z\\s]+.*")) {
                    AlertDialog dlg = ViewUtils.createMessageDialog(MainPageActivity.this, errMsg)
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                    clearAll();
                                }
                            }).setCancelable(false)
                            .create();
                    ViewUtils.showDialog(MainPageActivity.this, dlg);
                    dlg.show();
                }
            }
        });

        Intent naviIntent = getIntent();
        Bundle bdl = naviIntent.getExtras();

        // 在MainPage中判斷是否需要跳轉SignInActivity
        if (naviIntent.hasExtra("firstInstall")) {
            // A first-install launch only sets the flag; deep-link, back-to-main and login
            // handling are skipped for this launch.
            Boolean flag = (Boolean) bdl.get("firstInstall");
            if (flag) {
                this.firstInstallFlag = true;
            }
        } else if (this.isDeepLinkEnabled()) {
            // A deep link is handled through the same delayed path as a later onNewIntent.
            onNewIntent(getIntent());
        } else if (!handleBackToMainPageExtra()) {
            // With no back-to-main request, a non-empty redirectUrl is opened instead, and
            // onCreate returns without registering the receivers.
            if (bdl != null && bdl.containsKey("redirectUrl")) {
                String redirectUrl = (String) bdl.get("redirectUrl");
                if (StringUtils.isNotEmpty(redirectUrl)) {
                    openUrlSimple(null, getUrlWithParams(redirectUrl, null), true, true);
                    return;
                }
            }

            // Otherwise, when createLoginIntent returns an intent, this activity is hidden and the
            // login screen starts. This also returns before the receivers are registered.
            Intent naviLogin = this.createLoginIntent(null);
            if (naviLogin != null) {
                this.setVisible(false);
                this.startActivity(naviLogin);
                return;
            }
        }

        // Login-state messages set resumePending, so the next onResume dismisses the dialog;
        // fav-change messages go to FavRefreshCallback.
        deepLinkRouter = new LocalMessageManager(this)
                .addHandler(new LocalMessageManager.LoginStateHandler() {
                    @Override
                    public void onMessage (Intent intent) {
                        resumePending = true;
                    }
                }).addHandler(new FavRefreshCallback(this))
                .registerReceivers();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Unregisters only when the receivers were registered, matching the early returns in
        // onCreate.
        if (this.deepLinkRouter != null) {
            this.deepLinkRouter.unregisterReceivers();
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Only the back key is handled here. Every other key returns false without calling the
        // superclass.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        this.handleBack();
        return true;
    }

    @Override
    public void onNewIntent (Intent intent) {
        LOG.trace("onNewIntent callback");
        super.onNewIntent(intent);
        // The new intent replaces the current one, so that handleBackToMainPageExtra, run after
        // defaultDelayMs, reads the new extras.
        this.setIntent(intent);

        // 先使用Handler手動加一個waiting time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                consumePendingIntent(MainPageActivity.this);
            }
        }, defaultDelayMs);
    }

    public static boolean consumePendingIntent (MainPageActivity man) {
        return man.handleBackToMainPageExtra();
    }

    /**
     * The counterpart of handleBackToMainPageExtra: the info is stored as a Serializable under the
     * key that method reads.
     */
    public static Intent createBackToMainIntent (Context context, IIntentInfo intentInfo) {
        Intent intent = new Intent(context, MainPageActivity.class);
        intent.putExtra("backToMainPageOpen", intentInfo);

        return intent;
    }

    public static Intent createFirstInstallIntent (Context context, Boolean firstInstall) {
        Intent intent = new Intent(context, MainPageActivity.class);
        // The extra is added only for TRUE. With null or false, onCreate takes the deep-link,
        // back-to-main and login branches instead.
        if (firstInstall != null && firstInstall) {
            intent.putExtra("firstInstall", firstInstall.booleanValue());
        }

        return intent;
    }

    /**
     * Set by the login-state handler registered in onCreate, and through setResumePending, which
     * returns the value it assigns.
     */
    public boolean resumePending;

    public static boolean setResumePending (MainPageActivity man, boolean newVal) {
        return man.resumePending = newVal;
    }

    @Override
    public void onResume () {
        super.onResume();

        // While the flag is set, every resume dismisses the dialog.
        if (this.resumePending) {
            this.dismissDialog(true);
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        // Forces openSlidingMenu to check the member's SMS again the next time it runs.
        this.menuSmsVerified = false;
    }

    @Override
    public boolean onTabChanged (String tabId) {
        // Only the fav tab is checked; every other tab id returns true.
        if (tabId.equals("fav")) {
            Map paramsToPass = null;
            // A parked favls request is taken and cleared here, so it is handled at most once. A
            // valid one is logged and the method returns false.
            if (this.pendingAction != null && this.pendingAction.function == AppFunc.favls) {
                paramsToPass = this.pendingAction.params;
                clearPendingAction();

                // An invalid parked request falls through to the sign-in check, with its params
                // still kept in paramsToPass for the log below.
                if (this.isValidRequest(paramsToPass)) {
                    logEvent(getString(2131951828), getString(2131951827), paramsToPass);
                    return false;
                }
            }

            // The fav tab is also held back while no member is signed in.
            if (!isSignedIn()) {
                logEvent(getString(2131951828), getString(2131951827), paramsToPass);
                return false;
            }
        }

        /* not overriding tab change event */
        return true;
    }

    /**
     * No action is taken on state changes.
     */
    @Override
    public void onStateChanged () {
    }
}
