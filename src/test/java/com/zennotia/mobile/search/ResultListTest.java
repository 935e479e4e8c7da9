/*
 * Checks the sale and rent result lists after a search: their default order, their order after
 * each sort choice, and the hid extra passed to the detail screen when a listing is tapped. rows()
 * reads the sale list's adapter directly. shown() instead filters the screen's visible texts down
 * to known listing names, keeping their order. Sorting is awaited with waitFor until the order
 * matches. The last test checks the sale list's condition line after a keyword search and after a
 * landmark search from the same form.
 */
package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AbsListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.RentItemListActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.ui.ItemListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The result lists: the sale list (SellItemListActivity3) sorted from its sort sheet and
 * opening a listing, the rent list (RentItemListActivity) sorted from its sort bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultListTest {

    /** The sale listings in the server's default order (by score). */
    static final List<String> SALE = Arrays.asList("大安森林公園景觀三房", "七期豪景四房車位", "信義區捷運兩房",
            "西區美村透天", "中區店面投資");
    /**
     * The two rentals of the 台北市 search, in the order the first 租金 tap gives. The list is also the
     * set of names shown() looks for.
     */
    static final List<String> RENT = Arrays.asList("大安區電梯兩房出租", "信義區精緻套房");

    @Before
    public void fresh() {
        AppDriver.server();
        SearchScreens.freshApp();
    }

    /** The listing names of the sale list's rows, in their order. */
    static List<String> rows(SellItemListActivity3 list) {
        // Entries that are not Item are skipped, so only listings count and the result lines up
        // with SALE.
        List<String> out = new ArrayList<>();
        ItemListAdapter adapter = list.itemListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Item) {
                out.add(((Item) row).getHname());
            }
        }
        return out;
    }

    /** The listing names the screen shows, in their order. */
    static List<String> shown(android.app.Activity screen, List<String> names) {
        // Texts that are not in names are dropped. Order follows the screen's texts, and a name
        // shown twice appears twice.
        List<String> out = new ArrayList<>();
        for (String text : AppDriver.texts(screen)) {
            if (names.contains(text)) {
                out.add(text);
            }
        }
        return out;
    }

    @Test
    public void theSaleListSortsByPriceAndOpensAListing() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        // Waiting for the form's count before searching makes the list open with all 5 listings.
        SaleSearchTest.awaitButton(form, "搜尋 共 5 筆");
        form.searchButton.performClick();
        SellItemListActivity3 list = SearchScreens.open(SellItemListActivity3.class, 5000);
        assertTrue(SearchScreens.shows(list, "共 5 筆"));
        assertEquals(SALE, rows(list));

        // The sort sheet is the latest dialog; its option is tapped inside that dialog's window,
        // not in the list screen.
        SearchScreens.tap(list, "排序");
        Dialog sheet = ShadowDialog.getLatestDialog();
        SearchScreens.tap(sheet.getWindow().getDecorView(), "總價從低到高");
        List<String> byPrice = Arrays.asList("中區店面投資", "西區美村透天", "信義區捷運兩房", "大安森林公園景觀三房", "七期豪景四房車位");
        assertTrue(AppDriver.waitFor(() -> rows(list).equals(byPrice), 5000));
        // After a choice, the sort button shows that choice's label. The next tap is therefore on
        // 總價從低到高, not 排序.
        assertTrue(SearchScreens.shows(list, "總價從低到高"));
        SearchScreens.tap(list, "總價從低到高");
        SearchScreens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "坪數從大到小");
        List<String> bySize = Arrays.asList("七期豪景四房車位", "西區美村透天", "大安森林公園景觀三房", "中區店面投資", "信義區捷運兩房");
        assertTrue(AppDriver.waitFor(() -> rows(list).equals(bySize), 5000));

        // Rows are tapped in the list inside the pull-to-refresh view. The listing's hid reaches
        // the detail screen as a String extra.
        SearchScreens.listRow((AbsListView) list.itemListView.pullListView.getRefreshableView(), "七期豪景四房車位");
        SellItemDetailActivity3 detail = SearchScreens.open(SellItemDetailActivity3.class, 3000);
        assertEquals("3005", detail.getIntent().getStringExtra("hid"));
    }

    @Test
    public void theRentListSortsByRentBothWaysAndOpensAListing() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 form = SearchScreens.open(RentSearchActivity2.class, 3000);
        RentSearchTest.option(form, "縣市");
        SearchScreens.dialogItem("台北市");
        SearchScreens.dialogButton("確定");
        form.searchButton.performClick();
        RentItemListActivity list = SearchScreens.open(RentItemListActivity.class, 5000);
        assertTrue(SearchScreens.shows(list, "符合條件的物件共有 2 筆"));

        // Each tap on 租金 toggles the order: the first tap sorts high to low, the second low to
        // high, and each shows a toast. The check reads the order the screen shows, not the
        // adapter.
        SearchScreens.tap(list, "租金");
        assertEquals("租金由高到低排序", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppDriver.waitFor(() -> shown(list, RENT).equals(RENT), 5000));
        SearchScreens.tap(list, "租金");
        assertEquals("租金由低到高排序", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppDriver.waitFor(() -> shown(list, RENT).equals(Arrays.asList("信義區精緻套房", "大安區電梯兩房出租")), 5000));

        // The rent list's rows live in lv_item.
        SearchScreens.listRow((AbsListView) list.findViewById(R.id.lv_item), "信義區精緻套房");
        RentItemDetailActivity3 detail = SearchScreens.open(RentItemDetailActivity3.class, 3000);
        assertEquals("3009", detail.getIntent().getStringExtra("hid"));
    }

    @Test
    public void theConditionLineNamesTheKeywordOrLandmarkSearched() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        // Choosing the 直接搜尋 row searches by the typed keyword, and the condition line then shows
        // only that keyword.
        SaleSearchTest.pickLandmark(form, "景觀", "直接搜尋 景觀 的物件");
        SaleSearchTest.awaitButton(form, "搜尋 共 2 筆");
        form.searchButton.performClick();
        SellItemListActivity3 list = SearchScreens.open(SellItemListActivity3.class, 5000);
        assertEquals("景觀", String.valueOf(list.itemListView.conditionText.getText()));

        // The same form is reused. Picking the landmark 大安國小 makes the line show city, district
        // and landmark joined by 、.
        SaleSearchTest.pickLandmark(form, "大安國", "大安國小");
        SaleSearchTest.awaitButton(form, "搜尋 共 1 筆");
        form.searchButton.performClick();
        SellItemListActivity3 near = SearchScreens.open(SellItemListActivity3.class, 5000);
        assertEquals("台北市、大安區、大安國小", String.valueOf(near.itemListView.conditionText.getText()));
    }
}
