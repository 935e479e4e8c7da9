/*
 * Checks the rent search form reached from the main page's 租屋搜尋. Conditions are set through option
 * dialogs opened from rows of the form's drawer list; option() does this and ResultListTest uses
 * it too. Each test presses the search button and checks the result list's count line and listing
 * names. It covers searching with no condition, with a city and several districts, with a keyword
 * only, and with a form that is closed and opened again. The last case checks that the form keeps
 * the last conditions and that 不限 with a keyword searches every city.
 */
package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RentItemListActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rent search form (home 租屋搜尋): option dialogs for city, districts and the other
 * conditions, then the rent result list (RentItemListActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class RentSearchTest {

    @Before
    public void fresh() {
        AppDriver.server();
        SearchScreens.freshApp();
    }

    /** Opens the option dialog of the form's row titled title. */
    static void option(RentSearchActivity2 form, String title) {
        // Opens the dialog by tapping the drawer-list row whose title matches.
        SearchScreens.listRow((ListView) form.findViewById(R.id.left_drawer_list_prd), title);
    }

    @Test
    public void rentSearchByCityAndDistrictsListsTheirRentals() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 form = SearchScreens.open(RentSearchActivity2.class, 3000);
        AppDriver.print(form);

        // No city and no keyword: the form asks for one.
        form.searchButton.performClick();
        AppDriver.settle(500);
        assertEquals("請選擇縣市或輸入關鍵字搜尋", String.valueOf(ShadowToast.getTextOfLatestToast()));

        option(form, "縣市");
        SearchScreens.dialogItem("台北市");
        SearchScreens.dialogButton("確定");
        // The district dialog takes several choices before 確定. The form then shows them joined by
        // a comma with no space.
        option(form, "鄉鎮市區");
        SearchScreens.dialogItem("大安區");
        SearchScreens.dialogItem("信義區");
        SearchScreens.dialogButton("確定");
        AppDriver.print(form);
        assertTrue(SearchScreens.shows(form, "台北市"));
        assertTrue(SearchScreens.shows(form, "大安區,信義區"));

        form.searchButton.performClick();
        RentItemListActivity list = SearchScreens.open(RentItemListActivity.class, 5000);
        AppDriver.print(list);
        assertTrue(SearchScreens.shows(list, "符合條件的物件共有 2 筆"));
        assertTrue(SearchScreens.shows(list, "大安區電梯兩房出租"));
        assertTrue(SearchScreens.shows(list, "信義區精緻套房"));
        // The rental in another city must be left out, so the city condition was applied, not only
        // the districts.
        assertFalse(SearchScreens.shows(list, "西屯區三房家庭首選"));
    }

    @Test
    public void aKeywordAloneSearchesEveryCity() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 form = SearchScreens.open(RentSearchActivity2.class, 3000);
        ((android.widget.EditText) form.findViewById(R.id.choose_search_prompt)).setText("套房");
        form.searchButton.performClick();
        RentItemListActivity list = SearchScreens.open(RentItemListActivity.class, 5000);
        assertTrue(SearchScreens.shows(list, "信義區精緻套房"));
    }

    @Test
    public void theFormKeepsTheLastConditionsAndTakesAKeywordWithoutACity() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 form = SearchScreens.open(RentSearchActivity2.class, 3000);
        option(form, "縣市");
        SearchScreens.dialogItem("台中市");
        SearchScreens.dialogButton("確定");
        option(form, "鄉鎮市區");
        SearchScreens.dialogItem("西屯區");
        SearchScreens.dialogButton("確定");
        form.searchButton.performClick();
        RentItemListActivity list = SearchScreens.open(RentItemListActivity.class, 5000);
        assertTrue(SearchScreens.shows(list, "西屯區三房家庭首選"));
        // Finishing this form makes the next tap create a new instance. Any conditions it shows
        // must then have been kept after the search, not taken from the old screen.
        form.finish();

        // Opened again, the form shows the city and district of the last search.
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 again = SearchScreens.open(RentSearchActivity2.class, 3000);
        AppDriver.print(again);
        assertTrue(SearchScreens.shows(again, "台中市"));
        assertTrue(SearchScreens.shows(again, "西屯區"));

        // 不限 (any city) with a keyword searches every city.
        option(again, "縣市");
        SearchScreens.dialogItem("不限");
        SearchScreens.dialogButton("確定");
        ((android.widget.EditText) again.findViewById(R.id.choose_search_prompt)).setText("套房");
        again.searchButton.performClick();
        list = SearchScreens.open(RentItemListActivity.class, 5000);
        AppDriver.print(list);
        assertTrue(SearchScreens.shows(list, "符合條件的物件共有 1 筆"));
        assertTrue(SearchScreens.shows(list, "信義區精緻套房"));
    }
}
