/*
 * Robolectric tests of PrsnlNewsActivity. personalMessages signs in from the main page through
 * 互動訊息 and opens 個人訊息 from the right menu; tapRow finds a row by its message text in
 * NewsListView.items, clicks it, and returns whatever screen starts. The first test has member
 * 1001 send six advance-contact requests so agent hua has messages to list, then checks paging and
 * the screen each message type opens; the second test checks the placeholder for a member with no
 * messages.
 */
package com.zennotia.mobile.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ChatActivity2;
import com.zennotia.mobile.activity.ItemAdvPushActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PrsnlNewsActivity;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.activity.UpdateItemListActivity;
import com.zennotia.mobile.ui.NewsListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Personal messages: the right menu's 個人訊息 opens PrsnlNewsActivity, which pages "active.msg.list"
 * (10 a page) as the list is scrolled to its end, and opens each message type's screen on a tap; a member with
 * none sees the placeholder.
 */
@RunWith(RobolectricTestRunner.class)
public class PrsnlNewsTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /**
     * Same sign-in path as the chat tests: the first tap on 互動訊息 while signed out leads to signIn,
     * which returns the main page.
     */
    static PrsnlNewsActivity personalMessages(String account, String password) {
        MainPageActivity main = Session.mainPage();
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        AppDriver.settle(300);
        main = (MainPageActivity) Session.signIn(account, password);
        AppDriver.settle(700);
        Session.tappable(main.rightMenu, "個人訊息").performClick();
        return Session.openNext(PrsnlNewsActivity.class);
    }

    /** Taps the row showing text; returns the screen that opened, or null. */
    static Intent tapRow(PrsnlNewsActivity screen, String text) {
        NewsListView news = screen.newsList;
        for (int i = 0; i < news.items.size(); i++) {
            if (news.items.get(i).message.equals(text)) {
                news.listView.performItemClick(null, i, i);
                // nextStarted returns null when nothing starts within 1000 ms, which is how a
                // notice-only row is told apart.
                return AppDriver.nextStarted(1000);
            }
        }
        // A text that matches no loaded item fails the test.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void messagesPageInAndEachTypeOpensItsScreen() {
        // Each hid gets an item.advance.contact request from member 1001, and each request must
        // report a true status.
        for (String hid : new String[] {"3001", "3002", "3003", "3004", "3009", "3012"}) {
            assertTrue(Session.callAs(1001, "ming1234", "item.advance.contact", "{\"hid\":\"" + hid
                    + "\",\"name\":\"王小明\",\"tel\":\"0912000111\"}").get("status").getAsBoolean());
        }
        PrsnlNewsActivity screen = personalMessages("hua@agent.example", "hua56789");
        NewsListView news = screen.newsList;
        // The first page holds 10 items; the sixth-index item is the chat message for room
        // 大安森林公園景觀三房.
        assertTrue("the first page", AppDriver.waitFor(() -> news.items.size() == 10, 10000));
        AppDriver.print(screen);
        assertTrue(news.items.get(0).message, news.items.get(0).message.startsWith("王小明 想了解您的物件「"));
        assertEquals("王小明在「大安森林公園景觀三房」傳來新訊息。", news.items.get(6).message);

        news.requestMore(); // scrolled to the end
        // The second page brings the total to 12 (10 + 2); the next request finds nothing, turns
        // loadMoreEnabled off, and shows the all-loaded toast.
        assertTrue("the second page", AppDriver.waitFor(() -> news.items.size() == 12, 10000));
        news.requestMore();
        assertTrue("no third page", AppDriver.waitFor(() -> !news.loadMoreEnabled, 10000));
        assertEquals("您所有的個人訊息均已載入完畢", ShadowToast.getTextOfLatestToast());
        assertEquals(12, news.items.size());

        assertNull("a notice only", tapRow(screen, "您的物件「大安森林公園景觀三房」已成功刊登。"));
        Intent advance = tapRow(screen, "王小明 想了解您的物件「信義區捷運兩房」");
        assertEquals(ItemAdvPushActivity.class.getName(), advance.getComponent().getClassName());
        // The two kinds of customer message open the same ItemAdvPushActivity and differ only in
        // funcK: adv_cus or adv_cus_call.
        assertEquals("adv_cus", advance.getStringExtra("funcK"));
        assertEquals("adv_cus_call", tapRow(screen, "王小明希望您回電解說「信義區捷運兩房」。").getStringExtra("funcK"));
        Intent maintain = tapRow(screen, "您有2個出售物件超過14天未更新排序。");
        assertEquals(UpdateItemListActivity.class.getName(), maintain.getComponent().getClassName());
        // Both listing reminders pass objind "S" to their list screens.
        assertEquals("S", maintain.getStringExtra("objind"));
        Intent overdue = tapRow(screen, "您有1個庫存物件即將逾期，請盡快上架。");
        assertEquals(PubInStockItemListActivity.class.getName(), overdue.getComponent().getClassName());
        assertEquals("S", overdue.getStringExtra("objind"));

        Intent chat = tapRow(screen, "王小明在「大安森林公園景觀三房」傳來新訊息。");
        assertEquals("7001", chat.getStringExtra("chatroomId"));
        // Session.open launches the chat intent; room 7001 shows its 3 seeded messages and the
        // listing name.
        ChatActivity2 room = Session.open(chat);
        assertTrue("the room's messages", AppDriver.waitFor(() -> room.chatAdapter.getCount() == 3, 10000));
        assertEquals("大安森林公園景觀三房", room.nameText.getText().toString());
    }

    @Test
    public void aMemberWithoutMessagesSeesThePlaceholder() {
        // Member ming has no personal messages: the placeholder is shown, the list is gone, and
        // load-more stays off.
        PrsnlNewsActivity screen = personalMessages("ming@example.com", "ming1234");
        assertTrue(AppDriver.waitFor(() -> screen.emptyView.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, screen.newsList.getVisibility());
        assertTrue(AppDriver.texts(screen).contains("目前尚無個人訊息"));
        assertFalse(screen.newsList.loadMoreEnabled);
    }
}
