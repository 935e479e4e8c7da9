/*
 * Drives the agent's effect-report screen and the in-stock list's buyer analysis under
 * Robolectric, against a test server set up before each test, and checks what the screens render
 * as text. openReports launches the report screen from the home page and returns it once the
 * account report has loaded. listingTab, rows, pick and daysAgo then operate on that screen: they
 * switch tabs, read rows back as strings and pick dates in the range dialogs. The default time
 * zone is switched to Asia/Taipei before each test and restored after it, so the days from daysAgo
 * and month() are computed in that zone. Server-side actions made through MemberApi must come
 * before openReports so that the first load includes them.
 */
package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemEffectActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PopularAnalysisActivity;
import com.zennotia.mobile.activity.Post2Activity;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.activity.SellMktAnalyzeIntroActivity;
import com.zennotia.mobile.favourites.MemberApi;
import com.zennotia.mobile.ui.SellItemItemEffectView;
import com.zennotia.mobile.ui.SideMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 成效追蹤: the agent's effect reports (account and listings, sort, date range, sub-accounts, rent) and
 * 優勢分析 of an in-stock listing.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectReportTest {

    /**
     * The JVM default zone as it was before the test; restoreZone puts it back so later tests in
     * the same JVM do not run under Taipei time.
     */
    private TimeZone zone;

    @Before
    public void resetServer() {
        // Called only for its effect; the returned server is not kept.
        AppDriver.server();
        // the agent's phone keeps the server's day (its dates are Taiwan's)
        zone = TimeZone.getDefault();
        // Set before any test code runs, so Calendar.getInstance() in daysAgo and the formatter in
        // month() count days in this zone; near midnight, another zone could land on a different
        // day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Returns only after sellReport is non-null, waiting up to 10 s, so callers can read the
     * account tab straight away; on timeout the assertion fails the test instead of returning a
     * half-loaded screen.
     */
    static ItemEffectActivity openReports() {
        MainPageActivity main = AgentSteps.agentHome();
        Intent intent = AgentSteps.tapHome(main, "成效追蹤");
        // The class is checked before launch, so a home tile that routes elsewhere fails here and
        // not at the cast in launch.
        assertEquals(ItemEffectActivity.class.getName(), intent.getComponent().getClassName());
        ItemEffectActivity effect = AppDriver.launch(intent);
        assertTrue("the account report", AppDriver.waitFor(() -> effect.sellReport != null, 10000));
        return effect;
    }

    static SellItemItemEffectView listingTab(ItemEffectActivity effect) {
        ((TabLayout) effect.findViewById(R.id.tabs)).getTabAt(1).select();
        // The index into tabViews matches the tab position selected above.
        SellItemItemEffectView items = (SellItemItemEffectView) effect.tabViews.get(1);
        // The wait's result is ignored, so for an account with no listings this still returns,
        // after up to 5 s, with items empty.
        AppDriver.waitFor(() -> !items.items.isEmpty(), 5000);
        return items;
    }

    /** Each listing row: its name and four figures. */
    static List<String> rows(SellItemItemEffectView items) {
        // Each child of rowsLayout is one listing row; its texts are joined by spaces, e.g.
        // "大安區小資套房 512 0 0 0", the name followed by four figures.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.rowsLayout.getChildCount(); i++) {
            out.add(String.join(" ", AppDriver.texts(items.rowsLayout.getChildAt(i))));
        }
        return out;
    }

    /** Picks a date in the date dialog now showing (its 下一步 or 查詢). */
    static void pick(String button, Calendar day) {
        // The latest dialog Robolectric recorded must be a DatePickerDialog; the range flow shows
        // two in turn, so calls must come in order: 下一步 (start) first, then 查詢 (end).
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The button label shows which of the two dialogs is open.
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains(button));
        // Calendar.MONTH is zero-based, which is what updateDate expects, so it passes straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the next dialog time to appear, or the query time to run, before the following
        // step.
        AppDriver.settle(1000);
    }

    /**
     * Counts back in the default zone set up in resetServer; add rolls over months and years, e.g.
     * from March 10, daysAgo(20) gives February 18, or February 19 in a leap year.
     */
    static Calendar daysAgo(int n) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -n);
        return day;
    }

    /**
     * Today member 1001 asked to view 3001 and phoned about 3002. The reports: the account's figures (the
     * server's base plus today's), the listings by views, then by reservations; a range that ends
     * yesterday leaves today's out.
     */
    @Test
    public void accountAndListingReportsSortedAndDated() {
        // Both actions are sent before the screen opens, so the first load already counts them.
        MemberApi.call("item.advance.contact", "{\"hid\":\"3001\",\"name\":\"小明\",\"tel\":\"0912000111\"}");
        MemberApi.call("item.behavior.call", "{\"hid\":\"3002\"}");
        ItemEffectActivity effect = openReports();
        List<String> account = AppDriver.texts(effect.tabViews.get(0));
        // subList(1, ...) drops the tab's first text, which this check leaves unchecked.
        assertEquals(List.of("物件瀏覽數", "2342 次", "預約看屋數", "15 次", "預約回電數", "6 次", "來電數", "23 次",
                "刊登中物件：3 筆", "查看刊登中物件"), account.subList(1, account.size()));

        SellItemItemEffectView items = listingTab(effect);
        // The default order is by views, most first (512, 340, 210). The reservation shows as the
        // 1 in 3001's row and the call as the final 1 in 3002's row.
        assertEquals(List.of("大安區小資套房 512 0 0 0", "大安森林公園景觀三房 340 1 0 0", "信義區捷運兩房 210 0 0 1"), rows(items));
        AgentSteps.tap(items.headerRow, "預約");
        assertTrue(AppDriver.waitFor(() -> rows(items).get(0).startsWith("大安森林公園景觀三房"), 5000));
        // The ▼ on the tapped header marks the column now sorted, descending.
        assertNotNull("sorted by reservations, most first", AgentSteps.find(items.headerRow, "預約▼"));
        AgentSteps.tap(items.headerRow, "來電");
        assertTrue(AppDriver.waitFor(() -> rows(items).get(0).startsWith("信義區捷運兩房"), 5000));

        // the range: 20 days ago (下一步) to yesterday (查詢)
        AgentSteps.tap(effect.findViewById(R.id.effect_start_date));
        // The two picks must run in this order, start then end, matching the two dialogs.
        pick("下一步", daysAgo(20));
        pick("查詢", daysAgo(1));
        assertEquals(ItemEffectActivity.formatDate(daysAgo(1).getTime()), ((android.widget.TextView) effect.findViewById(R.id.endDate)).getText().toString());
        // With yesterday as the end, today's reservation and call drop out and every row ends in
        // three zeros; the views figure is left unchecked.
        assertTrue(AppDriver.waitFor(() -> rows(items).size() == 3 && rows(items).stream().allMatch(r -> r.endsWith(" 0 0 0")), 5000));
        assertEquals("共 3 筆物件", items.countText.getText().toString());
    }

    /**
     * The sub-account menu (李助理 has no listings: the empty report offers 立即刊登), the rent report, the
     * shortcut to 戰情分析.
     */
    @Test
    public void subAccountsRentAndShortcuts() {
        ItemEffectActivity effect = openReports();
        SellItemItemEffectView items = listingTab(effect);
        AgentSteps.tap(effect.findViewById(R.id.menu_btn));
        assertTrue(effect.slidingMenu3.isMenuShowing());
        assertEquals(List.of("切換身份", "總體成效", "主帳號", "陳大華", "李助理"), AppDriver.texts(((SideMenu) effect.slidingMenu3).menuLayout));
        AgentSteps.tap(((SideMenu) effect.slidingMenu3).menuLayout, "李助理");
        // The sub-account has no listings, so the list reloads empty; this wait, not listingTab's,
        // proves the switch took effect.
        assertTrue(AppDriver.waitFor(() -> items.items.isEmpty(), 5000));
        assertEquals(List.of("共 0 筆物件", "查詢期間內沒有物件成效資料", "立即刊登"), AppDriver.texts(items));
        AgentSteps.tap(items, "立即刊登");
        // nextStarted returns the Intent the screen started, without launching it.
        Intent post = AppDriver.nextStarted(2000);
        assertEquals(Post2Activity.class.getName(), post.getComponent().getClassName());
        assertEquals("S", post.getStringExtra("objind"));
        // back to all accounts: the account tab asks again for the lot
        AgentSteps.tap(effect.findViewById(R.id.menu_btn));
        AgentSteps.tap(((SideMenu) effect.slidingMenu3).menuLayout, "總體成效");
        // Picking 總體成效 reloads all three listings.
        assertTrue(AppDriver.waitFor(() -> items.items.size() == 3, 5000));

        AgentSteps.tap(effect.findViewById(R.id.sell_type_rent_block));
        // The rent report loads on demand; its panel replaces the sale statistics.
        assertTrue(AppDriver.waitFor(() -> effect.rentReport != null, 5000));
        assertEquals(View.VISIBLE, effect.findViewById(R.id.effect_rent_extra).getVisibility());
        assertEquals(View.GONE, effect.findViewById(R.id.sell_statistics).getVisibility());
        assertEquals(List.of("統計月份", month(), "瀏覽次數", "130 次", "預約看屋", "0 次", "電話回撥", "0 次", "撥打電話", "0 次"),
                AppDriver.texts(effect.findViewById(R.id.effect_rent_extra)));
        AgentSteps.tap(effect.findViewById(R.id.sell_type_sell_block));
        // Asserted right after the tap, with no wait, unlike the switch to rent.
        assertEquals(View.VISIBLE, effect.findViewById(R.id.sell_statistics).getVisibility());
        assertEquals(View.GONE, effect.findViewById(R.id.effect_rent_extra).getVisibility());

        AgentSteps.tap(effect.findViewById(R.id.btnGotoMktAnalysis));
        assertEquals(SellMktAnalyzeIntroActivity.class.getName(), AppDriver.nextStarted(2000).getComponent().getClassName());
    }

    private static String month() {
        // Formats in the default zone and locale, a four-digit year, a slash and a two-digit
        // month, so it matches the month the rent panel shows under the Taipei zone.
        return new java.text.SimpleDateFormat("yyyy/MM").format(new java.util.Date());
    }

    /** 可售庫存 (left menu): the in-stock 3003 (and 3013, 3014) in 中正區, where member 1002 searched; 詳細資料 opens 優勢分析. */
    @Test
    public void inStockListingsBuyerAnalysis() {
        MainPageActivity main = AgentSteps.agentHome();
        Activity stock = AgentSteps.fromLeftMenu(main, "可售庫存");
        assertEquals(PubInStockItemListActivity.class.getName(), stock.getClass().getName());
        // Waits for the buyer line, so that the list has loaded before its rows are searched.
        assertTrue(AppDriver.waitFor(() -> AgentSteps.find(stock.getWindow().getDecorView(), "有1位潛在買家喜歡") != null, 5000));
        View row = AgentSteps.find(stock.getWindow().getDecorView(), "中正區公寓整層");
        // Climbs from the title's text view to the ancestor that holds popularDetailBlock, which
        // is the row; if no ancestor has it, row becomes null and the loop throws.
        while (row.findViewById(R.id.popularDetailBlock) == null) {
            row = (View) row.getParent();
        }
        AgentSteps.tap(row.findViewById(R.id.popularDetailBlock));
        Intent intent = AppDriver.nextStarted(2000);
        assertEquals(PopularAnalysisActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing hid extra fail the check.
        assertEquals(3003L, intent.getLongExtra("hid", 0));
        PopularAnalysisActivity popular = AppDriver.launch(intent);
        // The result block turns visible only once the analysis has loaded.
        assertTrue(AppDriver.waitFor(() -> popular.resultBlock.getVisibility() == View.VISIBLE, 5000));
        assertEquals(List.of("優勢分析", "中正區公寓整層", "台北市中正區羅斯福路一段", "1560萬", "潛在買家", "1",
                "位潛在買家正在關注台北市中正區的物件"), AppDriver.texts(popular));
    }
}
