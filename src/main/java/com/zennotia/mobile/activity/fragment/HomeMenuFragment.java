/*
 * Builds and runs the main page's menu screen: a scrollable grid of icon buttons, a bottom banner
 * with a divider, and head, right and menu-button icons in the header, all of which must sit
 * inside a MainPageActivity host. onCreateView inflates the view once and caches it, and
 * buildLayout and buildMenuButtons then fill it. The member's identity decides which buttons
 * appear and which header icons show. Each time the fragment resumes, refreshBadges and
 * refreshBanner update badge counts and the banner; onPause clears the badges again.
 * publishListing sends a member through login or SMS verification, and onActivityResult finishes
 * that flow by reloading the member.
 */
package com.zennotia.mobile.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatListActivity2;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MyZennotiaActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MapEventManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.BadgeLayout;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.browser.BadgeAnimator;
import app.browser.ViewUtils;

import org.apache.commons.lang3.StringUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class HomeMenuFragment extends BaseFragment {
    public static final Integer defaultTabIndex = 2;
    public Context appContext;
    /**
     * Holds the confirm dialog currently on screen, if any, so showConfirmDialog can dismiss it
     * before opening another.
     */
    public AlertDialog dialog;
    /**
     * Set by the first removeFragmentRef call, so the superclass version runs at most once per
     * fragment instance.
     */
    public boolean initialized;
    public BadgeLayout chat_badge;
    public final Logger log3 = LoggerFactory.getLogger(HomeMenuFragment.class);
    public View contentView;
    /**
     * Pulses the menu button's parent while updateBadge shows a badge; releaseBadges stops it when
     * the fragment pauses.
     */
    public BadgeAnimator badgeAnimator = new BadgeAnimator();
    public com.balysv.materialmenu.MaterialMenu menuDrawable;
    public ImageView menuButton;
    public LinearLayout scrollContent;
    public ImageView bannerImage;
    public SlidingMenu leftMenu;
    public SlidingMenu rightMenu;
    public View rootView;
    /**
     * When true, onCreateView calls resetPunchState to decide which of head, right and the menu
     * button are visible.
     */
    public boolean showPunchOnCreate = true;
    /**
     * req_badge, chat_badge and host_badge are assigned only in buildMenuButtons and stay null
     * until the view is built, which is why refreshBadges and releaseBadges null-check each one.
     */
    public BadgeLayout req_badge;
    public BadgeLayout host_badge;
    public BadgeLayout fol_badge;
    public ImageView head;
    public ImageView right;
    /**
     * Thin gradient strip placed above the banner; refreshBanner shows and hides it together with
     * bannerImage.
     */
    public View line;

    /**
     * Builds a top-to-bottom gradient that fades from fully transparent to a faint translucent
     * grey, or from grey to transparent when reverse is true. Shape 0 is
     * GradientDrawable.RECTANGLE. It reads appContext, so it only works after onCreate has run.
     */
    public View createDivider(boolean reverse) {
        View view = new View(this.appContext);
        int[] colors = {Color.parseColor("#00000000"), Color.parseColor("#32ACACAC")};
        if (reverse) {
            colors = new int[]{Color.parseColor("#32ACACAC"), Color.parseColor("#00000000")};
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setShape(0);
        ViewUtils.setBackgroundDrawable(view, drawable);
        return view;
    }

    public boolean hasSavedSearch() {
        // Asks a new SrchMgr built on the host activity; the buy button uses the answer to choose
        // between opening the sale search and showing a message.
        return new SrchMgr(getActivity()).hasSearchOptions();
    }

    /**
     * Each of these identity checks builds a new MemberManager on the host activity.
     * buildMenuButtons uses them to pick the button set and the request button's label.
     */
    public boolean isPropertyAgent() {
        MemberManager memberManager = new MemberManager(getActivity());
        return memberManager.isSalesIdent();
    }

    public boolean isReservationUser() {
        MemberManager memberManager = new MemberManager(getActivity());
        return memberManager.isPublishable();
    }

    public boolean isSellerOnly() {
        MemberManager memberManager = new MemberManager(getActivity());
        return memberManager.isGenericMember();
    }

    @Override
    public void onDestroy() {
        log3.debug(">>>>>>>>> onDestory callback");
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        refreshBadges();
    }

    @Override
    public void onPause() {
        log3.debug("onPause callback");
        super.onPause();
        // Badge flags and the menu-button animation are cleared when the fragment leaves the
        // foreground; onResume rebuilds them through refreshBadges.
        releaseBadges();
    }

    @Override
    public void onResume() {
        log3.debug("onResume callback");
        super.onResume();
        // Badges and the banner are refreshed on every return to the foreground, so counts and the
        // ad follow the latest data.
        refreshBadges();
        refreshBanner();
    }

    @Override
    public void onStart() {
        log3.debug("onStart callback");
        super.onStart();
        // Picks the head icon and its click action by login state. With a member,
        // createLoginListener opens MyZennotiaActivity; without one, createMenuListener calls
        // openUrl("menu"). Any exception is only logged, and the head keeps its earlier icon and
        // listener.
        try {
            Member m = getMember();
            if (m != null) {
                this.head.setImageResource(2131230991);
                this.head.setOnClickListener(createLoginListener());
                return;
            }
            this.head.setImageResource(2131230990);
            this.head.setOnClickListener(createMenuListener());
        } catch (Exception ex) {
            log3.error(ex.getMessage());
        }
    }

    @Override
    public void onStop() {
        log3.debug("onStop callback");
        super.onStop();
    }

    public void openIntel() {
        Intent intel = new Intent(getActivity(), IntelActivity.class);
        startActivity(intel);
    }

    /**
     * Takes one snapshot of counts from getPageInfo and spreads it over the badges. Chat shows the
     * raw unread count and host shows the recommendation total, while the request badge and the
     * menu badge are reduced to a 0/1 flag. For example, getAdvCusts() of 5 sets req_badge to 1,
     * and getQuot() of 0 hides the menu badge and sends 0 to MainPageActivity.
     */
    public void refreshBadges() {
        final InfoManager.BadgeCounts infoPanel = getPageInfo();
        log3.debug(String.format(">>> unread: %s", infoPanel.toString()));
        if (this.chat_badge != null) {
            this.chat_badge.setBadnum(infoPanel.getRmsgMsg());
        }
        if (this.req_badge != null) {
            this.req_badge.setBadnum(infoPanel.getAdvCusts() > 0 ? 1 : 0);
        }
        if (this.host_badge != null) {
            this.host_badge.setBadnum(infoPanel.getRecomTotal());
        }
        // The same act_info value goes to the menu-button badge and to the host activity's badge
        // count, so within this method the two are set alike.
        int act_info = infoPanel.getQuot() > 0 ? 1 : 0;
        updateBadge(act_info);
        setMainBadge(act_info);

    }

    public void refreshBanner() {
        // Does nothing until buildLayout has created the banner and the divider.
        if (this.bannerImage == null || this.line == null) {
            return;
        }
        // setFilter hands back either an error response or a map of banner fields; the fields read
        // are action, link, nav_bar and img.
        setFilter(new MemberManager.AdCallback() {
            @Override
            public void onResult(Map<String, String> result, String response) {
                if (bannerImage != null && line != null) {
                    // A non-null response is treated as an error: it is logged, passed to
                    // runIfVisible, and the banner and divider are hidden.
                    if (response != null) {
                        log3.error(response);
                        runIfVisible(response);
                        bannerImage.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                        return;
                    }

                    // No error but no data also hides both views, so a missing ad leaves no empty
                    // strip at the bottom of the screen.
                    if (result == null) {
                        bannerImage.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                        return;
                    }

                    bannerImage.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    String action = result.get("action");
                    String link = result.get("link");
                    String showNavBar = result.get("nav_bar");
                    String imageUrl = result.get("img");
                    bannerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // navigateTo runs only when canOpenUrl(link) returns false. The nav
                            // bar flag is true only for the exact string "1", so null or any other
                            // value gives false.
                            if (!canOpenUrl(link)) {
                                navigateTo(action, link, "1".equals(showNavBar));
                            }
                        }
                    });
                    try {
                        // Loads img into the banner with a 233 ms cross-fade. An exception here is
                        // logged and the banner stays shown, because its visibility was already
                        // set above.
                        LoadingSpinnerFactory.createSpinnerRequest(appContext).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade(233)).into(bannerImage);
                    } catch (Exception ex) {
                        log3.error(ex.getMessage());
                    }

                }
            }
        });
    }

    public void refreshMainPage() {
        // Requires the host to be a MainPageActivity; when the fragment has no activity, the call
        // is skipped.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ((MainPageActivity) activity).refreshSlidingMenu();
    }

    /**
     * Asks the host TypedActivity to refresh the member, passing true. It is skipped while the
     * activity is absent or finishing. publishListing calls it after a good login, and
     * onActivityResult calls it after SMS verification.
     */
    public void reloadMember() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            ((TypedActivity) activity).refreshMember(true);
        } else {
            log3.debug("getActivity() return null, abort");
        }
    }

    public void releaseBadges() {
        // Counterpart of refreshBadges for onPause: each built badge has its flags reset before
        // the animation stops.
        if (this.chat_badge != null) {
            this.chat_badge.resetFlags();
        }
        if (this.req_badge != null) {
            this.req_badge.resetFlags();
        }
        if (this.host_badge != null) {
            this.host_badge.resetFlags();
        }
        this.badgeAnimator.stopAnimation();

        // The host's sliding menu is refreshed last, after the badges are cleared.
        refreshMainPage();
    }

    @Override
    public void removeFragmentRef() {
        if (!initialized) {
            initialized = true;
            super.removeFragmentRef();
        }
    }

    @Override
    public void onSwitched(boolean open) {
        log3.debug("onMenuStateUpdate open callback");
        // Copied to a local and null-checked, since the drawable exists only after onCreateView.
        com.balysv.materialmenu.MaterialMenu menu = this.menuDrawable;
        if (menu == null) {
            return;
        }
        // An open menu shows the arrow icon and a closed one shows the burger icon.
        menu.animateIconState(open ? MaterialMenuDrawable.IconState.ARROW : MaterialMenuDrawable.IconState.BURGER);
    }

    /**
     * By default head is visible and right is hidden. A reservation user instead sees the menu
     * button and right, with head hidden; for anyone else the menu button's visibility is left as
     * it was. It touches head, right and menuButton, so all three must be looked up before it
     * runs.
     */
    public void resetPunchState() {
        log3.debug("restPunFunc callback");
        this.head.setVisibility(View.VISIBLE);
        this.right.setVisibility(View.GONE);
        if (isReservationUser()) {
            this.menuButton.setVisibility(View.VISIBLE);
            this.head.setVisibility(View.GONE);
            this.right.setVisibility(View.VISIBLE);
        }
    }

    public void setMainBadge(int b) {
        // Forwards the menu badge count to the host. A null activity is skipped, and a host of any
        // other type would fail the cast.
        FragmentActivity x = getActivity();
        if (x == null) {
            return;
        }
        ((MainPageActivity) x).setBadgeCount(b);
    }

    /**
     * Keeps at most one dialog up by dismissing one that is still showing. The positive button
     * runs confirmedAction and the negative button only closes the dialog. Nothing is shown while
     * the activity is absent or finishing.
     */
    public void showConfirmDialog(String text, final Runnable confirmedAction) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            this.dialog = new AlertDialog.Builder(getActivity()).setMessage(text).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmedAction.run();
                }
            }).setNegativeButton("取消", null).show();

        } else {
            log3.debug("getActivity() return null, abort");

        }
    }

    /**
     * Finds the badge by R.id.gwent among the menu button's parent's views, sets its count and
     * toggles it: 8 is View.GONE, used for a zero count, and 0 is View.VISIBLE. For example,
     * updateBadge(1) shows the badge and starts badgeAnimator on the parent, while updateBadge(0)
     * hides it.
     */
    public void updateBadge(int badgeCount) {
        int index = 8;
        ViewGroup parent = (ViewGroup) this.menuButton.getParent();
        View badge = parent.findViewById(R.id.gwent);
        MaterialBadgeTextView mbtextView = (MaterialBadgeTextView) badge;
        mbtextView.setBadgeCount(badgeCount);
        if (badgeCount != 0) {
            index = 0;
        }
        badge.setVisibility(index);
        if (View.VISIBLE == index) {
            this.badgeAnimator.startAnimation(parent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log3.debug(">>>>>>>>> onCreate callback ................ ");
        // appContext is the host activity itself. createDivider, buildLayout and buildMenuButtons
        // all use it, so it has to be set here before onCreateView.
        this.appContext = getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log3.debug("requestCode: " + requestCode + ", resultCode: " + resultCode);
        // -1 is Activity.RESULT_OK, and 3 is the request code publishListing passes to
        // openSmsVerify, so the member is reloaded after a completed SMS verification.
        if (-1 == resultCode && 3 == requestCode) {
            reloadMember();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached; later calls return the same tree, which keeps the
        // listeners and badge fields in place.
        if (this.rootView != null) {
            return this.rootView;
        }
        View view = inflater.inflate(2131558468, container, false);
        this.contentView = view;
        this.rootView = view;
        this.head = (ImageView) view.findViewById(R.id.Head);
        adjustLayout(contentView);
        log3.debug(">>>>>>>>>>> onCreateView callback...............");
        // A colour of -1 is opaque white. onSwitched animates this drawable between the burger and
        // arrow states.
        this.menuDrawable = new MaterialMenuDrawable(getActivity(), -1, MaterialMenuDrawable.Stroke.REGULAR);
        this.menuButton = (ImageView) this.contentView.findViewById(R.id.showmenuBut);
        this.menuButton.setBackgroundDrawable((Drawable) this.menuDrawable);

        // right must be found before resetPunchState, which sets its visibility.
        this.right = (ImageView) this.contentView.findViewById(R.id.right);
        if (this.showPunchOnCreate) {
            resetPunchState();
        }

        // Both sliding menus come from the host, so the host must be a MainPageActivity.
        this.leftMenu = ((MainPageActivity) getActivity()).getLeftMenu();
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click first goes through trySetFlag(true); a false result drops the click.
                if (!trySetFlag(true)) {
                    return;
                }
                ((MainPageActivity) getActivity()).openSlidingMenu();
            }
        });
        this.rightMenu = ((MainPageActivity) getActivity()).getRightMenu();
        this.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                rightMenu.toggle();
            }
        });
        // contentView is cast to LinearLayout, so the inflated layout's root must be one.
        buildLayout((LinearLayout) this.contentView);
        return this.contentView;
    }


    /**
     * Stacks three views in a ConstraintLayout added to container: a scroll view holding the
     * button grid, a 48 dp banner and a 4 dp divider. The banner and divider stay hidden until
     * refreshBanner finds an ad. The scroll view's height of 0 lets its constraints decide its
     * size.
     */
    public void buildLayout(ViewGroup container) {
        this.scrollContent = new LinearLayout(this.appContext);
        this.scrollContent.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.scrollContent.setOrientation(LinearLayout.VERTICAL);
        buildMenuButtons(this.scrollContent);
        ConstraintLayout constraintLayout = new ConstraintLayout(this.appContext);
        constraintLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        container.addView(constraintLayout);
        ConstraintLayout.LayoutParams scrollLayout = new ConstraintLayout.LayoutParams(-1, 0);
        ScrollView menuScroll = new ScrollView(this.appContext);
        // Each view gets its id before the ConstraintSet clones the layout, because connect refers
        // to views by id.
        menuScroll.setId(getLayoutWidth());
        menuScroll.setLayoutParams(scrollLayout);
        menuScroll.setVerticalScrollBarEnabled(false);
        menuScroll.addView(this.scrollContent);
        constraintLayout.addView(menuScroll);
        ConstraintLayout.LayoutParams bannerLayout = new ConstraintLayout.LayoutParams(-1, dpToPx(48.0f));
        ImageView bannerView = new ImageView(this.appContext);
        bannerView.setId(getLayoutWidth());
        bannerView.setLayoutParams(bannerLayout);
        bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerView.setVisibility(View.GONE);
        this.bannerImage = bannerView;
        constraintLayout.addView(bannerView);
        ConstraintLayout.LayoutParams lineLayout = new ConstraintLayout.LayoutParams(-1, dpToPx(4.0f));
        View lineView = createDivider(false);
        lineView.setId(getLayoutWidth());
        lineView.setLayoutParams(lineLayout);
        lineView.setVisibility(View.GONE);
        this.line = lineView;
        constraintLayout.addView(lineView);
        // Scroll area fills the space above the banner pinned to the bottom
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // In ConstraintSet, 3 is TOP, 4 is BOTTOM and 0 is the parent. The divider's bottom rests
        // on the banner's top edge, the same edge the scroll view ends at.
        constraintSet.connect(menuScroll.getId(), 3, 0, 3);
        constraintSet.connect(menuScroll.getId(), 4, bannerView.getId(), 3);
        constraintSet.connect(lineView.getId(), 4, bannerView.getId(), 3);
        constraintSet.connect(bannerView.getId(), 4, 0, 4);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Builds every possible button, keeps the three with counts as badge fields, picks the list
     * for the member's identity, and lays it out three to a row in a stretched TableLayout.
     */
    public void buildMenuButtons(ViewGroup scrollContent) {
        List<BadgeLayout> buttons = new ArrayList<>();

        TableLayout layoutTable = new TableLayout(this.appContext);
        layoutTable.setStretchAllColumns(true);
        layoutTable.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        scrollContent.addView(layoutTable);
        // The identity flags are read once here, so the button set and the request button's label
        // last as long as the cached view.
        boolean reservationUser = isReservationUser();
        boolean agent = isPropertyAgent();
        boolean sellerOnly = isSellerOnly();
        final BadgeLayout buyButton = new BadgeLayout(this.appContext);
        buyButton.setTex("買屋搜尋");
        buyButton.setIco(2131230956);
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                // With a saved search the sale search opens; otherwise a string-resource message
                // goes to runIfVisible.
                if (hasSavedSearch()) {
                    startActivity(new Intent(getActivity(), SellSearchActivity3.class));
                    return;
                }

                runIfVisible(getString(2131952195));
            }
        });

        MapEventManager itemMapManager = new MapEventManager(this.appContext);
        String eventIcon = null;
        boolean hasEventIcon = false;
        // The event icon is used only while MapEventManager reports being within the event period
        // and the icon string is non-empty. Otherwise the map button keeps its packaged icon,
        // which is also passed to loadIcon.
        boolean mapEventActive = itemMapManager.isWithinEventPeriod();
        if (mapEventActive) {
            eventIcon = itemMapManager.getEventIcon();
            if (StringUtils.isNotEmpty(eventIcon)) {
                hasEventIcon = true;
            }
        }

        boolean useEvent = hasEventIcon;
        String iconUrl = eventIcon;
        final BadgeLayout mapButton = new BadgeLayout(this.appContext, null, useEvent);
        mapButton.setTex("地圖找屋");
        if (useEvent) {
            mapButton.loadIcon(iconUrl, 2131230970);
        } else {
            mapButton.setIco(2131230970);
        }
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                // This button checks trySetFlag before isLoading, while get_b checks them the
                // other way round. After the map search opens, getPageConfig().update() runs.
                if (isLoading()) {
                    return;
                }
                startActivity(ItemMapSearchActivity.newDefaultIntent(getActivity(), true));
                getPageConfig().update();
            }
        });
        final BadgeLayout get_b = new BadgeLayout(this.appContext);
        get_b.setTex("租屋搜尋");
        get_b.setIco(2131230976);
        get_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading()) {
                    return;
                }
                if (!trySetFlag(true)) {
                    return;
                }
                startActivity(new Intent(getActivity(), RentSearchActivity2.class));
            }
        });
        final BadgeLayout req_b = new BadgeLayout(this.appContext);
        // Reservation users get a different label and icon for this button.
        req_b.setTex(reservationUser ? "預約客戶" : "我的預約");
        req_b.setIco(reservationUser ? 2131231423 : 2131230980);
        req_b.buildBadge();
        req_b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                showAlert(AnalyticsEvents.mainpageAdvanceCustomer);
                // canLoadPage decides between clearStack and setPageTitle(null, null).
                if (canLoadPage()) {
                    clearStack();
                    return;
                }
                setPageTitle(null, null);
            }
        });
        this.req_badge = req_b;
        final BadgeLayout chat_b = new BadgeLayout(this.appContext);
        chat_b.setTex("互動訊息");
        chat_b.setIco(2131230966);
        chat_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                showAlert(AnalyticsEvents.mainpageIndexChat);
                // Without canLoadPage, two string resources go to setSubtitle instead of the chat
                // list opening.
                if (!canLoadPage()) {
                    setSubtitle(getString(2131951878), getString(2131951877));
                } else {
                    startActivity(new Intent(getActivity(), ChatListActivity2.class));
                }
            }
        });
        chat_b.buildBadge();
        this.chat_badge = chat_b;
        final BadgeLayout host_b = new BadgeLayout(this.appContext);
        host_b.setTex("好屋來找你");
        host_b.setIco(2131230963);
        host_b.buildBadge();
        host_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                openIntel();
            }
        });
        this.host_badge = host_b;
        final BadgeLayout fol_b = new BadgeLayout(this.appContext);
        fol_b.setTex("成效追蹤");
        fol_b.setIco(2131230961);
        fol_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                showAlert(AnalyticsEvents.mainpageEffectReport);
                refreshHost();
            }
        });
        // fol_badge holds the button only for reservation users and is null otherwise, even though
        // the agent and default lists still show fol_b.
        this.fol_badge = reservationUser ? fol_b : null;
        final BadgeLayout demand_b = new BadgeLayout(this.appContext);
        demand_b.setTex("客需配案");
        demand_b.setIco(2131230974);
        demand_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here showAlert runs before the trySetFlag check, so it fires even for a click
                // that is then dropped.
                showAlert(AnalyticsEvents.mainpageUserNeeds);
                if (!trySetFlag(true)) {
                    return;
                }
                saveItems();
            }
        });
        final BadgeLayout real_b = new BadgeLayout(this.appContext);
        real_b.setTex("房產獵人");
        real_b.setIco(2131230975);
        real_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                syncData();
            }
        });
        final BadgeLayout war_b = new BadgeLayout(this.appContext);
        war_b.setTex("戰情分析");
        war_b.setIco(2131230985);
        war_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                showAlert(AnalyticsEvents.mainpageSellmarketAnalyze);
                showProgress();
            }
        });
        final BadgeLayout bill_b = new BadgeLayout(this.appContext);
        bill_b.setTex("實價登錄");
        bill_b.setIco(2131230969);
        bill_b.buildBadge();
        bill_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                showAlert(AnalyticsEvents.mainpageRealPrice);
                showLoadingOverlay();
            }
        });
        final BadgeLayout reg_b = new BadgeLayout(this.appContext);
        reg_b.setTex("刊登服務");
        reg_b.setIco(2131230984);
        reg_b.buildBadge();
        reg_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                publishListing();
            }
        });
        final BadgeLayout cus_b = new BadgeLayout(this.appContext);
        cus_b.setTex("客戶經營");
        cus_b.setIco(2131230968);
        cus_b.buildBadge();
        cus_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trySetFlag(true)) {
                    return;
                }
                hideLoadingOverlay();
            }
        });
        // The set of buttons shown depends on the member's identity
        if (sellerOnly) {
            // sellerOnly is tested before agent, so a member matching both gets the seller list.
            // That list has eight buttons, the agent list eleven and the default nine, and all
            // three start with the buy and map buttons.
            buttons.addAll(Arrays.asList(new BadgeLayout[]{buyButton, mapButton, bill_b, get_b, host_b, req_b, chat_b, reg_b}));
        } else if (agent) {
            buttons.addAll(Arrays.asList(new BadgeLayout[]{buyButton, mapButton, req_b, get_b, host_b, chat_b, fol_b, war_b, bill_b, real_b, cus_b}));

        } else {
            buttons.addAll(Arrays.asList(new BadgeLayout[]{buyButton, mapButton, req_b, get_b, host_b, chat_b, fol_b, war_b, bill_b}));

        }
        // Three buttons per table row
        TableRow trow = null;
        // Every third button starts a new TableRow with 12 dp top and bottom margins, and column =
        // i % 3 places it in the row. With eleven buttons, the rows hold 3, 3, 3 and 2, the last
        // two in columns 0 and 1. trow is never null when used, because i = 0 always creates the
        // first row.
        for (int i = 0; i < buttons.size(); i++) {
            // Width 0 with WRAP_CONTENT height; the table stretches all columns so the buttons
            // share each row.
            TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, -2);
            tlp.column = i % 3;
            if (i % 3 == 0) {

                TableRow trow2 = new TableRow(this.appContext);
                trow2.setLayoutParams(new TableLayout.LayoutParams(-1, -2) {
                    {
                        setMargins(0, dpToPx(12f), 0, dpToPx(12f));
                    }
                });
                trow2.setWeightSum(3.0f);
                layoutTable.addView(trow2);
                trow = trow2;
            }
            BadgeLayout child = (BadgeLayout) buttons.get(i);
            child.setLayoutParams(tlp);
            trow.addView(child);
        }
    }

    public final View.OnClickListener createLoginListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A member's head icon opens the member's page.
                startActivity(new Intent(getActivity(), MyZennotiaActivity.class));
            }
        };
    }

    public final View.OnClickListener createMenuListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("menu");
            }
        };
    }

    /**
     * Skipped while the activity is absent or finishing, and otherwise takes one of three paths by
     * login state.
     */
    public void publishListing() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final Member member = getMember();
            if (member == null) {
                // With no member, a confirm dialog offers the publishItem page through openUrl.
                showConfirmDialog("欲刊登出售／出租物件，請登入您的刊登會員帳號，或立即註冊成為安家平台刊登會員喔！", new Runnable() {
                    @Override
                    public void run() {
                        openUrl("publishItem");
                    }
                });
            } else if (member.isGeneric() && member.isSameIdents()) {
                logout();
            } else {
                hideKeyboard();
                // Otherwise the saved login is replayed. An error response shows a string-resource
                // message. A member without SMS verification, or one flagged by isLack, goes to
                // SMS verification with request code 3, and any other member is reloaded.
                // stopLoading runs in the finally block on every path, including when a branch
                // throws.
                new MemberManager(activity).loginWithSavedData(new MemberManager.LoginCallback() {
                    @Override
                    public void onResult(Member member, String response) {
                        try {
                            if (response != null) {
                                runIfVisible(getString(2131952194));
                            } else if (!member.hasVerifiedSms() || member.isLack()) {
                                // The cast to TypedActivity runs only while the fragment still has
                                // an activity.
                                Activity host = getActivity();
                                if (host != null) {
                                    ((TypedActivity) host).openSmsVerify(member.getId(), member.getSmsVerifyUrl(), 3);
                                }
                            } else {
                                reloadMember();
                            }

                        } finally {
                            stopLoading();
                        }
                    }
                });
            }
        } else {
            log3.debug("getActivity() return null, abort");
        }
    }

}
