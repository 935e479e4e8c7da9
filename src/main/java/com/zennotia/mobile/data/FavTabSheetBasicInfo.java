/*
 * Keeps one favourites tab's sheet and item count and writes them into the tab's title view.
 * setTitleView and renewTitleView both end in showTitle, so a count renewed before the view is set
 * is shown once the view arrives. The nested FavSheet enum ties each sheet's tab key to its
 * objind, fragment class, item layout, Gson list type, detail API names, floating buttons and sort
 * menu. Its lookups find a sheet by tab key, objind, link act or fragment class and return null
 * when nothing matches.
 */
package com.zennotia.mobile.data;

import android.view.View;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.fragment.FavCommunityFragment;
import com.zennotia.mobile.activity.fragment.FavNewcaseFragment;
import com.zennotia.mobile.activity.fragment.FavSheetFragment;
import com.zennotia.mobile.activity.fragment.RentFavFragment;
import com.zennotia.mobile.activity.fragment.SellFavFragment;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * One tab of the favourites screen: its sheet, its item count (from favorite.list.count) and the
 * tab's title view, which shows the sheet title and the count, e.g. "買屋(3)".
 */
public class FavTabSheetBasicInfo {

    private final FavSheet favSheet;
    private int total;
    private View titleView;

    public FavTabSheetBasicInfo(String tabKey, int total) {
        // An unknown tabKey leaves favSheet null, and showTitle then never writes a title.
        this.favSheet = FavSheet.getByTabKey(tabKey);
        this.total = total;
    }

    public FavSheet getFavSheet() {
        return favSheet;
    }

    public void setTitleView(View titleView) {
        this.titleView = titleView;
        // Shows the stored total at once, so the count from the constructor or an earlier renewal
        // appears as soon as the view exists.
        showTitle();
    }

    public void setSelected(boolean selected) {
        if (titleView != null) {
            titleView.setSelected(selected);
        }
    }

    /**
     * Shows count as the tab's count when sheet is this tab's sheet.
     */
    public void renewTitleView(FavSheet sheet, int count) {
        // Enum constants are unique, so identity is enough; e.g. renewTitleView(rent, 5) on the
        // sell tab changes neither the total nor the view.
        if (sheet != favSheet) {
            return;
        }
        this.total = count;
        showTitle();
    }

    private void showTitle() {
        // Before setTitleView there is no view to write; the total is kept and shown later.
        if (titleView == null || favSheet == null) {
            return;
        }
        TextView text = titleView.findViewById(R.id.text);
        // A view without R.id.text is skipped without error.
        if (text != null) {
            text.setText(String.format("%s(%d)", favSheet.title, total));
        }
    }

    /**
     * The favourites sheets. tabKey is also the type the favourite calls take and the type
     * favorite.list.count reports; objind is the objind of the sheet's items; wvAct the act of a
     * favourites link ("favorite_list_" + tabKey). sortMenuDatas maps the sort keys of
     * favorite.list.all to their menu labels, the first being the default.
     */
    public enum FavSheet {
        /**
         * Arguments follow the constructor's order; sell and rent alone get the map button, and
         * community alone lacks the sort button and gets only the time sort.
         */
        sell("sell", "S", "買屋", SellFavFragment.class, R.layout.fragment_tab_item_sell,
                FavSellItem.class, true, true, sortMenu("總價")),
        rent("rent", "R", "租屋", RentFavFragment.class, R.layout.fragment_tab_item_rent,
                FavRentItem.class, true, true, sortMenu("租金")),
        nc("nc", FavNcItem.OBJIND, "新建案", FavNewcaseFragment.class, R.layout.fragment_tab_item_nc,
                FavNcItem.class, false, true, sortMenu("單價")),
        community("community", FavCommunityItem.OBJIND, "社區", FavCommunityFragment.class,
                R.layout.fragment_tab_item_community, FavCommunityItem.class, false, false, timeSortMenu());

        public final String tabKey;
        public final String objind;
        public final String title;
        public final String wvAct;
        public final Class<? extends FavSheetFragment> childPageFragmentClass;
        public final int itemMainLayoutResId;
        public final Type reflectType;
        public final String detailUpApi;
        public final String detailDownApi;
        public final boolean hasMapFloatingBtn;
        public final boolean hasSortFloatingBtn;
        public final LinkedHashMap<String, String> sortMenuDatas;

        FavSheet(String tabKey, String objind, String title, Class<? extends FavSheetFragment> childPageFragmentClass,
                 int itemMainLayoutResId, Class<? extends FavItemCompareBase> itemClass,
                 boolean hasMapFloatingBtn, boolean hasSortFloatingBtn, LinkedHashMap<String, String> sortMenuDatas) {
            this.tabKey = tabKey;
            this.objind = objind;
            this.title = title;
            // E.g. community gives "favorite_list_community", the value getByWvAct matches.
            this.wvAct = "favorite_list_" + tabKey;
            this.childPageFragmentClass = childPageFragmentClass;
            this.itemMainLayoutResId = itemMainLayoutResId;
            // Built once per constant when the enum loads; nc yields the list type of
            // FavItemBase.Entry<FavNcItem>, so each row is read by EntryDeserializer with the
            // sheet's own item class.
            this.reflectType = FavItemBase.listType(itemClass);
            // E.g. rent gives favorite.list.detail.up.rent and favorite.list.detail.down.rent.
            this.detailUpApi = "favorite.list.detail.up." + tabKey;
            this.detailDownApi = "favorite.list.detail.down." + tabKey;
            this.hasMapFloatingBtn = hasMapFloatingBtn;
            this.hasSortFloatingBtn = hasSortFloatingBtn;
            this.sortMenuDatas = sortMenuDatas;
        }

        /**
         * sortMenu starts from this map, so "time" is the first key of every sheet's menu and
         * therefore each sheet's default.
         */
        private static LinkedHashMap<String, String> timeSortMenu() {
            LinkedHashMap<String, String> menu = new LinkedHashMap<>();
            menu.put("time", "最新收藏");
            return menu;
        }

        /**
         * Insertion order gives time, price ascending, price descending, size ascending, then size
         * descending; e.g. sortMenu("租金") labels price_asc "租金低到高".
         */
        private static LinkedHashMap<String, String> sortMenu(String priceLabel) {
            LinkedHashMap<String, String> menu = timeSortMenu();
            menu.put("price_asc", priceLabel + "低到高");
            menu.put("price_desc", priceLabel + "高到低");
            menu.put("size_asc", "坪數小到大");
            menu.put("size_desc", "坪數大到小");
            return menu;
        }

        /**
         * Linear scan over the constants; returns null for an unknown key, where valueOf would
         * throw.
         */
        private static FavSheet getByTabKey(String tabKey) {
            for (FavSheet sheet : values()) {
                if (sheet.tabKey.equals(tabKey)) {
                    return sheet;
                }
            }
            return null;
        }

        /**
         * The sheet of a favorite.list.count type, or null.
         */
        public static FavSheet getByApiDataType(String type) {
            // The count API's types equal the tab keys, so the same lookup serves.
            return getByTabKey(type);
        }

        public static FavSheet getByObjind(String objind) {
            for (FavSheet sheet : values()) {
                if (sheet.objind.equals(objind)) {
                    return sheet;
                }
            }
            return null;
        }

        public static FavSheet getByWvAct(String wvAct) {
            for (FavSheet sheet : values()) {
                if (sheet.wvAct.equals(wvAct)) {
                    return sheet;
                }
            }
            return null;
        }

        /**
         * Compares classes exactly, so a subclass of a sheet's fragment class finds no sheet.
         */
        public static FavSheet getByChildPageFragmentClass(Class<?> fragmentClass) {
            for (FavSheet sheet : values()) {
                if (sheet.childPageFragmentClass.equals(fragmentClass)) {
                    return sheet;
                }
            }
            return null;
        }
    }
}
