/*
 * Hosts the favorites screen: a tab pager whose tabs come from a server count request, a floating
 * map and sort panel, and a toolbar that puts the current child page into or out of a share or
 * delete selection mode. Becoming visible triggers requestFavCounts, and its response in
 * onRequestSuccess builds sheetInfos and adds one pager tab per entry. Tab changes and child-page
 * callbacks then flow back through TabSheetPanel and ActionBar to set button visibility and
 * checkbox state. primaryCount and secondaryCount, set by onSheetSelected, decide which buttons
 * show. openTab and its helper runnables switch to a tab by key, and use pendingObjinds and
 * pendingWvActs to drop repeat requests while one is in flight.
 */
package com.zennotia.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.acmn.widget.ViewPagerFixed;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.data.FavTabSheetBasicInfo;
import com.zennotia.mobile.data.FavTabSheetBasicInfo.FavSheet;
import com.zennotia.mobile.ui.SortMenuView;
import com.zennotia.mobile.ui.TabPagerController;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class FavFragmentView extends BaseFragment implements ApiRequest.ApiRequestCallback, TabPagerController.TabChangeListener, FavFragmentListener {

    public static final Logger LOG = LoggerFactory.getLogger(FavFragmentView.class);
    public final FavFragmentView self = this;
    public Context context;
    public LayoutInflater inflater;
    public TabPagerController pager;
    public TabSheetPanel tabPanel;
    public FragmentManager childFragmentManager;
    public ToolbarController moreMenu;
    public List<FavTabSheetBasicInfo> sheetInfos = new ArrayList<>();
    public List<CountData> countList;
    public TypedActivity host;
    public FavTabSheetBasicInfo selectedInfo;
    public boolean viewCreated;
    public boolean loadRequested;
    public final Object lock = new Object();
    public final List<String> pendingWvActs = Collections.synchronizedList(new ArrayList<>());
    public final List<String> pendingObjinds = Collections.synchronizedList(new ArrayList<>());
    public int primaryCount = 0;
    public int secondaryCount = 0;

    /**
     * Each action carries the toolbar icon resource applied in setupMoreMenu and the label that
     * enterModeRunnable shows in titleText while that mode is active.
     */
    public static enum MoreActionType {
        share(2131231431, "分享"), delete(2131231451, "刪除");
        int iconResId;
        String confirmTitle;

        private MoreActionType(int iconResId, String confirmTitle) {
            this.iconResId = iconResId;
            this.confirmTitle = confirmTitle;
        }

        /**
         * Returns a new array on every call, with share listed before delete.
         */
        public static MoreActionType[] getAllActions() {
            return new MoreActionType[]{
                    share, delete
            };
        }
    }

    /**
     * One entry of the "count" array parsed by Gson in onRequestSuccess; type selects a FavSheet
     * through getByApiDataType, and a null total is read as 0.
     */
    public class CountData {
        Integer total;
        String type;

        @Override
        public String toString() {
            return "CountData{" +
                    "type='" + type + '\'' +
                    ", total=" + total +
                    '}';
        }
    }

    /**
     * Implemented by child pages that can re-sort; getCurrentSortListener casts the current page
     * to it, and the sort menu passes the chosen menu key rather than its label.
     */
    public interface SortListener {
        void onSortSelected(String sortId);
    }

    /**
     * Matches sheetInfos by FavSheet identity and updates only the first match; a sheet with no
     * entry is ignored.
     */
    public void updateSheetTitle(FavSheet selectedTab, int count) {
        FavTabSheetBasicInfo info = sheetInfos.stream()
                .filter(x -> x.getFavSheet() == selectedTab)
                .findFirst().orElse(null);
        if (info != null)
            info.renewTitleView(selectedTab, count);
    }

    public boolean hasPrimaryItems() {
        return primaryCount > 0;
    }

    /**
     * Both checks read the counts last reported through onSheetSelected.
     */
    public boolean hasAnyItems() {
        return primaryCount + secondaryCount > 0;
    }

    // 處理浮動按鈕等操作
    public class TabSheetPanel {
        public View rootView;
        public View mapButton;
        public View sortButton;
        public ActionBar actionBar;
        /**
         * Keyed by every FavSheet value, so a sort click on any tab finds a listener;
         * refreshSortMenu swaps in a new one for the selected tab.
         */
        public Map<FavSheet, SortMenuClickListener> sortMenus;
        public BottomSheetDialog sortDialog;

        /**
         * Needs views from both the toolbar and the content layout, so it is built after both are
         * in root. ActionBar is created last; at that moment the outer tabPanel field is still
         * null because this constructor has not returned.
         */
        public TabSheetPanel(View panel) {
            this.rootView = panel;
            this.mapButton = panel.findViewById(2131362677);
            this.sortButton = rootView.findViewById(2131363311);
            sortMenus = new HashMap<>();
            for (FavSheet tab : FavSheet.values()) {
                SortMenuClickListener click = new SortMenuClickListener(tab.sortMenuDatas);
                sortMenus.put(tab, click);
            }
            setupClickListeners();
            actionBar = new ActionBar(self, panel);
        }

        public void setupClickListeners() {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.openMap();
                }
            });

            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedInfo stays null until selectCurrentTab or updateFloatingButtons sets
                    // it, so sort clicks before the first tab selection do nothing.
                    if (selectedInfo == null)
                        return;
                    SortMenuClickListener listener = sortMenus.get(selectedInfo.getFavSheet());
                    listener.onClick(v);
                }
            });
        }

        /**
         * Buttons are updated right away and again after 500 ms, when the current page is read to
         * decide whether to leave delete mode. hasItems is captured now, so the delayed run uses
         * the counts as they were at call time.
         */
        public void refreshPanel() {
            boolean hasItems = primaryCount + secondaryCount > 0;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FavFragmentView2 page = getCurrentPage();
                    if (page == null)
                        return;
                    tabPanel.updateFloatingButtons(hasItems);
                    boolean deleting = tabPanel.actionBar.action == MoreActionType.delete;
                    boolean canExitDeleting = true;
                    // In delete mode the mode is exited only when the page reports false from
                    // hasListData. Select-all is cleared either way.
                    if (deleting) {
                        canExitDeleting = !page.hasListData();
                        if (tabPanel.actionBar.selectAllBox.isChecked()) {
                            tabPanel.actionBar.selectAllBox.performClick();
                        }
                    }
                    if (canExitDeleting) {
                        tabPanel.actionBar.exitModeRunnable.run();
                    }
                    // Outside delete mode the share and delete buttons are re-derived from the
                    // page's edit and selection state.
                    if (!deleting)
                        refreshActionBarTitle();
                }
            }, 500L);
            tabPanel.updateFloatingButtons(hasItems);
        }

        /**
         * Clears every sheet's selected flag before marking the one at the pager's index; this
         * relies on sheetInfos being in the same order as the pager's tabs, as onRequestSuccess
         * builds them.
         */
        public void selectCurrentTab() {
            for (FavTabSheetBasicInfo sheet : sheetInfos) {
                sheet.setSelected(false);
            }
            int index = pager.getCurrentTabIndex();
            selectedInfo = sheetInfos.get(index);
            selectedInfo.setSelected(true);
            updateFloatingButtons(true);
        }

        /**
         * Keeps at most one sort dialog open; does nothing when none is shown.
         */
        public void dismissSortMenu() {
            if (sortDialog == null)
                return;
            sortDialog.dismiss();
            sortDialog = null;
        }

        /**
         * Rebuilds the selected tab's listener, so its remembered choice goes back to the first
         * item because selectedIndex defaults to 0. Requires selectedInfo to be set.
         */
        public void refreshSortMenu() {
            FavSheet tab = selectedInfo.getFavSheet();
            SortMenuClickListener click = new SortMenuClickListener(tab.sortMenuDatas);
            sortMenus.put(tab, click);
        }

        /**
         * With no items, both floating buttons hide and selectedInfo is left as it was. Otherwise
         * selectedInfo is reset from the pager index. The map button needs its sheet flag and at
         * least one primary item, and the sort button needs its flag and more than one item in one
         * of the counts. Example: primaryCount 1 and secondaryCount 1 show map if the sheet is
         * flagged, but hide sort, because neither count exceeds 1.
         */
        public void updateFloatingButtons(boolean hasItems) {
            if (!hasItems) {
                mapButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                return;
            }
            int index = pager.getCurrentTabIndex();
            selectedInfo = sheetInfos.get(index);
            mapButton.setVisibility(selectedInfo.getFavSheet().hasMapFloatingBtn && hasPrimaryItems() ? View.VISIBLE : View.GONE);
            sortButton.setVisibility(selectedInfo.getFavSheet().hasSortFloatingBtn && hasAnyItems()
                    && (primaryCount > 1 || secondaryCount > 1) ? View.VISIBLE : View.GONE);
        }

        /**
         * Holds one sort menu's keys and labels at matching positions, plus the index last chosen,
         * which survives between openings of the menu for the same listener.
         */
        public class SortMenuClickListener implements View.OnClickListener {

            public int selectedIndex;
            public boolean selected;
            public List<String> values = new ArrayList<>();
            public List<String> keys;

            /**
             * Copies keys and values from the LinkedHashMap in its iteration order, so
             * values.get(i) is the label for keys.get(i).
             */
            public SortMenuClickListener(LinkedHashMap<String, String> menuItems) {
                this.keys = new ArrayList<String>();
                this.keys.addAll(menuItems.keySet());
                this.values.addAll(menuItems.values());
            }

            @Override
            public void onClick(View v) {
                // A fresh SortMenuView and dialog are built on every click; the handle reports
                // selectedIndex back so the menu can mark the previous choice.
                SortMenuView menu = new SortMenuView(getContext(), values);
                menu.setHandle(new SortMenuView.Handle() {
                    @Override
                    public void onItemSelected(View v, int sel, boolean selected) {
                        selectedIndex = sel;
                        // The parent of the clicked item is disabled while the dialog is dismissed
                        // and then enabled again.
                        View view = (View) v.getParent();
                        view.setEnabled(false);
                        dismissSortMenu();
                        view.setEnabled(true);
                        // 通知排序改變
                        SortListener listener = getCurrentSortListener();
                        // Sends the key at the chosen position, not the label; choosing the second
                        // row, for example, sends the second key of the map. Nothing is sent when
                        // the current page is not a SortListener.
                        if (listener != null)
                            listener.onSortSelected(keys.get(selectedIndex));
                    }

                    @Override
                    public int getSelectedIndex() {
                        return selectedIndex;
                    }

                    @Override
                    public boolean isSelected() {
                        return selected;
                    }
                });
                // Any dialog already open is dismissed before the new one replaces sortDialog.
                dismissSortMenu();
                sortDialog = new BottomSheetDialog(getContext());
                sortDialog.setContentView(menu);
                sortDialog.show();
            }
        }

    }

    // 浮動工具欄
    public class ActionBar {
        /**
         * Refers to the fragment itself as a FavFragmentListener, and hides the outer host
         * activity field inside this class.
         */
        public FavFragmentListener host;
        public View deleteButton, shareButton;
        public Button cancelButton;
        public TextView titleText;
        public View toolRow;
        public CheckBox selectAllBox;
        public boolean allChecked = false;
        public MoreActionType action;

        /**
         * bindClickListeners runs from here and ends with exitModeRunnable, so the bar starts
         * outside selection mode. At that point tabPanel and pager are still null, and the null
         * checks in both runnables and in getCurrentPage are what let construction finish.
         */
        public ActionBar(FavFragmentListener host, View panel) {
            this.host = host;
            this.deleteButton = panel.findViewById(2131362470);
            this.shareButton = panel.findViewById(2131362471);
            this.cancelButton = panel.findViewById(2131361962);
            cancelButton.setTextColor(Color.WHITE);
            this.toolRow = panel.findViewById(2131363181);
            this.titleText = panel.findViewById(2131362174);
            this.selectAllBox = panel.findViewById(2131363178);
            bindClickListeners();
        }

        /**
         * Requires action to be set first, as the share and delete click handlers do. It hides the
         * floating and action buttons, shows cancel on top with action.confirmTitle as the title,
         * clears select-all and hands the action to the current page.
         */
        public final Runnable enterModeRunnable = new Runnable() {
            //進入管理模式
            @Override
            public void run() {
                if (tabPanel != null)
                    tabPanel.updateFloatingButtons(false);
                // 取消按鈕置頂
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.bringToFront();
                titleText.setText(action.confirmTitle);
                applyChecked(false);
                // 顯示工具列
                toolRow.setVisibility(View.VISIBLE);
                // 通知當前頁
                FavFragmentView2 page2 = getCurrentPage();
                if (page2 != null) {
                    page2.performMoreAction(action);
                }
            }
        };

        /**
         * Leaves action unchanged; only the cancel handler clears it. Delete shows when any items
         * exist, and share only when there are primary items. The current page then reloads its
         * list, and refreshActionBarTitle may override both buttons from the page's state.
         */
        public final Runnable exitModeRunnable = new Runnable() {
            @Override
            public void run() {
                if (tabPanel != null)
                    tabPanel.updateFloatingButtons(true);
                deleteButton.setVisibility(hasAnyItems() ? View.VISIBLE : View.GONE);
                deleteButton.bringToFront();
                shareButton.setVisibility(hasPrimaryItems() ? View.VISIBLE : View.GONE);
                cancelButton.setVisibility(View.GONE);
                if (selectAllBox.isChecked()) {
                    applyChecked(false);
                }
                // 隱藏工具列
                toolRow.setVisibility(View.GONE);
                // 通知當前頁
                FavFragmentView2 page2 = getCurrentPage();
                if (page2 != null) {
                    page2.refreshList();
                }
                refreshActionBarTitle();
            }
        };

        /**
         * Keeps allChecked in step with the box; setChecked does not fire the box's
         * OnClickListener, so this changes no page selection.
         */
        public final void applyChecked(boolean checked) {
            this.selectAllBox.setChecked(checked);
            this.allChecked = checked;
        }

        /**
         * Copies the page's state for the current action into the box only when the two differ.
         */
        public final void refreshCheckBox() {
            FavFragmentView2 page = FavFragmentView.this.getCurrentPage();
            if (page == null)
                return;
            boolean actionSelected = page.isMoreActionVisible(this.action);
            if (selectAllBox.isChecked() ^ actionSelected) {
                applyChecked(actionSelected);
            }
        }

        /**
         * titleText doubles as the confirm control. It is enabled and dark only while the current
         * page has at least one selected item, and greyed when there is no page.
         */
        public final void refreshConfirmButton() {
            FavFragmentView2 page = FavFragmentView.this.getCurrentPage();
            boolean hasSelection = page != null && !page.getSelectedItems().isEmpty();
            titleText.setEnabled(hasSelection);
            titleText.setTextColor(Color.parseColor(hasSelection ? "#333333" : "#999999"));
        }

        public final void bindClickListeners() {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These visibility guards turn programmatic or stray clicks on a hidden button
                    // into no-ops.
                    if (deleteButton.getVisibility() != View.VISIBLE)
                        return;
                    //進入管理模式
                    action = MoreActionType.delete;
                    enterModeRunnable.run();
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareButton.getVisibility() != View.VISIBLE)
                        return;
                    //進入管理模式
                    action = MoreActionType.share;
                    enterModeRunnable.run();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelButton.getVisibility() != View.VISIBLE)
                        return;
                    //退出管理模式
                    action = null;
                    exitModeRunnable.run();
                }
            });

            selectAllBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time this runs the click has already toggled the box, so it differs
                    // from allChecked exactly when the state changed. The new state is stored and
                    // passed to the page for the current action, and the confirm title is re-read
                    // 100 ms later.
                    if (allChecked ^ selectAllBox.isChecked()) {
                        applyChecked(selectAllBox.isChecked());
                        FavFragmentView2 page = FavFragmentView.this.getCurrentPage();
                        if (page != null) {
                            page.setMoreActionEnabled(action, allChecked);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshConfirmButton();
                                }
                            }, 100L);
                        }
                    }
                }
            });

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavFragmentView2 page = FavFragmentView.this.getCurrentPage();
                    if (page == null)
                        return;
                    // Outside share or delete mode, a tap on the title does nothing.
                    if (action == MoreActionType.share || action == MoreActionType.delete) {
                        reloadCurrentPage();
                    }
                }
            });

            // Puts the bar into its non-selection state as soon as the listeners are bound.
            exitModeRunnable.run();
        }

        public void setDeleteVisible(boolean show) {
            this.deleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setShareVisible(boolean show) {
            this.shareButton.setVisibility(show ? View.VISIBLE : View.GONE);
            this.shareButton.bringToFront();
        }
    }

    /**
     * Only tabs present at call time get a listener, so this must run after the tabs are added. On
     * ACTION_DOWN the touch is consumed when host.lockLaunch(true) refuses, so the tab does not
     * switch. In selection mode the mode is cancelled first and the tab is switched 50 ms later.
     */
    private void attachTabTouchListeners() {
        TabWidget tabWidget = pager.getTabWidget();
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            final int index = i;
            View tab = tabWidget.getChildAt(i);
            tab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!host.lockLaunch(true)) {
                            // 阻止立即切換
                            return true;
                        }
                    }
                    // Before the panel exists, touches pass through to the tab widget unchanged.
                    if (tabPanel == null || tabPanel.actionBar == null) {
                        return false;
                    }
                    View cancelButton = tabPanel.actionBar.cancelButton;
                    if (cancelButton.getVisibility() == View.VISIBLE) {
                        cancelButton.performClick();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pager.setCurrentTab(index);
                            }
                        }, 50L);
                        return true;
                    }
                    return false;
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Captures context, inflater, child fragment manager and host before createContentView, which
     * needs inflater and childFragmentManager. The cast throws unless the activity is a
     * TypedActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        this.inflater = inflater;
        this.childFragmentManager = getChildFragmentManager();
        host = (TypedActivity) getActivity();
        return createContentView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewCreated = true;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Counts are requested the first time the fragment becomes visible, and again on later
     * visibility while countList is still null, for example when no successful response has
     * arrived yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser
                && (!loadRequested || countList == null)) {
            loadRequested = true;
            requestFavCounts();
        }
    }

    /**
     * Runs on every tab switch. It re-marks the selected sheet, registers this fragment as the new
     * page's listener and takes that page out of edit mode. It returns true in every case.
     */
    @Override
    public boolean onTabChanged(String tabKey) {
        if (pager != null) {
            tabPanel.selectCurrentTab();
            FavFragmentView2 page = getCurrentPage();
            if (page != null) {
                page.setListener(self);
                page.exitEditMode();
            }
        }
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    public void onRefresh() {
    }

    /**
     * The page calls this when an item's checked state changes; it re-syncs select-all and the
     * confirm title.
     */
    @Override
    public void onItemChecked(String objind, boolean newSelectedState) {
        tabPanel.actionBar.refreshCheckBox();
        tabPanel.actionBar.refreshConfirmButton();
    }

    /**
     * The counts are stored before refreshPanel because refreshPanel and the button rules read
     * primaryCount and secondaryCount; the tab title shows the primary count.
     */
    @Override
    public void onSheetSelected(FavSheet sheet, int primaryCount, int secondaryCount) {
        this.primaryCount = primaryCount;
        this.secondaryCount = secondaryCount;
        updateSheetTitle(sheet, primaryCount);
        tabPanel.refreshPanel();
    }

    /**
     * Leaves selection mode when the page reports that it has nothing left.
     */
    @Override
    public void onEmpty() {
        tabPanel.actionBar.exitModeRunnable.run();
    }

    /**
     * Share shows while the page is in edit mode, and delete shows while it has a selection; with
     * no current page nothing changes.
     */
    public final void refreshActionBarTitle() {
        FavFragmentView2 page = getCurrentPage();
        if (page != null) {
            tabPanel.actionBar.setShareVisible(page.isEditMode());
            tabPanel.actionBar.setDeleteVisible(page.hasSelection());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Resets the selected tab's sort choice through refreshSortMenu.
     */
    @Override
    public void onLoadMore() {
        if (tabPanel != null) {
            tabPanel.refreshSortMenu();
        }
    }

    @Override
    public void onRequestFailed(ApiResponse rp) {
        super.onRequestFailed(rp);
    }

    /**
     * Parses the "count" array into countList and appends one FavTabSheetBasicInfo per entry, then
     * adds a pager tab for every sheetInfos entry in the same order, so the list index and the tab
     * index match. A false status goes through onRequestFailed. The progress dialog is dismissed
     * in finally even when parsing throws; in that case the exception propagates and no tabs are
     * added.
     */
    @Override
    public void onRequestSuccess(ApiResponse rp) {
        try {
            if (rp.getStatus()) {
                JsonObject json = JsonParser.parseString(rp.getJsonData()).getAsJsonObject();
                countList = new Gson()
                        .fromJson(json.get("count"), new TypeToken<List<CountData>>() {
                        }
                                .getType());
                for (CountData data : countList) {
                    String tabKey = FavSheet.getByApiDataType(data.type).tabKey;
                    // Entries without a total count as 0 items.
                    int total = data.total == null ? 0 : data.total;
                    FavTabSheetBasicInfo info = new FavTabSheetBasicInfo(tabKey, total);
                    sheetInfos.add(info);
                }
            } else {
                onRequestFailed(null);
            }
        } finally {
            host.dismissProgress();
        }
        List<FavTabSheetBasicInfo> hideInfos = new ArrayList<>();
        for (int i = 0; i < sheetInfos.size(); i++) {
            FavTabSheetBasicInfo info = sheetInfos.get(i);
            FavSheet tab = info.getFavSheet();
            View tabTitle = inflater.inflate(2131558600, null);
            info.setTitleView(tabTitle);
            // The title view is kept in the info so that updateSheetTitle can rewrite it later.
            pager.addIndicatorTab(tab.tabKey, tabTitle, tab.childPageFragmentClass);
        }
        // 觸碰監聽
        attachTabTouchListeners();
        hideKeyboard();
        sheetInfos.removeAll(hideInfos);

    }

    /**
     * Returns null when the pager is not built yet or the current fragment is not a
     * FavFragmentView2.
     */
    public final FavFragmentView2 getCurrentPage() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FavFragmentView2) {
            FavFragmentView2 page2 = (FavFragmentView2) fragment;
            return page2;
        } else {
            return null;
        }
    }

    public final SortListener getCurrentSortListener() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof SortListener) {
            return (SortListener) fragment;
        } else {
            return null;
        }
    }

    public final Fragment getCurrentFragment() {
        if (pager == null) {
            return null;
        }
        int currentTab = pager.getCurrentTabIndex();
        Fragment fragment = pager.getFragment(currentTab);
        return fragment;
    }

    /**
     * Returns false only for a blank objind. When the objind's sheet has no tab, or the lookup or
     * openTab throws, the request is dropped and true is still returned. A found tab is opened
     * with switched set to true, so once the retry callback runs, the pager goes back to the tab
     * that was current when openTab was called.
     */
    public boolean openTabByObjind(String objind, Long warId, Boolean logFavesCount, Runnable onDone) {
        try {
            if (StringUtils.isBlank(objind))
                return false;
            FavSheet tab = FavSheet.getByObjind(objind);
            int index = -1;
            for (int i = 0; i < sheetInfos.size(); i++) {
                FavTabSheetBasicInfo sheet = sheetInfos.get(i);
                if (tab == sheet.getFavSheet()) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return true;
            } else {
                openTab(index, true, objind, null, warId, logFavesCount, onDone);
            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Returns false only for a blank wvAct. The lookup sits at tasks[0] so that, while no sheet
     * matches (for instance before the count response has filled sheetInfos), it reschedules
     * itself every 200 ms.
     */
    public boolean openTabByWvAct(String wvAct, boolean b, Runnable runnable) {
        if (StringUtils.isBlank(wvAct)) {
            return false;
        }
        List<Runnable> tasks = new ArrayList<>();
        Runnable lookupTask = new TabLookupRunnable(this, wvAct, b, runnable, tasks);
        tasks.add(lookupTask);
        tasks.get(0).run();
        return true;
    }

    /**
     * Opens the tab at index for an objind or a wvAct, whichever is given, and objind takes
     * priority. A key that is already pending is ignored. An objind is also ignored while its
     * sheet's wvAct is pending, so the same tab is not opened twice at once. The key stays pending
     * until TabSwitchRunnable or TabSwitchRetryRunnable removes it.
     */
    public final void openTab(int index, boolean switched, String objind, String wvAct, Long warId, Boolean logFavesCount, Runnable onDone) {
        if (index < 0 || (StringUtils.isBlank(objind) && StringUtils.isBlank(wvAct)))
            return;
        // primary becomes objindKey in the switch runnables and tells the retry which pending list
        // to clear.
        boolean primary = !StringUtils.isBlank(objind);
        if (!StringUtils.isBlank(objind)) {
            if (pendingObjinds.contains(objind)) {
                return;
            }
            FavSheet tab = StringUtils.isBlank(objind) ? null : FavSheet.getByObjind(objind);
            if (tab == null || pendingWvActs.contains(tab.wvAct)) {
                return;
            }
            pendingObjinds.add(objind);
        } else {
            if (pendingWvActs.contains(wvAct)) {
                return;
            }
            pendingWvActs.add(wvAct);
        }
        // The fragment at index must be a FavSheetFragment, or this cast throws.
        FavSheetFragment sheet = (FavSheetFragment) pager.getFragment(index);
        // Stays empty until TabSwitchRetryRunnable adds "OK" to it.
        final List hasResult = new ArrayList();
        final List<Runnable> tasks = new ArrayList<>();
        // Community sheets get 250 ms and other sheets 200 ms; this value is TabSwitchRunnable's
        // delay and also the wait before that runnable first runs.
        int waitTime = sheet instanceof FavCommunityFragment ? 250 : 200;
        Handler handler = new Handler();
        final int currentTab = pager.getCurrentTabIndex();
        tasks.add(new TabSwitchRunnable(this, waitTime, currentTab, index, handler, sheet, onDone, objind, wvAct, hasResult, primary, switched));
        // After waitTime ms this starts the tab switch, unless hasResult already holds a result by
        // then.
        tasks.add(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(() -> {
                    if (hasResult.isEmpty()) {
                        tasks.get(0).run();
                    }
                }, waitTime);
            }
        });
        synchronized (lock) {
            tasks.get(1).run();
        }
    }

    /**
     * Returns the existing root when the panel was built before, so a recreated view reuses the
     * same tree and pager. Order matters: the toolbar and the content go into root before
     * TabSheetPanel looks up its views, and the pager is created last.
     */
    public final View createContentView() {
        if (tabPanel != null && tabPanel.rootView != null)
            return tabPanel.rootView;
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(matchParent);
        setupMoreMenu(root);
        adjustLayout(root);
        View contentView = inflater.inflate(2131558602, null);
        contentView.setLayoutParams(matchParent);
        root.addView(contentView);
        tabPanel = new TabSheetPanel(root);
        ViewPagerFixed viewPager = contentView.findViewById(2131363656);
        // Swiping is off, so pages change only through the tabs and setCurrentTab.
        viewPager.setPagingEnabled(false);
        pager = new TabPagerController(context, childFragmentManager, viewPager, contentView, this);
        return tabPanel.rootView;
    }

    /**
     * Inflates the toolbar layout into root, hides its bar and sets the delete and share icons
     * from MoreActionType; the back control is hidden when the host is MainPageActivity.
     */
    public void setupMoreMenu(ViewGroup root) {
        inflater.inflate(2131558430, root);
        moreMenu = new ToolbarController(root)
                .setTitle("追蹤清單").setBarVisibility(View.GONE);
        moreMenu.setArrowImage(MoreActionType.delete.iconResId);
        moreMenu.setIconWithPressed(MoreActionType.share.iconResId, Boolean.FALSE);
        moreMenu.showButton("取消");
        // This is the same button id that ActionBar uses for its cancel button.
        Button b = root.findViewById(2131361962);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        if (getActivity() instanceof MainPageActivity) {
            moreMenu.setBackVisibility(View.INVISIBLE);
        }
    }

    /**
     * After 100 ms it calls the base class's removeFragmentRef, because this class overrides that
     * method to do nothing. It then shows progress and sends favorite.list.count, but only while
     * sheetInfos is still empty, so tabs already built are not fetched again. The response arrives
     * in onRequestSuccess or onRequestFailed.
     */
    public final void requestFavCounts() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FavFragmentView.super.removeFragmentRef();
                if (sheetInfos == null
                        || sheetInfos.isEmpty()) {
                    host.showProgress();
                } else
                    return;
                new ApiRequest(self, "favorite.list.count", null)
                        .send();
            }
        }, 100L);
    }

    /**
     * Shows the list only when the page has at least one selected item; a null or empty selection
     * does nothing.
     */
    public void reloadCurrentPage() {
        FavFragmentView2 page = getCurrentPage();
        if (page != null) {
            List<FavItemBase> items = page.getSelectedItems();
            if (items != null
                    && items.size() != 0) {
                page.showList();
            }
        }
    }

    /**
     * Does nothing here; requestFavCounts reaches the base version through super.
     */
    @Override
    public void removeFragmentRef() {
    }

}
