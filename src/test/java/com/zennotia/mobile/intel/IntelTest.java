/*
 * Robolectric tests of the 好屋來找你 screen (IntelActivity) for member 1001: its list sub-tabs, the 個人
 * subscription list, the matches screen a subscription opens, and the detail screens that rows
 * open. The helpers build on one another. signedInIntel signs in from the main page and launches
 * the screen. page waits for a sub-tab's list to fill. personalTab waits for a given number of
 * subscriptions. openMatches opens one and waits for a given number of day headers. find and tap
 * search the view tree by shown text, and pull feeds synthetic touches to drive pull-to-refresh.
 * Server-side state is read back through MemberApi calls.
 */
package com.zennotia.mobile.intel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SubscribeConditionItemListActivity;
import com.zennotia.mobile.R;
import com.zennotia.mobile.favourites.MemberApi;
import com.zennotia.mobile.favourites.MemberLogin;
import com.zennotia.mobile.favourites.RealTabHost;
import com.zennotia.mobile.ui.ItemListView2;
import com.zennotia.mobile.ui.PullToRefreshRecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class IntelTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    // Depth-first search for the first TextView whose text equals the given string exactly;
    // returns null when nothing matches. Buttons match too, as they extend TextView.
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest ancestor that takes taps. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + AppDriver.texts(root), v);
        // Climbs from the matched text to the first ancestor with a click listener, stopping at
        // the root once the parent is no longer a View, so the root is clicked if nothing else
        // listens.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // The settle lets work posted by the click run before the caller checks its effect.
        AppDriver.settle(300);
    }

    static IntelActivity signedInIntel() {
        MainPageActivity main = MemberLogin.startToMainPage();
        // Signs in from tab index 1 of the main page; the one-second settle covers the login
        // before the home page's entry is tapped.
        MemberLogin.signInFromTab(main, 1);
        AppDriver.settle(1000);
        tap(main.getWindow().getDecorView(), "好屋來找你");
        // The started Intent's target is checked before launching, so a wrong screen fails with a
        // clear message.
        Intent intel = AppDriver.nextStarted(3000);
        assertNotNull("好屋來找你 opened nothing", intel);
        assertEquals(IntelActivity.class.getName(), intel.getComponent().getClassName());
        return AppDriver.launch(intel);
    }

    /** A sub-tab's list texts, once its answer came (rows of collapsed headers). */
    static List<String> page(IntelActivity intel, int index) {
        // pages holds one ItemListView2 per sub-tab in tab order; the wait polls up to 10 seconds
        // until the list shows any text, which happens once the server's answer is bound.
        ItemListView2 list = intel.pages.get(index);
        assertTrue("list " + index, AppDriver.waitFor(() -> !AppDriver.texts(list).isEmpty(), 10000));
        return AppDriver.texts(list);
    }

    /**
     * 好屋來找你 on the home page; member 1001 searched 信義區 2房 (sale) and 西屯區 (rent) and
     * subscribed to 大安區 2000-3000萬, and follows 3001.
     */
    @Test
    public void recommendedHomesOpenTheirDetails() {
        IntelActivity intel = signedInIntel();
        // 新屋快報 first: the new listings his conditions meet, one header per day; 降價通知: 3002.
        assertEquals(1, intel.tabLayout.getSelectedTabPosition());
        List<String> fresh = page(intel, 1);
        // Two entries, each a collapsed day header ending in 新增1筆, mean two days with one new
        // listing each.
        assertEquals(fresh.toString(), 2, fresh.size());
        assertTrue(fresh.toString(), fresh.stream().allMatch(t -> t.endsWith("新增1筆")));
        assertEquals(1, page(intel, 0).size());

        // 推薦好屋: one header for today's two (3001 is followed, so not recommended), opened.
        intel.tabLayout.getTabAt(2).view.performClick();
        AppDriver.settle(500);
        assertEquals(2, intel.tabLayout.getSelectedTabPosition());
        List<String> recommended = page(intel, 2);
        assertTrue(recommended.toString(), recommended.get(0).endsWith("共有2筆推薦物件"));
        // Tapping the header expands it, after which the list's texts include the reason line, the
        // listing's title and its price.
        tap(intel.pages.get(2), recommended.get(0));
        recommended = AppDriver.texts(intel.pages.get(2));
        assertTrue(recommended.toString(), recommended.containsAll(List.of("根據您最近的搜尋條件 台北市 信義區 2房",
                "信義區捷運兩房", "1980萬")));

        // A row opens its detail (a second tap right after it opens nothing more); back from it,
        // the row says when it was seen.
        View row = find(intel.pages.get(2), "信義區捷運兩房");
        // Climbs from the title text to the row view that carries the click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        // Two clicks in a row: only one Intent may come out, since the following half-second wait
        // must find nothing.
        row.performClick();
        row.performClick();
        Intent detail = AppDriver.nextStarted(3000);
        assertNotNull("the row opened nothing", detail);
        assertNull("opened twice", AppDriver.nextStarted(500));
        assertEquals(SellItemDetailActivity3.class.getName(), detail.getComponent().getClassName());
        assertEquals("3002", detail.getStringExtra("hid"));
        assertEquals("itemCache.listDetail3", detail.getStringExtra("task"));
        // Feeds a cancelled result back as if the user left the detail with back; the row is then
        // redrawn with a 於…秒前看過 note matched by the digits pattern below.
        shadowOf(intel).receiveResult(detail, Activity.RESULT_CANCELED, null);
        AppDriver.settle(500);
        List<String> seen = AppDriver.texts(intel.pages.get(2));
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.matches("於\\d+秒前看過")));
    }

    /** A finger pulls the list down from its top. */
    static void pull(View list) {
        // Synthesises a drag at x=100: down at y=20, ten moves 20 ms apart that step 30 px each to
        // y=320 by 200 ms, then up at 250 ms, a 300 px pull from the top.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 20 + 30 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, 320, 0));
        // The settle gives any refresh the pull triggers time to run and its reply to arrive.
        AppDriver.settle(1000);
    }

    /** The list's day headers (those scrolled off too). */
    static long headers(ItemListView2 list) {
        // One dateGroups entry in the adapter per day header, counted whether or not it is on
        // screen.
        return list.getDmItemAdapter().dateGroups.size();
    }

    /** 個人 on 好屋來找你, once its subscriptions came. */
    static IntelActivity personalTab(int count) {
        IntelActivity intel = signedInIntel();
        intel.personalTab.performClick();
        // Waits for exactly count rows so callers can index them; a test that creates an extra
        // subscription passes 2.
        assertTrue("the subscriptions", AppDriver.waitFor(() -> intel.subscriptionList.getChildCount() == count, 10000));
        return intel;
    }

    /** The subscription row's 查看物件, and the matches screen it opens. */
    static SubscribeConditionItemListActivity openMatches(IntelActivity intel, View row, int headers) {
        // The 查看物件 button sits inside the given subscription row, so it is looked up by id within
        // that row.
        row.findViewById(R.id.item_subscription_detail).performClick();
        Intent listIntent = AppDriver.nextStarted(3000);
        assertNotNull("查看物件 opened nothing", listIntent);
        SubscribeConditionItemListActivity matches = AppDriver.launch(listIntent);
        // The expected number of day headers marks the first page of matches as loaded.
        assertTrue("page 1", AppDriver.waitFor(() -> headers(matches.itemListView) == headers, 10000));
        return matches;
    }

    /**
     * 個人 lists member 1001's subscriptions (大安區 2000-3000萬 from the data, with 3001 new
     * since he last looked; 0-5000萬 made here); 查看物件 shows what met one and marks it read.
     */
    @Test
    public void subscriptionsTheirMatchesAndCancel() {
        // Creates a sale (type S) subscription for 0-5000萬 on the server before the screen loads;
        // it shows as the first of the two rows.
        MemberApi.call("subscribe.condition.create", "{\"type\":\"S\",\"condition\":{\"price\":[\"0,5000\"]}}");
        IntelActivity intel = personalTab(2);
        // The new row shows no city or district, as its condition holds only a price range.
        assertEquals(List.of("刪除", "0-5000萬", "查看物件", "台北市", "大安區", "刪除", "2000-3000萬", "查看物件"),
                AppDriver.texts(intel.subscriptionList));
        View made = intel.subscriptionList.getChildAt(0);
        View daan = intel.subscriptionList.getChildAt(1);
        assertEquals(View.GONE, made.findViewById(R.id.item_subscription_unread).getVisibility());
        assertEquals("3001 came since", View.VISIBLE, daan.findViewById(R.id.item_subscription_unread).getVisibility());

        SubscribeConditionItemListActivity matches = openMatches(intel, daan, 1);
        assertEquals("台北市 大安區 2000-3000萬", matches.singleLineText.getText().toString().trim());
        // Taps the first header to expand it, then the listing's title to open its detail.
        tap(matches.itemListView, AppDriver.texts(matches.itemListView).get(0));
        tap(matches.itemListView, "大安森林公園景觀三房");
        Intent detail = AppDriver.nextStarted(3000);
        assertNotNull("the match opened nothing", detail);
        assertEquals(SellItemDetailActivity3.class.getName(), detail.getComponent().getClassName());
        assertEquals("3001", detail.getStringExtra("hid"));
        // Entry 1 of the server's list is the 大安區 subscription, in the same order as the screen's
        // rows.
        assertTrue("read on the server", MemberApi.call("subscribe.condition.list", "{}").getAsJsonObject()
                .getAsJsonArray("subscriptionList").get(1).getAsJsonObject().get("isRead").getAsBoolean());

        // Back on 個人 the subscription shows read.
        shadowOf(intel).receiveResult(matches.getIntent(), shadowOf(matches).getResultCode(),
                shadowOf(matches).getResultIntent());
        AppDriver.settle(300);
        // The row view kept from before now hides its marker, so the row is updated in place
        // without a new view.
        assertEquals(View.GONE, daan.findViewById(R.id.item_subscription_unread).getVisibility());
        assertTrue("told stale (SubscribeStaleNotifier): reloads on resume", intel.needsRefresh);

        // Cancel the one made here: 否 keeps it, 是 cancels it.
        AppDriver.settle(1000);
        made.findViewById(R.id.item_subscription_delete).performClick();
        AppDriver.settle(300);
        // The negative button (否) closes the dialog and both rows stay.
        MemberLogin.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, intel.subscriptionList.getChildCount());
        AppDriver.settle(1000);
        made.findViewById(R.id.item_subscription_delete).performClick();
        AppDriver.settle(1000);
        MemberLogin.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deletion waits on the server, so the test polls up to five seconds for the row count to
        // drop to one.
        assertTrue("cancelled", AppDriver.waitFor(() -> intel.subscriptionList.getChildCount() == 1, 5000));
        assertEquals(List.of("台北市", "大安區", "刪除", "2000-3000萬", "查看物件"), AppDriver.texts(intel.subscriptionList));
        // The server's own list confirms the cancellation, not only the screen.
        assertEquals(1, MemberApi.call("subscribe.condition.list", "{}").getAsJsonObject()
                .getAsJsonArray("subscriptionList").size());
    }

    /** Matches of 0-5000萬 (five days of listings) come three days at a time, by the server's cursor. */
    @Test
    public void matchesComeByCursorOnceScrolled() {
        MemberApi.call("subscribe.condition.create", "{\"type\":\"S\",\"condition\":{\"price\":[\"0,5000\"]}}");
        IntelActivity intel = personalTab(2);
        // Row 0 is the 0-5000萬 subscription made above; its first page holds three day headers.
        SubscribeConditionItemListActivity matches = openMatches(intel, intel.subscriptionList.getChildAt(0), 3);
        PullToRefreshRecyclerView list = matches.itemListView.getPullRecyclerView();
        // A pull before the list has ever been scrolled loads nothing more, so the header count
        // stays at three.
        pull(list);
        assertEquals("not scrolled: no further page", 3, headers(matches.itemListView));
        // Each header is tapped to expand it before the list is scrolled.
        for (String header : AppDriver.texts(matches.itemListView)) {
            tap(matches.itemListView, header);
        }
        // The user scrolls down the list and back to its top, then pulls.
        list.scrollToPosition(0);
        AppDriver.settle(300);
        // Scrolling 200 px down and back to the top is what lets the next pull ask the server for
        // its next page by cursor.
        list.scrollBy(0, 200);
        list.scrollBy(0, -200);
        AppDriver.settle(300);
        pull(list);
        assertTrue("page 2", AppDriver.waitFor(() -> headers(matches.itemListView) == 5, 10000));
        // Five headers in all and noMore set mean the second page was the last.
        assertTrue(matches.noMore);
    }
}
