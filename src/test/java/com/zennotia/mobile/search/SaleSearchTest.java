package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.LdmkHistActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sale search form (home 買屋搜尋), its live count on the search button
 * ("sellItem.search.count"), the keyword / landmark screen, then the result list.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleSearchTest {

    @Before
    public void fresh() {
        AppDriver.server();
        SearchScreens.freshApp();
    }

    /** The form's search button, once it shows label. */
    static void awaitButton(SellSearchActivity3 form, String label) {
        assertTrue("button shows " + label + ", not " + form.searchButton.getText(),
                AppDriver.waitFor(() -> label.contentEquals(form.searchButton.getText()), 5000));
    }

    /**
     * Picks value under the form's option group (opening the group when its values are hidden),
     * scrolling the form down as the user would while the group is below it.
     */
    static void pick(SellSearchActivity3 form, String group, String value) {
        while (!SearchScreens.shows(form, group) && form.searchView.listView.canScrollVertically(1)) {
            form.searchView.listView.scrollBy(0, 200);
            AppDriver.settle(100);
        }
        if (!SearchScreens.shows(form, value)) {
            SearchScreens.tap(form, group);
        }
        SearchScreens.tap(form, value);
    }

    /** Opens the keyword / landmark screen from the form's bar, types text, picks the row showing pick. */
    static void pickLandmark(SellSearchActivity3 form, String text, String pick) {
        form.searchView.keywordBar.performClick();
        LdmkHistActivity ldmk = SearchScreens.open(LdmkHistActivity.class, 3000);
        ldmk.searchBar.keywordInput.setText(text);
        assertTrue(AppDriver.waitFor(() -> SearchScreens.shows(ldmk, pick), 5000));
        SearchScreens.tap(ldmk, pick);
        assertTrue(ldmk.isFinishing());
        shadowOf(form).receiveResult(ldmk.getIntent(), shadowOf(ldmk).getResultCode(), shadowOf(ldmk).getResultIntent());
        AppDriver.settle(500);
    }

    @Test
    public void saleSearchCountsAsConditionsAreTakenThenListsTheResults() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        awaitButton(form, "搜尋 共 5 筆");

        pick(form, "縣市", "台北市");
        awaitButton(form, "搜尋 共 2 筆");
        pick(form, "鄉鎮市區", "大安區");
        awaitButton(form, "搜尋 共 1 筆");

        form.searchButton.performClick();
        SellItemListActivity3 list = SearchScreens.open(SellItemListActivity3.class, 5000);
        AppDriver.print(list);
        assertTrue(SearchScreens.shows(list, "台北市、大安區"));
        assertTrue(SearchScreens.shows(list, "共 1 筆"));
        assertTrue(SearchScreens.shows(list, "大安森林公園景觀三房"));
        assertFalse(SearchScreens.shows(list, "信義區捷運兩房"));

        // A keyword nothing matches: the count says 0 and the button is off.
        pickLandmark(form, "海景", "直接搜尋 海景 的物件");
        awaitButton(form, "搜尋 共 0 筆");
        assertFalse(form.searchButton.isEnabled());

        // A landmark (an MRT station): its area is taken and listings within 1 km are counted.
        pickLandmark(form, "市政府", "市政府站");
        awaitButton(form, "搜尋 共 1 筆");
        assertTrue(SearchScreens.shows(form, "市政府站"));
        form.searchButton.performClick();
        list = SearchScreens.open(SellItemListActivity3.class, 5000);
        AppDriver.print(list);
        assertTrue(SearchScreens.shows(list, "信義區捷運兩房"));
        assertFalse(SearchScreens.shows(list, "大安森林公園景觀三房"));
    }

    @Test
    public void theFormBringsBackTheLastSearchAndClearsToAllListings() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        awaitButton(form, "搜尋 共 5 筆");
        pick(form, "縣市", "台中市");
        awaitButton(form, "搜尋 共 3 筆");
        pick(form, "格局", "4房以上");
        awaitButton(form, "搜尋 共 2 筆");
        form.searchButton.performClick();
        SearchScreens.open(SellItemListActivity3.class, 5000);
        form.finish();

        // Opened again, the form takes the last search's conditions.
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 again = SearchScreens.open(SellSearchActivity3.class, 3000);
        awaitButton(again, "搜尋 共 2 筆");
        assertEquals("{\"city\":[\"2\"],\"room\":[\"4,\"]}", new com.google.gson.Gson().toJson(again.searchView.getConditions()));

        SearchScreens.tap(again, "清除全部條件");
        awaitButton(again, "搜尋 共 5 筆");
        assertTrue(again.searchView.getConditions().isEmpty());
    }
}
