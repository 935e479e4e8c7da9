/*
 * Shared base for the published-listing screens. It holds the account type and listing source
 * being viewed, the current sort order and the two side menus. Each sort handler toggles sortOrder
 * between an ascending and a descending pair, redraws a single arrow on the tapped header, shows a
 * progress message and then calls the onSortChanged hook. switchMenu sets src and accType, saves
 * them through MemberManager and calls the same hook. The null-returning getters and the empty
 * onSortChanged are left for subclasses to override, as PubItemDetailActivity does for getHid2 and
 * getObjInd.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zennotia.mobile.ui.SlidingMenuBuilder;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.SideMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PubItemActivity extends AppBaseActivity implements ApiRequest.ApiRequestCallback {

    /**
     * Each order is a {field, direction} pair. The sort handlers compare sortOrder against these
     * with Arrays.equals, so they match by content, not by reference.
     */
    public static final String[] ORDER_MODTIME_ASC = new String[]{"modtime", "asc"};
    public static final String[] ORDER_MODTIME_DESC = new String[]{"modtime", "desc"};

    public static final String[] ORDER_SORTTIME_ASC = new String[]{"sorttime", "asc"};
    public static final String[] ORDER_SORTTIME_DESC = new String[]{"sorttime", "desc"};

    public static final String[] ORDER_LISTPRICE_ASC = new String[]{"listprice", "asc"};
    public static final String[] ORDER_LISTPRICE_DESC = new String[]{"listprice", "desc"};

    public final boolean loaded = false;
    /**
     * The defaults src 2 and accType 1 are the same pair as switchMenu case 0 and
     * RightMenuFuncData.func0.
     */
    public Integer src = 2;
    public Integer accType = 1;
    public String screenName = "";
    public String listType;
    public String lastScreenName = "";
    public String extraTag;
    public int currentIndex = -1;
    public ArrayList<Object> itemList = new ArrayList<Object>();
    /**
     * Starts empty, so the first tap on any sort header takes that handler's else branch, and
     * getSortOrderList returns an empty list until then.
     */
    public String[] sortOrder = new String[]{};
    public SlidingMenu slidingMenu2;
    /**
     * The left menu of the older publishing screens (SlidingMenuBuilder).
     */
    public SlidingMenu slidingMenu;

    public void initSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = SlidingMenuBuilder.createMenu(this);
        }
    }

    /**
     * The server's list type of this screen: 0 itemForSale, 1 itemInStock, 2 itemOff, 3 itemReturn.
     */
    public Integer getListType() {
        // Resolves the list type from the concrete class and listType, then maps its act name to a
        // position. An act outside the four names gives -1, and no matching type gives null.
        PubItemListActivity.PublListType type = PubItemListActivity.PublListType.fromClassAndObjind(getClass(), listType);
        return type == null ? null
                : java.util.Arrays.asList("itemForSale", "itemInStock", "itemOff", "itemReturn").indexOf(type.getAct());
    }

    /**
     * The listing source of the list (1 transferred, 2 own), see switchMenu.
     */
    public Integer getSource() {
        return src;
    }

    /**
     * The list starts over; its selection goes.
     */
    public void resetList() {
        clearSelection();
    }


    /**
     * Walks the tree depth first: a group's matching descendants are added before the group
     * itself, and root itself is never tested. Tags match by equals, so only a tag equal to the
     * given String counts.
     */
    public static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {

        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }

        return views;
    }

    public void clearSortIcons() {

        // Searches the whole content view for views tagged sortButton and clears their arrows.
        // Each such view must be a TextView or the cast fails.
        ArrayList<View> views = findViewsByTag((ViewGroup) findViewById(android.R.id.content), "sortButton");
        for (View v : views) {
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    public Integer getAccType() {
        return accType;
    }

    public Long getHid2() {
        return null;
    }

    public Integer getTitleResId() {
        return null;
    }

    public String getObjInd() {

        return null;
    }

    public List<String> getSortOrderList() {

        // Returns a fresh two-element list [field, direction]; for example, ORDER_LISTPRICE_DESC
        // gives [listprice, desc].
        if (sortOrder == null || sortOrder.length == 0) {
            return new ArrayList<String>();
        }
        List<String> list = new ArrayList<String>();
        list.add(sortOrder[0]);
        list.add(sortOrder[1]);
        return list;
    }


    public Integer getSrc() {
        return src;
    }

    public Integer getType2() {
        return null;
    }

    /**
     * Maps a menu index to accType and src: 0 gives (1, 2), 1 gives (1, 1), 2 gives (2, 2) and 3
     * gives (2, 1). Any other index leaves both unchanged but still saves them and fires
     * onSortChanged.
     */
    public void switchMenu(int whichMenu) {
        switch (whichMenu) {

            case 0: // 下載自刊物件清單
                showProgress("下載自刊物件清單");
                accType = 1;
                src = 2;
                screenName = "自刊物件";
                break;
            case 1: // 下載轉拋物件清單
                showProgress("下載轉拋物件清單");
                accType = 1;
                src = 1;
                screenName = "轉拋物件";
                break;
            case 2:// 下載子帳號自刊物件清單
                showProgress("下載子帳號自刊物件清單");
                accType = 2;
                src = 2;
                screenName = "子帳號自刊物件";
                break;
            case 3:// 下載子帳號轉拋物件清單
                showProgress("下載子帳號轉拋物件清單");
                accType = 2;
                src = 1;
                screenName = "子帳號轉拋物件";
                break;
        }

        // Persists the chosen source and account type, keyed by this class and listType, then
        // calls onSortChanged so the list can be reloaded under the new selection.
        MemberManager mm = new MemberManager(this);
        mm.saveInstockFunc(this.getClass(), this.listType, src, accType);
        onSortChanged();

    }

    public void showMessage(String msg, String ex) {
        // Only the second argument is displayed; msg is ignored.
        showSimpleMessage(ex);
    }

    /**
     * The lists with a selection clear it when their order changes.
     */
    public void clearSelection() {
        LOG.trace("no selection");
    }

    public void onSortChanged() {
    }

    public void setSortIcon(View v, Integer resid) {
        // Clearing every sort header first keeps only one arrow visible across the bar.
        clearSortIcons();
        TextView tv = (TextView) v;
        tv.setTextColor(getResources().getColor(R.color.black_title));
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resid), null);
    }

    public void showMenu() {
        createMenu();
    }

    public void createMenu() {

        // Built on the first call and reused on later calls.
        if (slidingMenu2 == null) {
            slidingMenu2 = new SideMenu(this, new SideMenu.ItemActions() {

                // Captured when the actions object is built, so hasSubAccount and canTransfer do
                // not see later changes to the current member.
                public final Member member = getCurrentMember();

                @Override
                public boolean hasSubAccount() {
                    return member.hasAddonIdent();
                }

                @Override
                public void openItemType(int menuIndex) {
                    // Side-menu picks go through switchMenu, so the index must follow its 0 to 3
                    // mapping.
                    switchMenu(menuIndex);
                }

                @Override
                public boolean canTransfer() {
                    return member.isSalesIdent();
                }
            });
        }

    }

    public void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
        dismissDialog(false);
    }


    /**
     * Holds the same four index-to-(src, accType) pairs that switchMenu assigns; funcType equals
     * the switchMenu index.
     */
    public enum RightMenuFuncData {

        func0(2, 1, 0, "自刊物件"), func1(1, 1, 1, "轉拋物件"), func2(2, 2, 2, "子帳號自刊物件"), func3(1, 2, 3, "子帳號轉拋物件");

        int src;
        int accType;
        int funcType;
        String screenName;

        RightMenuFuncData(int src, int accType, int funcType, String screenName) {
            this.src = src;
            this.accType = accType;
            this.funcType = funcType;
            this.screenName = screenName;
        }

        public static RightMenuFuncData[] getAll() {
            return new RightMenuFuncData[]{func0, func1, func2, func3};
        }

        /**
         * Scans all constants, whatever the receiver, and returns the first one whose src and
         * accType both match, or null. For example, find(1, 2) returns func3.
         */
        public RightMenuFuncData find(int src, int accType) {

            for (RightMenuFuncData data : RightMenuFuncData.values()) {
                if (data.src == src && data.accType == accType) return data;
            }

            return null;
        }
    }

    public void sortByListprice(View v) {

        // Price sorting starts ascending: from any other order, the first tap gives ASC with an up
        // arrow and the next gives DESC. listType must be non-null; "R" labels the message as
        // rent, and anything else as sale price.
        if (Arrays.equals(sortOrder, ORDER_LISTPRICE_ASC)) {
            sortOrder = ORDER_LISTPRICE_DESC;
            // findViewWithTag also matches v itself, so either the tapped view or one of its
            // descendants must carry the sortButton tag.
            setSortIcon(v.findViewWithTag("sortButton"), R.drawable.ic_arrow_down);
            showProgress(String.format("%s由高到低排序", listType.equals("R")?"租金":"售價"));
        } else {
            sortOrder = ORDER_LISTPRICE_ASC;
            setSortIcon(v.findViewWithTag("sortButton"), R.drawable.ic_arrow_up);
            showProgress(String.format("%s由低到高排序", listType.equals("R")?"租金":"售價"));
        }

        onSortChanged();
    }

    public void sortByModTime(View v) {
        clearSelection();
        LOG.debug(">>> sort select: " + sortOrder);
        // Modification-time sorting starts newest first: the first tap gives DESC and the next
        // gives ASC.
        if (Arrays.equals(sortOrder, ORDER_MODTIME_DESC)) {
            sortOrder = ORDER_MODTIME_ASC;
            setSortIcon(v.findViewWithTag("sortButton"), R.drawable.ic_arrow_up);
            // The wording changes only when the runtime class is exactly ActiveItemListActivity;
            // subclasses of it get the other wording.
            showProgress(String.format("%s時間由舊到新排序", this.getClass() == ActiveItemListActivity.class?"上架":"修改"));
        } else {
            sortOrder = ORDER_MODTIME_DESC;
            setSortIcon(v.findViewWithTag("sortButton"), R.drawable.ic_arrow_down);
            showProgress(String.format("%s時間由新到舊排序", this.getClass() == ActiveItemListActivity.class?"上架":"修改"));
        }

        onSortChanged();
    }

    public void sortBySortTime(View v) {

        // Works like sortByModTime, but on sorttime: it also starts with DESC, but it does not
        // clear the selection first.
        if (Arrays.equals(sortOrder, ORDER_SORTTIME_DESC)) {
            sortOrder = ORDER_SORTTIME_ASC;
            setSortIcon(v.findViewWithTag("sortButton"), R.drawable.ic_arrow_up);
            showProgress("更新時間由舊到新排序");
        } else {
            sortOrder = ORDER_SORTTIME_DESC;
            setSortIcon(v.findViewWithTag("sortButton"), R.drawable.ic_arrow_down);
            showProgress("更新時間由新到舊排序");
        }

        onSortChanged();
    }

}
