package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Subscribing to a sale search from its result list (訂閱, "subscribe.condition.create"), the
 * success sheet, and the subscription then listed (IntelActivity's subscriptions tab).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Before
    public void fresh() {
        AppDriver.server();
        SearchScreens.freshApp();
    }

    /** From the home page: the sale form with city (and district, when not null) picked, searched; the result list. */
    static SellItemListActivity3 search(MainPageActivity main, String city, String district, String count) {
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        AppDriver.settle(500);
        SaleSearchTest.pick(form, "縣市", city);
        if (district != null) {
            SaleSearchTest.pick(form, "鄉鎮市區", district);
        }
        SaleSearchTest.awaitButton(form, count);
        form.searchButton.performClick();
        SellItemListActivity3 list = SearchScreens.open(SellItemListActivity3.class, 5000);
        form.finish();
        return list;
    }

    /** Subscribes from the list's 訂閱 button; returns once it shows 已訂閱. */
    static void subscribe(SellItemListActivity3 list) {
        assertTrue(AppDriver.waitFor(() -> SearchScreens.shows(list, "訂閱"), 5000));
        SearchScreens.tap(list, "訂閱");
        assertTrue(AppDriver.waitFor(() -> SearchScreens.shows(list, "已訂閱"), 5000));
    }

    /** The bottom sheets shown so far whose texts include title. */
    static List<Dialog> sheets(String title) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof BottomSheetDialog && SearchScreens.find(d.getWindow().getDecorView(), title) != null) {
                out.add(d);
            }
        }
        return out;
    }

    @Test
    public void aMemberSubscribesToASearchAndFindsItAmongTheSubscriptions() {
        MainPageActivity main = SearchScreens.mainPage();
        SellItemListActivity3 guest = search(main, "台中市", null, "搜尋 共 3 筆");
        // A guest's list offers no subscription.
        AppDriver.settle(1000);
        assertFalse(SearchScreens.shows(guest, "訂閱"));
        guest.finish();

        SearchScreens.signIn(main, "ming@example.com", "ming1234");
        SellItemListActivity3 list = search(main, "台中市", null, "搜尋 共 3 筆");
        subscribe(list);
        assertEquals(1, sheets("訂閱成功").size());
        assertTrue(SearchScreens.find(sheets("訂閱成功").get(0).getWindow().getDecorView(), "查看物件") != null);

        // Subscribed already: the button opens the subscriptions, which list this one.
        SearchScreens.tap(list, "已訂閱");
        IntelActivity intel = SearchScreens.open(IntelActivity.class, 3000);
        assertEquals(1, intel.getIntent().getIntExtra("intel_main_tab_index", 0));
        assertTrue(AppDriver.waitFor(() -> SearchScreens.shows(intel, "台中市"), 5000));
        AppDriver.print(intel);
    }

    @Test
    public void theSuccessSheetShowsOnceAndAsksForNotificationsWhenTheyAreOff() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.signIn(main, "ming@example.com", "ming1234");
        subscribe(search(main, "台中市", null, "搜尋 共 3 筆"));
        assertEquals(1, sheets("訂閱成功").size());

        // Notifications on and the sheet seen once: another subscription shows no sheet.
        subscribe(search(main, "台北市", null, "搜尋 共 2 筆"));
        assertEquals(1, sheets("訂閱成功").size());

        // Notifications off: the sheet says so, and 前往設定 opens the app's notification settings.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        subscribe(search(main, "台北市", "大安區", "搜尋 共 1 筆"));
        assertTrue(AppDriver.waitFor(() -> sheets("訂閱成功，通知未開啟").size() == 1, 5000));
        SearchScreens.tap(sheets("訂閱成功，通知未開啟").get(0).getWindow().getDecorView(), "前往設定");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, AppDriver.nextStarted(1000).getAction());
    }

    @Test
    public void atTheLimitSubscribeOffersTheSubscriptionsTab() {
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.signIn(main, "ming@example.com", "ming1234");
        // ming has one subscription in the data; four more reach the limit of five.
        subscribe(search(main, "台中市", null, "搜尋 共 3 筆"));
        subscribe(search(main, "台北市", null, "搜尋 共 2 筆"));
        subscribe(search(main, "台北市", "大安區", "搜尋 共 1 筆"));
        subscribe(search(main, "台中市", "中區", "搜尋 共 1 筆"));

        // The form keeps 中區 picked: the sixth search is 台中市 中區、西區.
        SellItemListActivity3 sixth = search(main, "台中市", "西區", "搜尋 共 2 筆");
        assertTrue(AppDriver.waitFor(() -> SearchScreens.shows(sixth, "訂閱"), 5000));
        assertTrue(sixth.itemListView.subscribeButton.isEnabled());
        SearchScreens.tap(sixth, "訂閱");
        assertTrue(SearchScreens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "訂閱條件") != null);
        SearchScreens.dialogButton("訂閱");
        IntelActivity intel = SearchScreens.open(IntelActivity.class, 3000);
        assertEquals(1, intel.getIntent().getIntExtra("intel_main_tab_index", 0));
    }
}
