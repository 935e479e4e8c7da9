/*
 * Robolectric tests that reach the main page through Journey, as a guest or after a login made
 * beforehand, and read the home fragment's BadgeLayout grid in layout order. Each test taps the
 * grid buttons, banner, head icon and side-menu rows, and checks the activity class and "loc" URL
 * of the Intent each tap starts; expected URLs are built on the test server's base. A tap that
 * starts nothing returns null, and the test then checks the dialog shown instead. Pushes delivered
 * before the main page opens drive the agent's badges.
 */
package com.zennotia.mobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatListActivity2;
import com.zennotia.mobile.activity.EndItemListActivity;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.ItemAdvPushActivity;
import com.zennotia.mobile.activity.ItemEffectActivity;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.MyZennotiaActivity;
import com.zennotia.mobile.activity.NewsActivity;
import com.zennotia.mobile.activity.Post2QuickActivity;
import com.zennotia.mobile.activity.PtAdCentRentActivity;
import com.zennotia.mobile.activity.PtAdCentSellActivity;
import com.zennotia.mobile.activity.QuotActivity;
import com.zennotia.mobile.activity.RealpriceActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellMktAnalyzeIntroActivity;
import com.zennotia.mobile.activity.SellPrioritySortActivity;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.ui.BadgeLayout;
import com.zennotia.mobile.ui.MenuItemView;
import com.zennotia.mobile.ui.SideMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The home dashboard: the button grid by member type, its badges and banner, the two side menus and
 * the screen each item opens; the tabs' back rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    /**
     * Base URL of the test server, read before each test, which every expected "loc" extra is
     * prefixed with.
     */
    private String base;

    @Before
    public void startServer() {
        base = AppDriver.server().baseUrl();
        // frames come with the clock, as a display paces them: the badges' endless wobble then
        // takes no frames while the looper only idles
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Takes the first text of each button, so the result follows the grid's layout order and a
     * button with no text would fail on get(0).
     */
    private static List<String> labels(List<BadgeLayout> grid) {
        List<String> out = new ArrayList<>();
        for (BadgeLayout b : grid) {
            out.add(AppDriver.texts(b).get(0));
        }
        return out;
    }

    /**
     * A label not in the grid gives indexOf -1, and get(-1) then throws, failing the test at the
     * lookup.
     */
    private static BadgeLayout button(List<BadgeLayout> grid, String label) {
        return grid.get(labels(grid).indexOf(label));
    }

    private static String target(Intent intent) {
        // A null intent (nothing started) maps to null, so assertEquals against a class name fails
        // with both values rather than a NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static AlertDialog dialog() {
        // Re-read on each use, so after a second prompt opens this returns the newer dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aGuestsGridBannerAndLoginPrompts() {
        MainPageActivity main = Journey.toMainPage();
        HomeMenuFragment home = Journey.fragment(main, HomeMenuFragment.class);
        // Views are collected parent first, then children in order, so the label list below pins
        // the on-screen order of the eight guest buttons.
        List<BadgeLayout> grid = Journey.views(home.getView(), BadgeLayout.class);
        assertEquals(Arrays.asList("買屋搜尋", "地圖找屋", "實價登錄", "租屋搜尋", "好屋來找你", "我的預約", "互動訊息", "刊登服務"),
                labels(grid));

        // the banner of ad.index opens its link
        assertTrue(AppDriver.waitFor(() -> home.bannerImage.getVisibility() == View.VISIBLE, 10000));
        // Journey.tap waits out the double-tap guard and drains earlier started activities first,
        // so this intent comes from the banner tap alone.
        Intent banner = Journey.tap(home.bannerImage);
        assertEquals(WvActivity.class.getName(), target(banner));
        assertEquals(base + "/web/ad/spring", banner.getStringExtra("loc"));

        assertEquals(SellSearchActivity3.class.getName(), target(Journey.tap(button(grid, "買屋搜尋"))));
        assertEquals(RentSearchActivity2.class.getName(), target(Journey.tap(button(grid, "租屋搜尋"))));
        assertEquals(IntelActivity.class.getName(), target(Journey.tap(button(grid, "好屋來找你"))));
        Intent map = Journey.tap(button(grid, "地圖找屋"));
        assertEquals(ItemMapSearchActivity.class.getName(), target(map));
        assertTrue(map.getBooleanExtra("isFromHomeFragement", false));
        Intent realprice = Journey.tap(button(grid, "實價登錄"));
        assertEquals(RealpriceActivity.class.getName(), target(realprice));
        assertEquals(base + "/web/realprice", realprice.getStringExtra("loc"));
        // the guest's head icon: the member menu page
        assertEquals(base + "/web/menu", Journey.tap(home.head).getStringExtra("loc"));

        // reservations and messages need a member: the login is asked for
        assertNull(Journey.tap(button(grid, "我的預約")));
        assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("請先登入"));
        // The positive button of the prompt is what leads to the login screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MemLoginActivity.class.getName(), target(AppDriver.nextStarted(2000)));
        assertNull(Journey.tap(button(grid, "互動訊息")));
        // The messages prompt is identified by its own label appearing in the dialog text.
        assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("互動訊息"));

        // publishing: asked first, then the publishing page
        assertNull(Journey.tap(button(grid, "刊登服務")));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(base + "/web/publishItem", AppDriver.nextStarted(2000).getStringExtra("loc"));
    }

    @Test
    public void aPlainMembersGridOpensTheMembersScreens() {
        // Logging in before the main page opens makes the grid be built for a plain member.
        Journey.login(Journey.PLAIN, Journey.PLAIN_PASS);
        MainPageActivity main = Journey.toMainPage();
        HomeMenuFragment home = Journey.fragment(main, HomeMenuFragment.class);
        List<BadgeLayout> grid = Journey.views(home.getView(), BadgeLayout.class);
        assertEquals(8, grid.size());

        Intent resv = Journey.tap(button(grid, "我的預約"));
        assertEquals(ItemAdvPushActivity.class.getName(), target(resv));
        assertEquals("adv_cus", resv.getStringExtra("funcK"));
        assertEquals(ChatListActivity2.class.getName(), target(Journey.tap(button(grid, "互動訊息"))));
        // a plain member's publishing service is the member upgrade page, signed in
        String upgrade = Journey.tap(button(grid, "刊登服務")).getStringExtra("loc");
        // Only the prefix up to the member id is pinned; whatever follows it in the query is not
        // checked.
        assertTrue(upgrade, upgrade.startsWith(base + "/web/member_upgrade?memberId=1001"));
        assertEquals(MyZennotiaActivity.class.getName(), target(Journey.tap(home.head)));
    }

    @Test
    public void anAgentsGridBadgesAndSideMenus() {
        Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        // two recommendations, a reservation and a quotation arrive by push
        String[][] pushes = {{"15", "r1"}, {"16", "r2"}, {"6", "a1"}, {"22", "q1"}};
        for (String[] p : pushes) {
            Map<String, String> data = new HashMap<>();
            data.put("message_type_rky", p[0]);
            data.put("message_id", p[1]);
            data.put("message", "push " + p[1]);
            data.put("message_value", "{\"href\":\"quotation\"}");
            // created_at is sent in whole seconds: for example, 1,700,000,000,123 ms becomes
            // "1700000000".
            data.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
            Journey.push(data);
        }
        MainPageActivity main = Journey.toMainPage();
        HomeMenuFragment home = Journey.fragment(main, HomeMenuFragment.class);
        List<BadgeLayout> grid = Journey.views(home.getView(), BadgeLayout.class);
        assertEquals(Arrays.asList("買屋搜尋", "地圖找屋", "預約客戶", "租屋搜尋", "好屋來找你", "互動訊息", "成效追蹤",
                "戰情分析", "實價登錄", "房產獵人", "客戶經營"), labels(grid));
        // "2" counts the two pushes of the first two types delivered above.
        assertEquals("2", button(grid, "好屋來找你").badge.getText().toString());
        assertEquals(View.VISIBLE, button(grid, "預約客戶").badge.getVisibility());
        assertEquals(View.VISIBLE, ((View) home.menuButton.getParent()).findViewById(R.id.gwent).getVisibility());

        assertEquals(ItemEffectActivity.class.getName(), target(Journey.tap(button(grid, "成效追蹤"))));
        assertEquals(SellMktAnalyzeIntroActivity.class.getName(), target(Journey.tap(button(grid, "戰情分析"))));
        assertTrue(Journey.tap(button(grid, "房產獵人")).getStringExtra("loc").startsWith(base + "/web/house_hunter?memberId=2001"));
        assertTrue(Journey.tap(button(grid, "客戶經營")).getStringExtra("loc").startsWith(base + "/web/customer_manage?memberId=2001"));

        // the left menu opens for the SMS-verified agent; its rows open the publishing and list screens
        SideMenu left = (SideMenu) main.getLeftMenu();
        // The menu button starts no activity; it opens the left menu, which may take time to show,
        // hence the wait of up to 5 s.
        assertNull(Journey.tap(home.menuButton));
        assertTrue(AppDriver.waitFor(left::isMenuShowing, 5000));
        MenuItemView quot = left.menuItems.get("quot");
        // The quotation row's badge shows after the push of the last type above.
        assertEquals(View.VISIBLE, quot.badgeView.getVisibility());
        // Rows are gathered only once the menu is showing, keyed by their joined texts.
        Map<String, View> rows = rows(left);
        Intent post = Journey.tap(rows.get("出售物件刊登"));
        assertEquals(Post2QuickActivity.class.getName(), target(post));
        assertEquals("S", post.getStringExtra("objind"));
        Intent end = Journey.tap(rows.get("關閉中物件"));
        assertEquals(EndItemListActivity.class.getName(), target(end));
        // the list's toolbar icon is shown and opens its item-type menu
        EndItemListActivity closed = AppDriver.launch(end);
        View icon = closed.findViewById(R.id.menu_btn);
        assertTrue(icon.isShown());
        icon.performClick();
        assertTrue(closed.slidingMenu2.isMenuShowing());
        // Later taps on left-menu rows still work because Journey.tap drains what the list screen
        // and earlier taps started.
        assertEquals(SellPrioritySortActivity.class.getName(), target(Journey.tap(rows.get("優先排序"))));
        Intent quotation = Journey.tap(quot);
        assertEquals(QuotActivity.class.getName(), target(quotation));
        assertTrue(quotation.getStringExtra("loc").startsWith(base + "/web/quotation?memberId=2001"));

        // the right menu: member centre rows
        Map<String, View> right = rows((SideMenu) main.getRightMenu());
        assertEquals(NewsActivity.class.getName(), target(Journey.tap(right.get("官方訊息"))));
        assertEquals(PtAdCentSellActivity.class.getName(), target(Journey.tap(right.get("購買售屋方案"))));
        assertEquals(PtAdCentRentActivity.class.getName(), target(Journey.tap(right.get("購買租屋方案"))));
        // A row whose texts are "常見問答" and "NEW" is keyed by joining them with a space, hence this
        // key.
        assertTrue(Journey.tap(right.get("常見問答 NEW")).getStringExtra("loc").startsWith(base + "/web/faq?memberId=2001"));
    }

    @Test
    public void backGoesHomeThenAsksBeforeLeaving() {
        MainPageActivity main = Journey.toMainPage();
        // Starts away from the home tab so that the first back press has a tab to return from.
        main.selectTab(3);
        main.onBackPressed();
        assertEquals(0, main.tabController.getCurrentTabIndex());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // The leave dialog is the androidx type, which the framework-only dialog() lookup cannot
        // return, so it is read from the activity's field.
        androidx.appcompat.app.AlertDialog leave = main.leaveDialog;
        assertTrue(leave.isShowing());
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Settling gives the negative button's handler time to finish the activity before the
        // check.
        AppDriver.settle(300);
        assertTrue(main.isFinishing());
    }

    /** The clickable rows of a side menu by their text. */
    private static Map<String, View> rows(SideMenu menu) {
        Map<String, View> out = new HashMap<>();
        for (View v : Journey.views(menu.menuLayout, View.class)) {
            // A MenuItemView is kept even without a click listener of its own; other views need
            // one.
            if (v.hasOnClickListeners() || v instanceof MenuItemView) {
                List<String> texts = AppDriver.texts(v);
                // Clickable views with no text inside are skipped, since they have no key.
                if (!texts.isEmpty()) {
                    // Equal keys keep the view met last; a clickable row and a clickable child
                    // with the same texts collapse to the child, since children follow their
                    // parent.
                    out.put(String.join(" ", texts), v);
                }
            }
        }
        return out;
    }
}
