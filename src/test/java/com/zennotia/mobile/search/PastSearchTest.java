/*
 * Checks a signed-in member's past searches from three places: the main page's history tab, the
 * sale form's history screen and the rent form's history list with its detail screen. Each test
 * signs in before reaching the history, then waits until a past search appears. It then either
 * runs the search and checks the result list, or takes it back into the form and checks the form's
 * result count. The sale-form history returns its choice as an activity result, which the test
 * delivers to the form with receiveResult.
 */
package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RentItemListActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SearchHistoryDetailActivity;
import com.zennotia.mobile.activity.SearchHistoryListActivity;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.SellSearchHistActivity2;
import com.zennotia.mobile.activity.fragment.SearchHistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A member's past searches: the main page's 歷史 tab, the sale form's 搜尋歷史
 * (SellSearchHistActivity2), and the rent form's 搜尋歷史 (SearchHistoryListActivity, then
 * SearchHistoryDetailActivity): run one again, or take it back into the form.
 */
@RunWith(RobolectricTestRunner.class)
public class PastSearchTest {

    /**
     * Runs before each test: the server, then a freshly reset app.
     */
    @Before
    public void fresh() {
        AppDriver.server();
        SearchScreens.freshApp();
    }

    @Test
    public void theHistoryTabRunsAPastSearchOrOpensItInTheForm() {
        MainPageActivity main = SearchScreens.mainPage();
        // Signing in comes first; the history screens show this member's past searches.
        SearchScreens.signIn(main, "ming@example.com", "ming1234");
        // The host stands in for the tab bar, so the tab is selected as a tap on it would.
        main.tabController.tabHost.setCurrentTab(2);
        // The history fragment is found by scanning the attached fragments, and the last match
        // wins. If none is attached, hist stays null and getView fails the test.
        SearchHistoryFragment hist = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchHistoryFragment) {
                hist = (SearchHistoryFragment) f;
            }
        }
        final View tab = hist.getView();
        assertTrue(AppDriver.waitFor(() -> SearchScreens.find(tab, "台北市") != null, 8000));
        AppDriver.print(main);
        // The summary is one text with a line break between district and layout, so it must match
        // exactly, \n included.
        assertTrue(SearchScreens.find(tab, "鄉鎮市區：信義區\n格局：2房") != null);

        // The history tab stays usable after the list opens, so the same tab is tapped again below
        // for 修改條件.
        SearchScreens.tap(tab, "搜尋");
        SellItemListActivity3 list = SearchScreens.open(SellItemListActivity3.class, 5000);
        AppDriver.print(list);
        assertTrue(SearchScreens.shows(list, "共 1 筆"));
        assertTrue(SearchScreens.shows(list, "信義區捷運兩房"));

        SearchScreens.tap(tab, "修改條件");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        // Waiting for the count 1 shows that the form took the past search's conditions, the same
        // 1 result the list had.
        SaleSearchTest.awaitButton(form, "搜尋 共 1 筆");
        AppDriver.print(form);
        // Gson serialises the conditions, and the JSON must match exactly, including key order and
        // values as strings. For example, the district is ["110"], not [110].
        assertEquals("{\"city\":[\"1\"],\"zipcode\":[\"110\"],\"room\":[\"2\"]}",
                new com.google.gson.Gson().toJson(form.searchView.getConditions()));
    }

    @Test
    public void theSaleFormsHistoryHandsAPastSearchBackToTheForm() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.signIn(main, "ming@example.com", "ming1234");
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        // Waiting for the unfiltered count of 5 first means the later change to 1 can only come
        // from the past search.
        SaleSearchTest.awaitButton(form, "搜尋 共 5 筆");
        // The title's arrow opens the quick buttons: 地圖找屋, 搜尋歷史.
        form.findViewById(R.id.menu_btn).performClick();
        AppDriver.settle(800);
        SearchScreens.listRow((AbsListView) form.findViewById(form.gridViewId), "搜尋歷史");
        SellSearchHistActivity2 past = SearchScreens.open(SellSearchHistActivity2.class, 3000);
        assertTrue(AppDriver.waitFor(() -> SearchScreens.shows(past, "台北市"), 8000));
        AppDriver.print(past);

        // 修改條件 ends the history screen with a result. receiveResult passes past's result code and
        // result intent to the form's onActivityResult, as returning to the form would.
        SearchScreens.tap(past, "修改條件");
        assertTrue(past.isFinishing());
        shadowOf(form).receiveResult(past.getIntent(), shadowOf(past).getResultCode(), shadowOf(past).getResultIntent());
        SaleSearchTest.awaitButton(form, "搜尋 共 1 筆");
        AppDriver.print(form);
    }

    @Test
    public void theRentFormsHistoryShowsAPastSearchAndRunsIt() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.signIn(main, "ming@example.com", "ming1234");
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 form = SearchScreens.open(RentSearchActivity2.class, 3000);
        // The rent form's 搜尋歷史 is a row of gridView1, not of the conditions drawer.
        SearchScreens.listRow((AbsListView) form.findViewById(R.id.gridView1), "搜尋歷史");
        SearchHistoryListActivity past = SearchScreens.open(SearchHistoryListActivity.class, 5000);
        AppDriver.print(past);
        assertTrue(SearchScreens.shows(past, "台中市"));
        assertTrue(SearchScreens.shows(past, "西屯區"));

        past.findViewById(R.id.detail_button).performClick();
        SearchHistoryDetailActivity detail = SearchScreens.open(SearchHistoryDetailActivity.class, 3000);
        AppDriver.print(detail);
        // 搜尋 on the detail screen opens a new rent form first, and that form opens the result
        // list. Both are awaited in that order.
        SearchScreens.tap(detail, "搜尋");
        RentSearchActivity2 again = SearchScreens.open(RentSearchActivity2.class, 3000);
        AppDriver.print(again);
        RentItemListActivity list = SearchScreens.open(RentItemListActivity.class, 5000);
        AppDriver.print(list);
        assertTrue(SearchScreens.shows(list, "西屯區三房家庭首選"));
    }
}
